package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.eclipse.jgit.api.Git;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import dorberix.anoclite.activity.GitActivity;
import dorberix.anoclite.activity.local.LocalEditorActivity;
import dorberix.anoclite.activity.local.LocalProjectListActivity;
import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.ProjectBase;

/** Issue 4: the local projects screen on <app dir>/Local. */
@RunWith(RobolectricTestRunner.class)
public class LocalProjectsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File local = new File(app.getExternalFilesDir(null), "Local");
    private ActivityController<LocalProjectListActivity> controller;

    @Before
    public void setUp() {
        AppHost.bindServices();
        local.mkdirs();
    }

    @After
    public void tearDown() {
        // The controller stays null when a test fails before start(), so there is nothing to tear
        // down.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Drains the main looper and sleeps 10 ms per pass so results posted from background threads
     * get delivered; gives up with "timed out" after 20 seconds rather than hanging the test.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private File project(String name, String... files) throws Exception {
        File dir = new File(local, name);
        dir.mkdirs();
        for (String f : files) Files.write(new File(dir, f).toPath(), ("% " + f + "\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private LocalProjectListActivity start() {
        controller = Robolectric.buildActivity(LocalProjectListActivity.class).setup();
        // The list is filled asynchronously, so a null adapter means loading has not finished yet.
        waitFor(() -> list().getAdapter() != null);
        return controller.get();
    }

    private ListView list() {
        return controller.get().findViewById(R.id.lvProjects);
    }

    private ProjectBase row(String name) {
        ListAdapter a = list().getAdapter();
        // Returns null when no row has that name, which lets tests assert that a row is gone.
        for (int i = 0; i < a.getCount(); i++) if (((ProjectBase) a.getItem(i)).getName().equals(name)) return (ProjectBase) a.getItem(i);
        return null;
    }

    private int position(String name) {
        ListAdapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (((ProjectBase) a.getItem(i)).getName().equals(name)) return i;
        // Unlike row(), a missing name fails the test here, because a click needs a real position.
        throw new AssertionError(name);
    }

    private void create(String name) {
        ((EditText) controller.get().findViewById(R.id.etProjectNew)).setText(name);
        controller.get().findViewById(R.id.btnProjectNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Long-presses the row and picks the entry at index (0 share, 1 rename, 2 remove). */
    private void handle(String name, int which) {
        int pos = position(name);
        // A null view is enough because only the position is used to pick the project.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
        AlertDialog menu = (AlertDialog) ((DialogFragment) dialog("dialog_handle_project_local")).getDialog();
        menu.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void refreshByMenu() {
        ListAdapter before = list().getAdapter();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menuItemRefresh));
        // Relies on a refresh installing a new adapter instance; if the old one were reused, this
        // wait would time out.
        waitFor(() -> list().getAdapter() != before);
    }

    @Test
    public void listShowsOneRowPerFolderWithGitAndInvalidAndRefreshes() throws Exception {
        project("Alpha", "main.m", "data.csv");
        Git.init().setDirectory(project("Beta", "main.m")).call().close();
        project("Gamma", "notes.txt");
        start();
        assertEquals(3, list().getAdapter().getCount());
        assertTrue(row("Alpha").isValid());
        // Only data.csv is listed, so main.m is not counted among the meta resources.
        assertEquals("[data.csv]", row("Alpha").getMetaResources().toString());
        assertTrue(row("Beta").isGit());
        assertFalse(row("Alpha").isGit());
        // Gamma has no main.m, so its folder is listed but marked invalid.
        assertFalse(row("Gamma").isValid());
        View betaRow = list().getAdapter().getView(position("Beta"), null, list());
        assertEquals(View.VISIBLE, betaRow.findViewById(R.id.ivGit).getVisibility());
        View alphaRow = list().getAdapter().getView(position("Alpha"), null, list());
        assertEquals(View.GONE, alphaRow.findViewById(R.id.ivGit).getVisibility());

        project("Delta", "main.m");
        refreshByMenu();
        assertNotNull(row("Delta"));
        project("Epsilon", "main.m");
        ListAdapter before = list().getAdapter();
        // Pausing and resuming must reload the list on its own, without the refresh menu.
        controller.pause().resume();
        waitFor(() -> list().getAdapter() != before);
        assertNotNull(row("Epsilon"));
    }

    @Test
    public void createMakesFolderWithMainFromTemplate() throws Exception {
        start();
        create("My Project");
        File main = new File(local, "My Project/main.m");
        assertEquals(app.getString(R.string.templateNewProject), new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8));
        assertNotNull(row("My Project"));
        // Creating the same name a second time must be refused with a toast rather than overwrite
        // the folder.
        create("My Project");
        assertEquals(app.getString(R.string.errorProjectNewProjectAlreadyExists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badOrEmptyNameIsRefused() {
        start();
        String message = app.getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2);
        // Empty names, one-character names and names with path separators all get the same
        // message.
        for (String bad : new String[] {"", "x", "a/b", "../up"}) {
            ShadowToast.reset();
            create(bad);
            assertEquals(bad, message, ShadowToast.getTextOfLatestToast());
        }
        // Assumes Local started empty, so any folder here would mean a bad name got through.
        assertEquals(0, local.list().length);
    }

    @Test
    public void tapOpensEditorWithTheFilledProject() throws Exception {
        project("Alpha", "main.m", "helper.m");
        LocalProjectListActivity activity = start();
        // Alpha is the only project, so it sits at position 0.
        list().performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalEditorActivity.class.getName(), intent.getComponent().getClassName());
        ProjectBase project = (ProjectBase) intent.getSerializableExtra("project");
        assertEquals("Alpha", project.getName());
        assertEquals(2, project.getDocumentList().size());
        for (Document d : project.getDocumentList()) assertEquals("% " + d.getName() + "\n", d.getText());
        try (ActivityController<LocalEditorActivity> editor = Robolectric.buildActivity(LocalEditorActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(editor.get().isFinishing());
        }
    }

    @Test
    public void longPressRenamesAndRemovesAfterConfirmation() throws Exception {
        project("Alpha", "main.m");
        project("Beta", "main.m");
        start();
        handle("Alpha", 1);
        Fragment rename = dialog("dialog_rename_project");
        ((EditText) rename.getView().findViewById(R.id.etNewProjectName)).setText("Omega");
        rename.getView().findViewById(R.id.btnOk).performClick();
        assertTrue(new File(local, "Omega/main.m").exists());
        assertFalse(new File(local, "Alpha").exists());
        assertNotNull(row("Omega"));

        handle("Beta", 2);
        Fragment remove = dialog("dialog_remove_project");
        // Answering no must leave the folder in place; the menu is opened again for the yes path.
        remove.getView().findViewById(R.id.btnNo).performClick();
        assertTrue(new File(local, "Beta").exists());
        handle("Beta", 2);
        dialog("dialog_remove_project").getView().findViewById(R.id.btnYes).performClick();
        assertFalse(new File(local, "Beta").exists());
        assertNull(row("Beta"));
    }

    @Test
    public void shareHandsTheZipToASendIntentThroughTheFileProvider() throws Exception {
        project("Alpha", "main.m");
        LocalProjectListActivity activity = start();
        handle("Alpha", 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("dorberix.anoclite.provider", uri.getAuthority());
        // The content path maps to Alpha.zip in the app cache directory, which is opened directly
        // below.
        assertEquals("/cache/Alpha.zip", uri.getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app.getCacheDir(), "Alpha.zip")))) {
            // Only the ending is checked, so the entry may be stored under a folder prefix.
            assertTrue(zip.getNextEntry().getName().endsWith("main.m"));
        }
    }

    @Test
    public void gitIconOpensGitActivity() throws Exception {
        Git.init().setDirectory(project("Beta", "main.m")).call().close();
        LocalProjectListActivity activity = start();
        // Beta is the only project, so its row is at position 0.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.ivGit).performClick();
        assertEquals(GitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeLimitsRefuseFifthProjectAndOpeningABigProject() throws Exception {
        project("Big", "a.m", "b.m", "c.m");
        // Big plus P1 to P3 makes four folders, so P5 would be the fifth project.
        for (String n : new String[] {"P1", "P2", "P3"}) project(n, "main.m");
        LocalProjectListActivity activity = start();
        create("P5");
        assertFalse(new File(local, "P5").exists());
        ((DialogFragment) dialog("DialogMaximumReached")).dismiss();
        // Dismissing first shows that the dialog found below is a new one caused by opening Big.
        assertNull(dialog("DialogMaximumReached"));
        list().performItemClick(null, position("Big"), 0);
        assertNotNull(dialog("DialogMaximumReached"));
        // No activity may start when opening is refused.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
