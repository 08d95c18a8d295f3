/*
 * Robolectric tests of cloud sync between the app's local root folder and a folder on disk under
 * the path in the anoclite.cloud.folder system property. Each test binds a fresh sync service,
 * remakes the syncer singletons, and gets a cloud subfolder of its own through the location
 * preference. Sync runs either step by step through syncOnce or through the real service timer
 * started by launching the main screen, and the last failure is read from
 * Global.lastCloudSyncerError.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.dropbox.core.oauth.DbxCredential;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dorberix.anoclite.activity.AnocLiteActivity;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.service.BoxSyncer;
import dorberix.anoclite.service.BoxTokens;
import dorberix.anoclite.service.BoxUtility;
import dorberix.anoclite.service.CloudSyncerError;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.DropboxV2Syncer;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.Initializer;

/** Sync of <app dir>/Local with the stand-in of stubs/cloud (anoclite.cloud.folder). */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private Application app;
    private File local;

    /**
     * Order matters: service and singletons are reset before Initializer runs, and the error left
     * by an earlier test is cleared so every assertion on it concerns this test only.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.bindServices();
        resetSyncers();
        app = RuntimeEnvironment.getApplication();
        Initializer.initialize(app);
        local = Filesystem.getInstance().getLocalRootFolder();
        Global.lastCloudSyncerError = null;
    }

    /**
     * The syncers are per-process singletons; each test is a new process with its own app. They are
     * made anew at once with this app, so that a timer run of an earlier test's service, still
     * waiting for its screen, finds them and does not make them with that old screen.
     */
    static void resetSyncers() throws Exception {
        // Each of the two field names is tried on both syncer classes; a class lacking a field
        // throws NoSuchFieldException, which is skipped.
        for (String name : new String[] {"synchronizer", "sDbxClient"}) {
            for (Class<?> c : new Class<?>[] {DropboxV2Syncer.class, BoxSyncer.class}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // A static field takes null as its target object.
                    f.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        // Asking the factory at once rebuilds the singleton with this test's application.
        CloudSynchronizerFactory.getSynchronizer(RuntimeEnvironment.getApplication());
    }

    /** A cloud root folder of this test's own, set as the settings screen stores it. */
    private File cloudRoot(String cloud) {
        // The name is the cloud's first letter plus nanoTime in base 36; for example a nanoTime of
        // 36 gives "d10" for dropbox, so folders of separate tests differ.
        String folder = cloud.charAt(0) + Long.toString(System.nanoTime(), 36);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(cloud.equals("dropbox") ? "prefDropboxLocation" : "prefBoxLocation", folder).commit();
        return new File(new File(System.getProperty("anoclite.cloud.folder"), cloud), folder);
    }

    static void linkDropbox(Application app, String accessToken) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("credential", DbxCredential.Writer.writeToString(new DbxCredential(accessToken))).commit();
    }

    /** One run as SynchronizerService's timer does it. */
    private ISyncer syncOnce() {
        // Location is set before authentication and sync, so both work on this test's folder.
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(app);
        syncer.setRootFolderLocation();
        syncer.authenticate();
        syncer.synchronize();
        return syncer;
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first, so a path like p/a.m can be written into an empty tree.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds and fails with "timed out" once the deadline
        // passes.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Running pending main-looper work lets results posted from background threads reach
            // the screen while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Six rounds check each direction in turn: a new local file goes up, a marked local edit goes
     * up, a new cloud file comes down, a newer cloud edit comes down, and a deletion on either
     * side is repeated on the other.
     */
    private void upDownAndDeletesEachWay(File cloud) throws Exception {
        write(new File(local, "p/a.m"), "a1");
        ISyncer syncer = syncOnce();
        assertEquals("a1", read(new File(cloud, "p/a.m")));

        // a file saved in the editor is marked modified and goes up again
        write(new File(local, "p/a.m"), "a2");
        // Marking the file is what queues the second upload; the changed content alone is not
        // relied on.
        syncer.setModified("p/a.m");
        syncOnce();
        assertEquals("a2", read(new File(cloud, "p/a.m")));

        write(new File(cloud, "p/b.m"), "b1");
        syncOnce();
        assertEquals("b1", read(new File(local, "p/b.m")));

        File cloudA = new File(cloud, "p/a.m");
        write(cloudA, "a3");
        // Setting the cloud copy one hour (3,600,000 ms) ahead makes it clearly newer, so the
        // download does not hinge on timestamps a few milliseconds apart.
        assertTrue(cloudA.setLastModified(System.currentTimeMillis() + 3_600_000));
        syncOnce();
        assertEquals("a3", read(new File(local, "p/a.m")));

        assertTrue(new File(local, "p/b.m").delete());
        syncOnce();
        assertFalse(new File(cloud, "p/b.m").exists());

        assertTrue(cloudA.delete());
        syncOnce();
        assertFalse(new File(local, "p/a.m").exists());
        // Deleting the last file keeps its folder p on the local side.
        assertTrue(new File(local, "p").isDirectory());
        // A run that did all of this must leave no recorded error.
        assertNull(Global.lastCloudSyncerError);
    }

    @Test
    public void serviceTimerUploadsToLinkedDropbox() throws Exception {
        File cloud = cloudRoot("dropbox");
        linkDropbox(app, "stub-token");
        write(new File(local, "q/x.m"), "x = 1;");
        // Setting up the main screen binds the service prepared in setUp; its own timer, not
        // syncOnce, must upload the file, and closing the controller ends the screen.
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            waitFor(() -> new File(cloud, "q/x.m").exists());
        }
    }

    @Test
    public void dropboxSyncsUpDownAndDeletesEachWay() throws Exception {
        File cloud = cloudRoot("dropbox");
        linkDropbox(app, "stub-token");
        upDownAndDeletesEachWay(cloud);
    }

    @Test
    public void boxSyncsUpDownAndDeletesEachWay() throws Exception {
        File cloud = cloudRoot("box");
        BoxUtility.setTokens(new BoxTokens("stub-access", "stub-refresh"), app);
        upDownAndDeletesEachWay(cloud);
    }

    @Test
    public void invalidTokenShowsTheErrorIconAndItsDialog() throws Exception {
        File cloud = cloudRoot("dropbox");
        // The token "invalid" is refused, so the timer's run records an error and the screen shows
        // its error icon.
        linkDropbox(app, "invalid");
        write(new File(local, "q/x.m"), "x = 1;");
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            AnocLiteActivity activity = controller.get();
            // The icon appears only once the failed run's result has reached the screen.
            waitFor(() -> activity.findViewById(R.id.menuError) != null);
            assertEquals(CloudSyncerError.Type.InvalidAccessToken, Global.lastCloudSyncerError.getType());
            activity.findViewById(R.id.menuError).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog is found by its fragment tag.
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogSyncerError");
            assertNotNull(dialog);
            View view = dialog.getView();
            assertTrue(((TextView) view.findViewById(R.id.tvSyncerErrorType)).getText().toString().contains("InvalidAccessToken"));
            // The solution text joins the general hint and the relink hint for Dropbox with one
            // space.
            assertEquals(activity.getString(R.string.syncerErrorSolution) + " " + activity.getString(R.string.syncerErrorSolutionRelink, "Dropbox"),
                    ((TextView) view.findViewById(R.id.tvSyncerErrorSolution)).getText().toString());
        }
        // Authentication failed, so the cloud folder was never created.
        assertFalse(cloud.exists());

        // Box: a refresh token Box refuses leaves the stored access token, which Box refuses too
        resetSyncers();
        // Dropping the Dropbox credential leaves the Box tokens set next as the only link.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("credential").commit();
        File box = cloudRoot("box");
        BoxUtility.setTokens(new BoxTokens("invalid", "invalid"), app);
        syncOnce();
        // Unlike the Dropbox half, only the presence of an error is asserted here, not its type.
        assertNotNull(Global.lastCloudSyncerError);
        assertFalse(box.exists());
    }
}
