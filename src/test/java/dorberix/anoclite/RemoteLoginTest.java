/*
 * Robolectric tests of remote login and registration against the configured server: users are
 * registered straight through Remote, logged in through the login fragment of
 * RemoteLoginRegisterActivity, and the tests check remember-me storage, error toasts, the
 * second-factor code with its polling and cancel, the registration form's checks and the terms
 * menu. waitFor, newUser and loggedInUser are static so RemoteProjectsTest can reuse them;
 * loggedInUser leaves the app logged in as a fresh user before any project list is opened.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import dorberix.anoclite.activity.TermsActivity;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.anoclite.activity.remote.RemoteLoginActivity;
import dorberix.anoclite.activity.remote.RemoteLoginRegisterActivity;
import dorberix.anoclite.activity.remote.RemoteProjectListActivity;
import dorberix.anoclite.activity.remote.RemoteRegisterActivity;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoginTest {

    @Before
    public void setUp() {
        AppHost.bindServices();
    }

    /**
     * Allows 90 s, idles the main looper between 50 ms sleeps so network callbacks posted to it
     * run, and wraps an interrupt in RuntimeException so callers need no throws clause.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Enrolls a new user on the stand-in and returns its name. */
    static String newUser(String prefix) throws Exception {
        RegisterData data = new RegisterData();
        // nanoTime in base 36 makes each name unique, so tests never share an account; for example
        // a nanoTime of 1295 gives "zz", since 35 × 36 + 35 = 1295.
        data.username = prefix + Long.toString(System.nanoTime(), 36);
        data.email = data.username + "@example.org";
        data.password = data.passwordAgain = "secret1";
        data.acceptTerms = "true";
        // The test expects status 0 from the register call for every new user; any other status
        // fails here.
        assertEquals(0, Remote.getInstance(RuntimeEnvironment.getApplication()).register(data).status);
        return data.username;
    }

    /** Logs a new user in through the login tab, as the app does before the project list. */
    static String loggedInUser() throws Exception {
        String user = newUser("ann");
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            login(loginTab(c.get()), user, "secret1");
            // Waiting for the started activity shows the login went through; consuming it leaves
            // nothing behind for later checks.
            waitFor(() -> shadowOf(c.get()).getNextStartedActivity() != null);
        }
        return user;
    }

    private static View loginTab(RemoteLoginRegisterActivity activity) {
        // Idling first lets the ViewPager2 attach its fragments, otherwise the list below can
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RemoteLoginActivity) {
                return f.getView();
            }
        }
        throw new AssertionError("no login tab");
    }

    private static void login(View tab, String user, String password) {
        ((EditText) tab.findViewById(R.id.tfUsername)).setText(user);
        ((EditText) tab.findViewById(R.id.tfPassword)).setText(password);
        // The click only starts the login; callers wait for its result themselves.
        tab.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void loginWithRememberMeOpensTheProjectListAndFillsTheFormNextTime() throws Exception {
        String user = newUser("bob");
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            View tab = loginTab(c.get());
            // Clicking the checkbox ticks remember me, so this login stores the username and
            // password.
            tab.findViewById(R.id.cbRememberMe).performClick();
            login(tab, user, "secret1");
            waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(RemoteProjectListActivity.class.getName(), next.getComponent().getClassName());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The username is stored under prefRememberMeUsername and is read back unchanged.
        assertEquals(user, prefs.getString("prefRememberMeUsername", null));
        // The password is kept encrypted only and fills the form; one kept in clear by an earlier version fills it too and is encrypted then.
        for (boolean earlierVersion : new boolean[]{false, true}) {
            if (earlierVersion) {
                // commit writes synchronously, so the activity built next sees the changed
                // preferences.
                prefs.edit().remove("prefRememberMePasswordEnc").putString("prefRememberMePassword", "secret1").commit();
            }
            try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
                assertEquals(user, ((EditText) loginTab(c.get()).findViewById(R.id.tfUsername)).getText().toString());
                assertEquals("secret1", ((EditText) loginTab(c.get()).findViewById(R.id.tfPassword)).getText().toString());
            }
            // Building the form must remove the plain key in either round.
            assertNull(prefs.getString("prefRememberMePassword", null));
            // The default of secret1 makes this fail when the encrypted key is missing, so the
            // check shows both that it exists and that it does not hold the password in plain
            // text.
            assertFalse(prefs.getString("prefRememberMePasswordEnc", "secret1").contains("secret1"));
        }
    }
    @Test
    public void wrongPasswordEmptyFieldAndNoServerGiveTheAppsMessages() throws Exception {
        String user = newUser("eve");
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            View tab = loginTab(c.get());
            login(tab, user, "wrong1");
            // A wrong password is rejected by the server, so the toast arrives asynchronously and
            // must be waited for.
            waitFor(() -> ShadowToast.showedToast(c.get().getString(R.string.errorLoginInvalidUsernameOrPassword)));
            login(tab, user, "");
            // The empty field is caught on the click itself, with no server round trip, so the
            // toast is checked at once.
            assertEquals(c.get().getString(R.string.errorLoginMissingField), ShadowToast.getTextOfLatestToast());
            String address = Constant.SERVER_ADDRESS;
            // Binding port 0 and closing the socket right away leaves a loopback port with nothing
            // listening, so the next login gets a refused connection.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Constant.SERVER_ADDRESS = "http://127.0.0.1:" + closed.getLocalPort();
            }
            try {
                login(tab, user, "secret1");
                waitFor(() -> ShadowToast.showedToast(c.get().getString(R.string.errorNoInternetConnection)));
            } finally {
                // Restored in finally so a failed wait cannot leave later tests pointing at the
                // closed port.
                Constant.SERVER_ADDRESS = address;
            }
            // None of the three failed logins may open another screen.
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        }
    }

    @Test
    public void secondFactorPollsEveryTwoSecondsCanBeCancelledAndOnceConfirmedRunsWithPlots() throws Exception {
        String user = newUser("sca");
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            View tab = loginTab(c.get());
            login(tab, user, "secret1");
            // The login first shows a six-character code and waits for it to be confirmed instead
            // of opening the project list.
            waitFor(() -> tab.findViewById(R.id.tvCodeSca).getVisibility() == View.VISIBLE);
            assertEquals(6, ((TextView) tab.findViewById(R.id.tvCodeSca)).getText().length());
            tab.findViewById(R.id.btnCancel).performClick();
            // Cancel must bring the login form back.
            assertEquals(View.VISIBLE, tab.findViewById(R.id.llLogin).getVisibility());
            long cancelled = System.currentTimeMillis();
            // Waiting more than 4.5 s, longer than two 2 s polling intervals, shows that
            // cancelling stopped the polling, because no project list may open during that time.
            waitFor(() -> System.currentTimeMillis() - cancelled > 4500);
            assertNull(shadowOf(c.get()).getNextStartedActivity());

            login(tab, user, "secret1");
            waitFor(() -> tab.findViewById(R.id.tvCodeSca).getVisibility() == View.VISIBLE);
            long shown = System.currentTimeMillis();
            waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            // At least 3.5 s between the code appearing and the project list opening shows the app
            // polled several times instead of going on at once.
            assertTrue(System.currentTimeMillis() - shown >= 3500);
            assertEquals(RemoteProjectListActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
        OctavusCreateProjectData data = new OctavusCreateProjectData();
        data.name = "Plots";
        // Created straight through Remote with the session from the login above, so the list
        // should show exactly this one project.
        Remote.getInstance(RuntimeEnvironment.getApplication()).octavusCreateProject(data);
        Intent open;
        try (ActivityController<RemoteProjectListActivity> c = Robolectric.buildActivity(RemoteProjectListActivity.class).setup()) {
            ListView list = c.get().findViewById(R.id.lvProjects);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            // Clicking position 0 opens that project; the resulting intent is passed to
            // RemoteEditorActivity below.
            list.performItemClick(null, 0, 0);
            waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            open = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<RemoteEditorActivity> c = Robolectric.buildActivity(RemoteEditorActivity.class, open).setup()) {
            ((EditText) c.get().findViewById(R.id.etTextArea)).setText("x = 1:5; plot(x, x.^2); disp('done')\n");
            // Resetting clears earlier toasts, so any toast seen during the wait comes from this
            // run.
            ShadowToast.reset();
            shadowOf(c.get()).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
            LinearLayout output = c.get().findViewById(R.id.llOutput);
            // A toast ends the wait early, so a failed run surfaces in the assertions below
            // instead of running into the 90 s timeout.
            waitFor(() -> output.getChildCount() > 1 || ShadowToast.getTextOfLatestToast() != null);
            assertTrue(((TextView) output.getChildAt(0)).getText().toString().contains("done"));
            // Row 0 of the output holds the printed text and row 1 the plot image.
            assertTrue(output.getChildAt(1) instanceof ImageView);
            // The plot is also saved as plot_1.png under the remote root folder.
            assertTrue(new File(Filesystem.getInstance().getRemoteRootFolder(), "plot_1.png").length() > 0);
        }
    }

    @Test
    public void registerChecksSumAndEmailThenEnrollsLogsInAndOpensTheProjectList() {
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            RemoteLoginRegisterActivity activity = c.get();
            TabLayout tabs = activity.findViewById(R.id.tabs);
            assertEquals(activity.getString(R.string.login), tabs.getTabAt(0).getText().toString());
            assertEquals(activity.getString(R.string.register), tabs.getTabAt(1).getText().toString());
            // Selecting tab 1 only takes effect once the looper is idled, after which the
            // ViewPager2 page must be 1.
            tabs.getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ((ViewPager2) activity.findViewById(R.id.container)).getCurrentItem());
            View tab = null;
            // The loop keeps the last RemoteRegisterActivity fragment found; tab stays null if
            // there is none.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof RemoteRegisterActivity) {
                    tab = f.getView();
                }
            }
            String user = "reg" + Long.toString(System.nanoTime(), 36);
            ((EditText) tab.findViewById(R.id.tfUsername)).setText(user);
            ((EditText) tab.findViewById(R.id.tfPassword)).setText("secret1");
            ((EditText) tab.findViewById(R.id.tfPasswordAgain)).setText("secret1");
            // The terms checkbox is ticked so that step does not block the later checks.
            tab.findViewById(R.id.cbAcceptTerms).performClick();
            // The label is split on spaces, plus and equals signs, so a label such as "3 + 4 ="
            // gives 3 and 4, trailing empty parts being dropped; right is then 7 and the first
            // attempt enters 8.
            String[] sum = ((TextView) tab.findViewById(R.id.lblVerification)).getText().toString().split("[ +=]+");
            int right = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
            ((EditText) tab.findViewById(R.id.tfVerification)).setText("" + (right + 1));
            tab.findViewById(R.id.btnRegister).performClick();
            // A wrong sum is rejected with a toast naming both summands, before anything is sent.
            assertEquals(activity.getString(R.string.pleaseCheckResult, Integer.parseInt(sum[0]), Integer.parseInt(sum[1])), ShadowToast.getTextOfLatestToast());
            ((EditText) tab.findViewById(R.id.tfVerification)).setText("" + right);
            tab.findViewById(R.id.btnRegister).performClick();
            // With the right sum but no email address the form stops at the missing-email toast.
            assertEquals(activity.getString(R.string.missingEmail), ShadowToast.getTextOfLatestToast());
            ((EditText) tab.findViewById(R.id.tfEmail)).setText(user + "@example.org");
            tab.findViewById(R.id.btnRegister).performClick();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(RemoteProjectListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // After enrolling, the app logs the new user in and records the name as the last
            // login.
            assertEquals(user, SystemInformation.getInstance().getLastLoginName());
        }
    }

    @Test
    public void termsMenuItemOpensTheTerms() {
        try (ActivityController<RemoteLoginRegisterActivity> c = Robolectric.buildActivity(RemoteLoginRegisterActivity.class).setup()) {
            // clickMenuItem returns true only if the item was found and handled.
            assertTrue(shadowOf(c.get()).clickMenuItem(R.id.menuItemTerms));
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
            try (ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class, next).setup()) {
                // Building TermsActivity from the intent checks that it starts and has a content
                // view.
                assertTrue(terms.get().findViewById(android.R.id.content) != null);
            }
        }
    }
}
