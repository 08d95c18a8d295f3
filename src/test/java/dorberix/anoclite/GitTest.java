package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dorberix.anoclite.activity.GitActivity;
import dorberix.anoclite.activity.local.LocalProjectListActivity;
import dorberix.anoclite.backend.task.DataHolder;
import dorberix.anoclite.domain.local.LocalProject;
import dorberix.anoclite.service.GitCredentials;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.utility.Injector;

@RunWith(RobolectricTestRunner.class)
public class GitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        AppHost.bindServices();
        context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    // ---- helpers ----

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File local(String path) {
        return new File(context.getExternalFilesDir(null), "Local/" + path);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A bare repository on this machine with one commit holding main.m. */
    private File bareRemote(String name) throws Exception {
        File bare = new File(tmp.getRoot(), name);
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        File work = tmp.newFolder();
        try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(work).call()) {
            write(new File(work, "main.m"), "x = 1;\n");
            git.add().addFilepattern("main.m").call();
            git.commit().setMessage("first").setAuthor("Remote", "remote@example.org").call();
            git.push().call();
        }
        return bare;
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private ActivityController<GitActivity> gitScreen(String project) {
        Injector.inject(DataHolder.class).setProject(new LocalProject(-1, project));
        ActivityController<GitActivity> controller = Robolectric.buildActivity(GitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- clone ----

    private void cloneFromList(String url, String user, String password) {
        try (ActivityController<LocalProjectListActivity> controller = Robolectric.buildActivity(LocalProjectListActivity.class).setup()) {
            cloneFromList(controller.get(), url, user, password);
        }
    }

    private void cloneFromList(LocalProjectListActivity list, String url, String user, String password) {
        shadowOf(list).clickMenuItem(R.id.menuItemGitClone);
        View view = dialog(list, "dialogGitClone").getView();
        type(view, R.id.etGitClone, url);
        type(view, R.id.etUsername, user);
        type(view, R.id.etPassword, password);
        ShadowToast.reset();
        click(view, R.id.btnClone);
        waitFor(() -> toast() != null);
    }

    @Test
    public void cloneFromTheListAddsTheProjectAndStoresTheCredentialsEncrypted() throws Exception {
        File remote = bareRemote("demo.git");
        cloneFromList("file://" + remote.getAbsolutePath(), "anna", "s3cret");

        assertEquals(context.getString(R.string.git_clone_success), toast());
        assertEquals("x = 1;\n", read(local("demo/main.m")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("anna", prefs.getString("prefGitUsernameEnc", null));
        String stored = prefs.getString("prefGitPasswordEnc", null);
        assertNotNull(stored);
        assertFalse(stored.contains("s3cret"));
        GitCredentials credentials = GitUtility.getCredentials(context);
        assertEquals("s3cret", credentials.getPassword());
    }

    @Test
    public void cloneFromAPathThatIsNoRepositorySaysCloneFailed() throws Exception {
        File empty = tmp.newFolder("nothing");
        cloneFromList(empty.getAbsolutePath(), "anna", "s3cret");

        assertEquals(context.getString(R.string.git_clone_error), toast());
        assertFalse(local("nothing").exists());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(context).getString("prefGitPasswordEnc", null));
    }

    // ---- git screen ----

    private static String row(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void initStageCommitDiffUndo() throws Exception {
        write(local("calc/main.m"), "a = 1;\n");
        try (ActivityController<GitActivity> controller = gitScreen("calc")) {
            GitActivity git = controller.get();
            View screen = git.getWindow().getDecorView();
            click(screen, R.id.btnInit);
            LinearLayout changes = git.findViewById(R.id.llChanges);
            waitFor(() -> changes.getChildCount() == 1);
            assertEquals("main.m", row(changes.getChildAt(0), R.id.tvName));
            assertEquals("Added", row(changes.getChildAt(0), R.id.tvStatus));

            click(screen, R.id.btnCommit);
            View commit = dialog(git, "dialogGitCommit").getView();
            type(commit, R.id.etMessage, "start");
            type(commit, R.id.etAuthor, "Anna");
            type(commit, R.id.etEmail, "anna@example.org");
            click(commit, R.id.btnCommit);
            waitFor(() -> changes.getChildCount() == 0 && git.findViewById(R.id.tvNoChanges).getVisibility() == View.VISIBLE);
            try (Git repo = Git.open(local("calc"))) {
                assertEquals("Anna", repo.log().call().iterator().next().getAuthorIdent().getName());
            }
            click(screen, R.id.btnCommit);
            View again = dialog(git, "dialogGitCommit").getView();
            assertEquals("Anna", ((EditText) again.findViewById(R.id.etAuthor)).getText().toString());
            assertEquals("anna@example.org", ((EditText) again.findViewById(R.id.etEmail)).getText().toString());
            click(again, R.id.btnCancel);

            write(local("calc/main.m"), "a = 2;\n");
            controller.pause().resume();
            waitFor(() -> changes.getChildCount() == 1);
            assertEquals("Changed", row(changes.getChildAt(0), R.id.tvStatus));
            click(screen, R.id.btnDiff);
            String diff = row(dialog(git, "dialogGitDiff").getView(), R.id.tvDiff);
            assertTrue(diff, diff.contains("-a = 1;") && diff.contains("+a = 2;"));

            click(changes.getChildAt(0), R.id.btnUndo);
            click(dialog(git, "dialogGitUndo").getView(), R.id.btnYes);
            waitFor(() -> changes.getChildCount() == 0);
            assertEquals("a = 1;", read(local("calc/main.m")).trim());
        }
    }
}
