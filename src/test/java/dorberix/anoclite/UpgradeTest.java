/*
 * Robolectric tests of the upgrade path when no purchase store is reachable: the app must stay
 * unpaid, and the "prefIsAnocPro" flag in the default SharedPreferences must stay false. The only
 * way to reach the paid state here is for a test to write that flag itself. setUp puts four
 * project folders under the app's "Local" folder, so typing a fifth name hits the unpaid limit.
 * createFifth then starts the local project list and submits that fifth name, and two tests reuse
 * it: one checks the limit dialog appears, the other checks the folder gets created once paid.
 */
package dorberix.anoclite;

import static dorberix.anoclite.LocalProjectsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import dorberix.anoclite.activity.AnocLiteActivity;
import dorberix.anoclite.activity.BillingActivity;
import dorberix.anoclite.activity.local.LocalProjectListActivity;
import dorberix.anoclite.activity.local.dialog.DialogAddDocumentNotAllowedLocal;
import dorberix.anoclite.activity.local.dialog.DialogAddProjectNotAllowedLocal;
import dorberix.anoclite.activity.local.dialog.DialogUploadNotAllowedLocal;

/** Issue 10: the upgrade purchase; with no store everything stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Project folders live here; the tests both seed it and check it to see whether a new project
     * was created on disk.
     */
    private final File local = new File(app.getExternalFilesDir(null), "Local");

    @Before
    public void setUp() {
        AppHost.bindServices();
        // Only the directories are made (mkdirs on main.m's parent), and mkdirs also creates
        // "Local" itself; main.m is never written.
        for (String n : new String[] {"P1", "P2", "P3", "P4"}) new File(local, n + "/main.m").getParentFile().mkdirs();
    }

    /** Starts the local list with four projects and types a fifth name into the create field. */
    private ActivityController<LocalProjectListActivity> createFifth() {
        ActivityController<LocalProjectListActivity> c = Robolectric.buildActivity(LocalProjectListActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lvProjects);
        // Waits until the list has an adapter, so the project list is loaded before the create
        // button is pressed.
        waitFor(() -> lv.getAdapter() != null);
        ((EditText) c.get().findViewById(R.id.etProjectNew)).setText("P5");
        c.get().findViewById(R.id.btnProjectNew).performClick();
        // Runs the work the click posted to the main looper, such as showing a dialog fragment, so
        // callers can inspect the result at once.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void startWithNoStoreStaysUnpaid() {
        try (ActivityController<AnocLiteActivity> c = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            // Advances the main looper clock by ten seconds, so delayed tasks the start posts have
            // run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse(c.get().isFinishing());
            assertFalse(prefs.getBoolean("prefIsAnocPro", false));
        }
    }

    @Test
    public void buyNowLeavesItUnpaid() {
        try (ActivityController<LocalProjectListActivity> c = createFifth()) {
            // Four projects exist and nothing is paid, so the create click must have shown this
            // dialog; if it did not, max is null and getView throws.
            DialogFragment max = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("DialogMaximumReached");
            max.getView().findViewById(R.id.btnBuyNow).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(c.get().getSupportFragmentManager().findFragmentByTag("DialogMaximumReached"));
            assertFalse(prefs.getBoolean("prefIsAnocPro", false));
            assertFalse(new File(local, "P5").exists());
        }
    }

    @Test
    public void paidStateSetByTheTestAllowsAFifthProject() {
        // commit writes the flag synchronously, so it is stored before the activity is built and
        // reads it.
        prefs.edit().putBoolean("prefIsAnocPro", true).commit();
        try (ActivityController<LocalProjectListActivity> c = createFifth()) {
            assertTrue(new File(local, "P5/main.m").exists());
        }
    }

    @Test
    public void notAllowedDialogsOpenThePurchaseScreen() {
        DialogFragment[] dialogs = {new DialogAddProjectNotAllowedLocal(), new DialogAddDocumentNotAllowedLocal(), new DialogUploadNotAllowedLocal()};
        for (DialogFragment d : dialogs) {
            // Each dialog gets its own host activity, so getNextStartedActivity sees only the
            // intent started by that dialog's button.
            try (ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup()) {
                d.show(c.get().getSupportFragmentManager(), "d");
                shadowOf(Looper.getMainLooper()).idle();
                d.getView().findViewById(R.id.btnUpgrade).performClick();
                // Robolectric records started intents rather than launching them; this checks the
                // recorded intent targets the purchase screen.
                assertEquals(BillingActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void purchaseScreenWithNoStoreOffersRetryAndShowsThePaidState() {
        try (ActivityController<BillingActivity> c = Robolectric.buildActivity(BillingActivity.class).setup()) {
            BillingActivity a = c.get();
            // The retry button becoming visible marks the no-store state; the status text and
            // hidden upgrade button are then checked against it.
            waitFor(() -> a.findViewById(R.id.btnPurchaseRetry).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.iabStatusLite), ((TextView) a.findViewById(R.id.tvPurchaseStatus)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.btnPurchaseUpgrade).getVisibility());
            assertFalse(prefs.getBoolean("prefIsAnocPro", false));
            // Sets the paid flag directly, then presses retry so the screen reads the state again
            // and must now show the paid status text.
            prefs.edit().putBoolean("prefIsAnocPro", true).commit();
            a.findViewById(R.id.btnPurchaseRetry).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnPurchaseRetry).getVisibility());
            assertEquals(app.getString(R.string.iabStatusPro), ((TextView) a.findViewById(R.id.tvPurchaseStatus)).getText().toString());
        }
    }
}
