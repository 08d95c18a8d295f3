/*
 * Robolectric tests of the remote project list and editor: creating, sorting, renaming, removing
 * and opening projects, the project limit shown by the app and by a second server started with a
 * limit of zero, and saving, adding and removing documents and running with plots in the editor.
 * Each test first logs in a fresh user through RemoteLoginTest.loggedInUser, then uses the UI for
 * the action and remote() to read the server's state back. The dialog helpers idle the main looper
 * before lookup so that dialogs shown by pending fragment transactions can be found by tag.
 */
package dorberix.anoclite;

import static dorberix.anoclite.RemoteLoginTest.loggedInUser;
import static dorberix.anoclite.RemoteLoginTest.newUser;
import static dorberix.anoclite.RemoteLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import dorberix.anoclite.backend.model.OctavusMFile;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.system.SystemInformation;
import static org.junit.Assert.assertTrue;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import dorberix.anoclite.activity.OutputActivity;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.anoclite.activity.remote.RemoteProjectListActivity;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.utility.Constant;

@RunWith(RobolectricTestRunner.class)
public class RemoteProjectsTest {

    @Before
    public void setUp() {
        AppHost.bindServices();
    }

    /**
     * Every call returns the instance for the test application, the same one the activities use.
     */
    private static IRemote remote() {
        return Remote.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ListView list(RemoteProjectListActivity activity) {
        ListView list = activity.findViewById(R.id.lvProjects);
        // The adapter is set only once the first project load has finished, so waiting for it
        // avoids reading an empty list.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static void create(RemoteProjectListActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.etProjectNew)).setText(name);
        activity.findViewById(R.id.btnProjectNew).performClick();
        // Idling runs the work the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no fragment has the tag, which callers use to wait for a dialog or
        // check that it is absent.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Long-clicks the row at position to open the handle dialog, then picks entry choice from its
     * list; in these tests 0 leads to the rename dialog and 1 to the remove dialog.
     */
    private static void handle(RemoteProjectListActivity activity, int position, int choice) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ((AlertDialog) dialog(activity, "dialog_handle_project").getDialog()).getListView().performItemClick(null, choice, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each name is followed by a semicolon, so two projects give "Alpha;Beta;" and an empty list
     * gives "".
     */
    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(((ProjectBase) list.getAdapter().getItem(i)).getName()).append(';');
        }
        return b.toString();
    }

    @Test
    public void listCreateRenameRemoveAndOpenProjects() throws Exception {
        loggedInUser();
        try (ActivityController<RemoteProjectListActivity> c = Robolectric.buildActivity(RemoteProjectListActivity.class).setup()) {
            RemoteProjectListActivity activity = c.get();
            ListView list = list(activity);
            assertEquals("", names(list));
            create(activity, "Beta");
            create(activity, "Alpha");
            waitFor(() -> list.getAdapter().getCount() == 2);
            // Beta was created first yet is listed second, so the list is shown in name order.
            assertEquals("Alpha;Beta;", names(list));

            // Renames the project at position 0, Alpha, to Gamma, after which name order gives
            // "Beta;Gamma;".
            handle(activity, 0, 0);
            ((EditText) dialog(activity, "dialog_rename_project").getView().findViewById(R.id.etNewProjectName)).setText("Gamma");
            dialog(activity, "dialog_rename_project").getView().findViewById(R.id.btnOk).performClick();
            waitFor(() -> names(list).equals("Beta;Gamma;"));

            // Removes the project now at position 0, which is Beta.
            handle(activity, 0, 1);
            dialog(activity, "dialog_remove_project").getView().findViewById(R.id.btnYes).performClick();
            waitFor(() -> names(list).equals("Gamma;"));
            // The server is asked directly, so the rename and removal are checked on the server as
            // well as in the list.
            assertEquals("Gamma", remote().octavusGetProjects().projects.get(0).name);
            assertEquals(1, remote().octavusGetProjects().projects.size());

            list.performItemClick(null, 0, 0);
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(RemoteEditorActivity.class.getName(), editor.getComponent().getClassName());
            ProjectBase project = (ProjectBase) editor.getSerializableExtra("project");
            // The project passed to the editor lists main.m as its first document.
            assertEquals("main.m", project.getDocumentList().get(0).getName());
        }
    }

    @Test
    public void createStopsAtTheFreeLimitOfFourAndOnAServer1013() throws Exception {
        loggedInUser();
        for (String name : new String[]{"p1", "p2", "p3", "p4"}) {
            OctavusCreateProjectData data = new OctavusCreateProjectData();
            data.name = name;
            // The first four projects are made straight through Remote so only the fifth goes
            // through the UI.
            remote().octavusCreateProject(data);
        }
        try (ActivityController<RemoteProjectListActivity> c = Robolectric.buildActivity(RemoteProjectListActivity.class).setup()) {
            waitFor(() -> list(c.get()).getAdapter().getCount() == 4);
            create(c.get(), "p5");
            assertNotNull(dialog(c.get(), "DialogMaximumReached"));
            // With four projects already, creating a fifth shows the dialog, and the server still
            // holds four.
            assertEquals(4, remote().octavusGetProjects().projects.size());
        }

        // A stand-in of its own that allows no project at all answers 1013.
        int port;
        // Binds a free loopback port and releases it so the second server can take it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Starts a second server as a separate JVM from its source file with a project limit of 0,
        // writing its output to target/octavus-limit.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Doctavus.projectLimit=0", "stubs/octavus/OctavusServer.java", "" + port).redirectErrorStream(true)
                .redirectOutput(new File("target/octavus-limit.log")).start();
        String address = Constant.SERVER_ADDRESS;
        try {
            // The server is ready once a TCP connection to its port succeeds; until then each
            // failed connect counts as not yet.
            waitFor(() -> {
                try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // Pointed at the new server before registering, so the user below exists and logs in
            // only there.
            Constant.SERVER_ADDRESS = "http://127.0.0.1:" + port;
            LoginData login = new LoginData();
            login.username = newUser("max");
            login.password = "secret1";
            assertEquals(0, remote().login(login).status);
            try (ActivityController<RemoteProjectListActivity> c = Robolectric.buildActivity(RemoteProjectListActivity.class).setup()) {
                list(c.get());
                create(c.get(), "p1");
                waitFor(() -> dialog(c.get(), "DialogMaximumReached") != null);
                // The dialog shows and the list stays empty, so this server refused even the first
                // project.
                assertEquals(0, list(c.get()).getAdapter().getCount());
            }
        } finally {
            Constant.SERVER_ADDRESS = address;
            server.destroy();
        }
    }
    /**
     * Finds the outline row whose first child is a TextView showing name; the row's second child
     * is the remove control used below, and null means no row, which lets the caller wait for a
     * removal.
     */
    private static View outlineRow(FragmentActivity activity, String name) {
        LinearLayout outline = activity.findViewById(R.id.outline);
        for (int i = 0; i < outline.getChildCount(); i++) {
            View row = outline.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(0) instanceof TextView
                    && name.equals(((TextView) ((LinearLayout) row).getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Fetches every M file of the current project and returns the content of the first one named
     * name, or null when the server has none.
     */
    private static String serverText(String name) throws Exception {
        for (OctavusMFile f : remote().octavusGetMFiles().mFiles) {
            if (f.name.equals(name)) {
                return f.value;
            }
        }
        return null;
    }

    @Test
    public void editorSavesAddsAndRemovesDocumentsAndRunsWithPlots() throws Exception {
        String user = loggedInUser();
        OctavusCreateProjectData data = new OctavusCreateProjectData();
        data.name = "Plots";
        remote().octavusCreateProject(data);
        Intent open;
        try (ActivityController<RemoteProjectListActivity> c = Robolectric.buildActivity(RemoteProjectListActivity.class).setup()) {
            list(c.get()).performItemClick(null, 0, 0);
            waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
            open = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<RemoteEditorActivity> c = Robolectric.buildActivity(RemoteEditorActivity.class, open).setup()) {
            RemoteEditorActivity editor = c.get();
            String code = "x = 1:3;\nplot(x, x.^2);\ndisp(6 * 7)\n";
            ((EditText) editor.findViewById(R.id.etTextArea)).setText(code);
            shadowOf(editor).clickMenuItem(R.id.menuItemSave);
            // Saving is asynchronous, so the test polls the server until main.m holds exactly the
            // typed code; a failed request counts as not yet saved.
            waitFor(() -> {
                try {
                    return code.equals(serverText("main.m"));
                } catch (Exception e) {
                    return false;
                }
            });

            ((DrawerLayout) editor.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            shadowOf(Looper.getMainLooper()).idle();
            editor.findViewById(R.id.btnNewTexFile).performClick();
            View add = dialog(editor, "dialog_add_document").getView();
            ((EditText) add.findViewById(R.id.etAddDocument)).setText("helper");
            add.findViewById(R.id.btnAdd).performClick();
            // Entering "helper" gives a document named helper.m.
            waitFor(() -> outlineRow(editor, "helper.m") != null);
            // The new document exists on the server with empty content.
            assertEquals("", serverText("helper.m"));

            ((LinearLayout) outlineRow(editor, "helper.m")).getChildAt(1).performClick();
            dialog(editor, "dialog_remove_document").getView().findViewById(R.id.btnYes).performClick();
            waitFor(() -> outlineRow(editor, "helper.m") == null);
            // After removal the server no longer has helper.m, so serverText returns null.
            assertNull(serverText("helper.m"));

            shadowOf(editor).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
            LinearLayout output = editor.findViewById(R.id.llOutput);
            // Two output rows mean both the text and the plot arrived.
            waitFor(() -> output.getChildCount() > 1);
            File plot = new File(Filesystem.getInstance().getRemoteRootFolder(), "plot_1.png");
            assertTrue(plot.length() > 0);
            assertTrue(output.getChildAt(1) instanceof ImageView);
            // The script prints 6 * 7, so the text row must contain 42.
            assertTrue(((TextView) output.getChildAt(0)).getText().toString().contains("42"));
            // Compared ignoring case, since the test only requires the same name regardless of
            // case.
            assertEquals(user.toLowerCase(), SystemInformation.getInstance().getLastLoginName().toLowerCase());
            Intent shown = shadowOf(editor).getNextStartedActivity();
            // The editor also starts the output screen, whose row 1 must show the plot too.
            try (ActivityController<OutputActivity> o = Robolectric.buildActivity(OutputActivity.class, shown).setup()) {
                assertTrue(((LinearLayout) o.get().findViewById(R.id.llOutput)).getChildAt(1) instanceof ImageView);
            }
        }
    }
}
