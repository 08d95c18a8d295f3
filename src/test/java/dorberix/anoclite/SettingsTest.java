/*
 * Robolectric tests that drive the settings screen the way a user would, then check what each
 * action left in the default SharedPreferences, in toasts, in started intents and in preference
 * titles. Each test builds activities in try-with-resources, gets the PreferenceFragment after
 * idling the main looper, and acts through click or choose. setUp keeps the device offline, and a
 * test switches it online only around the one click that needs a network. The tests cover the
 * theme, file logging, Dropbox and Box linking and folder names, and the pages opened in a
 * browser.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import dorberix.anoclite.activity.AnocLiteActivity;
import dorberix.anoclite.activity.AnocLitePreferenceActivity;
import dorberix.anoclite.activity.PreferenceFragment;
import dorberix.anoclite.database.DatabaseManager;
import dorberix.anoclite.database.DropboxSync;
import dorberix.anoclite.service.BoxTokens;
import dorberix.anoclite.service.BoxUtility;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.logger.LogConfig;
import dorberix.anoclite.utility.logger.LogManager;

/** The settings screen (AnocLitePreferenceActivity with PreferenceFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    /**
     * The default preferences the settings fragment writes to; the tests read them back to see
     * whether a choice was kept or refused.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Both static helpers run before each test, so every test starts from the same service and
        // syncer setup that other tests also use.
        AppHost.bindServices();
        CloudSyncTest.resetSyncers();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // offline, so that SynchronizerService's timer does not sync while a test links and unlinks
        online(false);
    }

    /**
     * Sets or clears the shadow's active network; null means no active network, which the link
     * preferences report with the no-internet toast.
     */
    private void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected case is a Wi-Fi network with subtype 0, marked available and in state
        // CONNECTED.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @After
    public void tearDown() {
        // Resets the logger config after each test, so a file-logging choice made by one test does
        // not carry into the next.
        LogManager.setConfig(new LogConfig(false));
    }

    private static void idle() {
        // Runs every task queued on the main looper so far; clicks post fragment transactions,
        // dialogs and toasts, and none of them show until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment fragment(ActivityController<AnocLitePreferenceActivity> controller) {
        // Idles first because the activity may not have committed its fragment yet; the fragment
        // is looked up in android.R.id.content.
        idle();
        return (PreferenceFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Intent click(PreferenceFragment fragment, String key) {
        // Throws if the key is not a preference on this screen.
        fragment.findPreference(key).performClick();
        idle();
        // Returns and consumes the next activity intent started so far, or null when the click
        // started none, which the Dropbox test uses to show that nothing opened while offline.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    private static String title(PreferenceFragment fragment, String key) {
        // The link preferences switch their title between link and unlink, so tests compare this
        // text to tell the linked state.
        return fragment.findPreference(key).getTitle().toString();
    }

    /** Opens the preference's dialog; enters the text or picks the list entry; OK. */
    private static void choose(PreferenceFragment fragment, String key, String text, int entry) {
        click(fragment, key);
        // The preference library shows each preference dialog as a DialogFragment under this tag
        // in the parent fragment manager.
        DialogFragment dialogFragment = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // A non-null text means an edit-text preference, where entry is ignored; otherwise the
        // list path taps row entry, which closes the dialog without an OK button.
        if (text != null) {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog.getListView()).performItemClick(entry);
        }
        idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds, idling the main looper on each pass, for results
        // that arrive later than the tasks queued at the time of the call.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void optionsOpenSettingsWhereAThemeChoiceRethemesTheScreens() {
        // The main screen starts in the dark theme, and its options menu item opens the settings
        // activity.
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            assertEquals(R.style.AppThemeDark, (int) shadowOf(controller.get()).callGetThemeResId());
            shadowOf(controller.get()).clickMenuItem(R.id.menuItemOptions);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(AnocLitePreferenceActivity.class.getName(), next.getComponent().getClassName());
        }
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            // Picking list row 1 stores "1", finishes the settings activity and shows a toast
            // naming the light theme.
            choose(fragment(controller), "prefTheme", null, 1);
            assertEquals("1", prefs.getString("prefTheme", null));
            assertTrue(controller.get().isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.themeLight)));
        }
        // A main activity built afterwards comes up light, so the stored choice is applied when an
        // activity is created.
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            assertEquals(R.style.AppThemeLight, (int) shadowOf(controller.get()).callGetThemeResId());
        }
    }

    @Test
    public void fileLoggingWritesLogFilesInTheAppDirUntilTurnedOff() {
        // The first log file in the app's directory, which the logger writes to while file logging
        // is on.
        File log = new File(AppFile.getAppDir(app), "log_0.txt");
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            // The first click turns the boolean preference on; the length check right after
            // logging shows the line was written before info returned.
            click(fragment, "prefIsFileLogEnabled");
            assertTrue(prefs.getBoolean("prefIsFileLogEnabled", false));
            LogManager.getLogger().info("logged to file");
            assertTrue(log.length() > 0);

            // The second click turns it off, and the file length must stay the same after another
            // log call.
            click(fragment, "prefIsFileLogEnabled");
            assertFalse(prefs.getBoolean("prefIsFileLogEnabled", true));
            long length = log.length();
            LogManager.getLogger().info("not logged to file");
            assertEquals(length, log.length());
        }
    }

    @Test
    public void dropboxLinkStartsSignInUnlinkForgetsCredentialAndStateFolderOnlyWhileUnlinked() {
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            // While offline the click starts no sign-in and only shows the no-internet toast.
            assertNull(click(fragment, "prefLinkToDropbox"));
            assertEquals(app.getString(R.string.errorNoInternetConnection), ShadowToast.getTextOfLatestToast());
            // Online for just this click, then back offline before any timer could start a sync.
            online(true);
            Intent signIn = click(fragment, "prefLinkToDropbox");
            online(false);
            assertEquals("com.dropbox.core.android.AuthActivity", signIn.getComponent().getClassName());
        }

        // Links Dropbox with a fixed token and saves one sync row (id -1, path "/p"), so the test
        // can see unlinking empty the database.
        CloudSyncTest.linkDropbox(app, "stub-token");
        DropboxSync row = new DropboxSync();
        row.setId(-1L);
        row.setPath("/p");
        new DatabaseManager(app).saveOrUpdate(row);
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            assertEquals(app.getString(R.string.prefUnlinkFromDropbox), title(fragment, "prefLinkToDropbox"));
            // While linked, a new folder name is refused: the preference stays unset and a toast
            // asks to unlink first.
            choose(fragment, "prefDropboxLocation", "MyAnoc", 0);
            assertNull(prefs.getString("prefDropboxLocation", null));
            assertEquals(app.getString(R.string.prefPleaseUnlinkFromDropboxLocation), ShadowToast.getTextOfLatestToast());

            // Clicking the link preference while linked unlinks: the credential preference is
            // removed, the sync rows are gone and the title reads link again.
            click(fragment, "prefLinkToDropbox");
            assertNull(prefs.getString("credential", null));
            assertTrue(new DatabaseManager(app).getAll().isEmpty());
            assertEquals(app.getString(R.string.prefLinkToDropbox), title(fragment, "prefLinkToDropbox"));

            // Once unlinked the same folder is kept and shown in the link preference's summary.
            choose(fragment, "prefDropboxLocation", "MyAnoc", 0);
            assertEquals("MyAnoc", prefs.getString("prefDropboxLocation", null));
            assertEquals(app.getString(R.string.prefDropboxLocationSummary, "MyAnoc"),
                    fragment.findPreference("prefLinkToDropbox").getSummary().toString());
        }
    }

    @Test
    public void boxLinkTakesTheReturnedCodeAndUnlinkForgetsTheTokens() throws Exception {
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            online(true);
            Intent signIn = click(fragment(controller), "prefLinkToBox");
            online(false);
            assertNotNull(signIn);
            assertEquals(app.getString(R.string.box_scheme) + "://" + app.getString(R.string.box_host),
                    signIn.getData().getQueryParameter("redirect_uri"));
        }

        // Ends in "?code=", so appending a string makes it the code parameter, such as
        // code=invalid or code=good-code.
        Uri redirect = Uri.parse(app.getString(R.string.box_scheme) + "://" + app.getString(R.string.box_host) + "?code=");
        Intent refused = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "invalid")).addCategory(Intent.CATEGORY_BROWSABLE);
        // A browsable VIEW of the redirect resolves to the settings activity, so the manifest
        // routes sign-in returns there.
        assertEquals(AnocLitePreferenceActivity.class.getName(),
                app.getPackageManager().resolveActivity(refused, 0).activityInfo.name);
        // Both activities are open at once: the first receives the refused code "invalid", the
        // second the accepted "good-code".
        try (ActivityController<AnocLitePreferenceActivity> first = Robolectric.buildActivity(AnocLitePreferenceActivity.class, refused).setup();
             ActivityController<AnocLitePreferenceActivity> second = Robolectric.buildActivity(AnocLitePreferenceActivity.class,
                     new Intent(Intent.ACTION_VIEW, Uri.parse(redirect + "good-code"))).setup()) {
            PreferenceFragment fragment = fragment(second);
            String unlink = app.getString(R.string.prefUnlinkFromBox);
            // The code exchange finishes later than the tasks queued at the time of the call, so
            // the test polls until the title reads unlink.
            waitFor(() -> unlink.equals(title(fragment, "prefLinkToBox")));
            BoxTokens tokens = BoxUtility.getTokens(app);
            // The saved tokens start with these prefixes once "good-code" is exchanged.
            assertTrue(tokens.getAccessToken().startsWith("stub-access-"));
            assertTrue(tokens.getRefreshToken().startsWith("stub-refresh-"));
            // the refused code linked nothing
            assertEquals(app.getString(R.string.prefLinkToBox), title(fragment(first), "prefLinkToBox"));
        }

        // A new activity still shows unlink, so the tokens outlive the activity that saved them.
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            assertEquals(app.getString(R.string.prefUnlinkFromBox), title(fragment, "prefLinkToBox"));
            // Unlinking clears the saved tokens and finishes the activity.
            click(fragment, "prefLinkToBox");
            assertNull(BoxUtility.getTokens(app));
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void boxFolderTakesThreeToSeventeenCharacters() {
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            // Two characters ("ab") and eighteen ("abcdefghijklmnopq1") are both refused, leaving
            // the preference unset with an invalid-folder toast.
            choose(fragment, "prefBoxLocation", "ab", 0);
            choose(fragment, "prefBoxLocation", "abcdefghijklmnopq1", 0);
            assertNull(prefs.getString("prefBoxLocation", null));
            assertEquals(app.getString(R.string.prefInvalidBoxLocation), ShadowToast.getTextOfLatestToast());

            // Seventeen characters, a through q, are accepted and shown in the Box link
            // preference's summary.
            choose(fragment, "prefBoxLocation", "abcdefghijklmnopq", 0);
            assertEquals("abcdefghijklmnopq", prefs.getString("prefBoxLocation", null));
            assertEquals(app.getString(R.string.prefBoxLocationSummary, "abcdefghijklmnopq"),
                    fragment.findPreference("prefLinkToBox").getSummary().toString());
        }
    }

    @Test
    public void deleteAccountTermsAndPrivacyOpenTheBrowser() {
        try (ActivityController<AnocLitePreferenceActivity> controller = Robolectric.buildActivity(AnocLitePreferenceActivity.class).setup()) {
            PreferenceFragment fragment = fragment(controller);
            // Each key must open a VIEW intent with an https address.
            for (String key : new String[] {"prefAdminCloudMode", "prefTerms", "prefPrivacy"}) {
                Intent intent = click(fragment, key);
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("https", intent.getData().getScheme());
            }
        }
    }
}
