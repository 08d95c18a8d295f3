/*
 * Drives the app's git screens end to end under Robolectric against real JGit repositories, so
 * each test first builds bare remotes and clones on disk, then clicks through GitActivity,
 * LocalProjectListActivity or LocalEditorActivity and checks both the views and the repositories.
 * Results of the screens' actions show up later, so the helpers click a view, idle the main
 * looper, and poll with waitFor until a toast, a dialog fragment, a row count or a view's
 * visibility shows the step is done. Projects live under the app's external files dir in
 * "Local/<name>", and gitScreen hands the project to the screen through DataHolder before building
 * the activity. Toasts are reset before any action whose outcome is read from the latest toast, so
 * an earlier toast can't satisfy the wait.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import dorberix.anoclite.activity.GitActivity;
import dorberix.anoclite.activity.GitSettingsActivity;
import dorberix.anoclite.activity.asynctask.action.local.LocalProjectManager;
import dorberix.anoclite.activity.local.LocalEditorActivity;
import dorberix.anoclite.activity.local.LocalProjectListActivity;
import dorberix.anoclite.backend.task.DataHolder;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.domain.local.LocalProject;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.service.GitCredentials;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.utility.Initializer;
import dorberix.anoclite.utility.Injector;

@RunWith(RobolectricTestRunner.class)
public class GitTest {

    /**
     * Holds the bare remotes and scratch clones; JUnit deletes it after each test, while projects
     * under Local/ are written to the app's files dir instead.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        AppHost.bindServices();
        // The Robolectric application resolves the Local/ folder, strings and the default shared
        // preferences read by the tests.
        context = RuntimeEnvironment.getApplication();
    }

    // ---- helpers ----

    private static void waitFor(BooleanSupplier condition) {
        // Deadline of 30 seconds; the assertion only runs while the condition is still false, so a
        // late success still passes and a stuck one fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs queued main-looper work so posted UI updates land before the next
            // check, and the 20 ms sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so waitFor needs no throws clause and can be called from any
                // helper or lambda.
                throw new RuntimeException(e);
            }
        }
        // One more idle after success, so UI work posted together with the change the condition
        // saw has also run before the caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File local(String path) {
        // Maps a project-relative path into the app's external files dir, e.g.
        // local("calc/main.m") gives <files>/Local/calc/main.m; tests write there directly and the
        // screens are expected to see the same files.
        return new File(context.getExternalFilesDir(null), "Local/" + path);
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first so a fresh project path can be written in one call; the
        // mkdirs result is ignored.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A bare repository on this machine with one commit holding main.m. */
    private File bareRemote(String name, String... branches) throws Exception {
        File bare = new File(tmp.getRoot(), name);
        // Initial branch is set to master so the clone, its push and the master:<name> refspecs
        // below all agree on the name.
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        // A bare repository has no work tree, so a throwaway clone makes the commit; the plain
        // push sends master, then each extra name gets master pushed to it, so
        // bareRemote("br.git", "dev") yields master and dev both at the single "first" commit.
        File work = tmp.newFolder();
        try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(work).call()) {
            write(new File(work, "main.m"), "x = 1;\n");
            git.add().addFilepattern("main.m").call();
            git.commit().setMessage("first").setAuthor("Remote", "remote@example.org").call();
            git.push().call();
            for (String branch : branches) {
                git.push().setRefSpecs(new RefSpec("master:" + branch)).call();
            }
        }
        return bare;
    }

    /** Local/<project> as a clone of the remote, master tracking origin/master. */
    private File cloned(String project, File remote) throws Exception {
        // Cloning from the bare path gives an origin remote and master tracking origin/master; the
        // handle is closed at once since tests reopen the folder when they need it.
        Git.cloneRepository().setURI(remote.getAbsolutePath()).setDirectory(local(project)).call().close();
        return local(project);
    }

    private static View rowNamed(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Linear search on the tvName text; returns null when no row matches, which the
            // waitFor conditions allow for while a list is being rebuilt.
            if (row(list.getChildAt(i), R.id.tvName).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the "more" context menu of a branch row and picks the item at index. */
    private static void more(View row, int index) {
        // btnMore opens an AlertDialog list picked by position; going by what the tests wait for
        // next, index 0 checks the branch out, 1 merges it into the current branch and 2 asks to
        // remove it.
        click(row, R.id.btnMore);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        // Waits until the fragment manager holds a fragment with this tag, then casts unchecked to
        // whatever type the caller assigns it to.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View root, int id) {
        // performClick runs the listener right away; idling afterwards runs whatever it posted to
        // the main looper.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private ActivityController<GitActivity> gitScreen(String project) {
        // The project reaches the screen only through the injected DataHolder here, so it must be
        // set before setup() runs create, start and resume; the -1 id is passed as is.
        Injector.inject(DataHolder.class).setProject(new LocalProject(-1, project));
        ActivityController<GitActivity> controller = Robolectric.buildActivity(GitActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String row(View row, int id) {
        // Reads a TextView's text by id; used both for list rows and for dialog text such as
        // tvDiff.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Null when no toast has shown since the last ShadowToast.reset, which the waitFor(() ->
        // toast() != null) calls rely on.
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- clone ----

    /** Opens the local list, clones through its menu item and dialog, returns the list's projects. */
    private String cloneFromList(String url, String user, String password) {
        // The controller is closed by try-with-resources after the names are read, so the list
        // activity never outlives this helper.
        try (ActivityController<LocalProjectListActivity> controller = Robolectric.buildActivity(LocalProjectListActivity.class).setup()) {
            cloneFromList(controller.get(), url, user, password);
            ListView projects = controller.get().findViewById(R.id.lvProjects);
            // Waits for rows only after a success toast; a failed clone adds no project and
            // waiting would just time out.
            if (toast().equals(context.getString(R.string.git_clone_success))) {
                waitFor(() -> projects.getAdapter().getCount() > 0);
            }
            // Each name is followed by a space, so a single project "demo" reads "demo " and an
            // empty list reads "".
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < projects.getAdapter().getCount(); i++) {
                names.append(((ProjectBase) projects.getAdapter().getItem(i)).getName()).append(' ');
            }
            return names.toString();
        }
    }

    private void cloneFromList(LocalProjectListActivity list, String url, String user, String password) {
        // The clone dialog is opened from the list's options menu and found by its fragment tag.
        shadowOf(list).clickMenuItem(R.id.menuItemGitClone);
        View view = dialog(list, "dialogGitClone").getView();
        type(view, R.id.etGitClone, url);
        type(view, R.id.etUsername, user);
        type(view, R.id.etPassword, password);
        // Reset right before the click so the wait below sees this clone's toast and not one left
        // from earlier.
        ShadowToast.reset();
        click(view, R.id.btnClone);
        // Success and failure both end in a toast, so this waits for whichever arrives and leaves
        // judging it to the caller.
        waitFor(() -> toast() != null);
    }

    @Test
    public void cloneFromTheListAddsTheProjectAndStoresTheCredentialsEncrypted() throws Exception {
        File remote = bareRemote("demo.git");
        // The project name "demo" comes from the URL's last segment demo.git, as the assertions on
        // the list and on Local/demo show.
        String projects = cloneFromList("file://" + remote.getAbsolutePath(), "anna", "s3cret");

        assertEquals(context.getString(R.string.git_clone_success), toast());
        assertEquals("demo ", projects);
        assertEquals("x = 1;\n", read(local("demo/main.m")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The username is kept readable under prefGitUsernameEnc, while the password value must
        // not contain the plain text yet still come back as "s3cret" through
        // GitUtility.getCredentials.
        assertEquals("anna", prefs.getString("prefGitUsernameEnc", null));
        String stored = prefs.getString("prefGitPasswordEnc", null);
        assertNotNull(stored);
        assertFalse(stored.contains("s3cret"));
        GitCredentials credentials = GitUtility.getCredentials(context);
        assertEquals("s3cret", credentials.getPassword());
        // Stored again, the same password must not give the same bytes.
        GitUtility.setCredentials(credentials, context);
        assertNotEquals(stored, prefs.getString("prefGitPasswordEnc", null));
    }

    @Test
    public void cloneFromAPathThatIsNoRepositorySaysCloneFailed() throws Exception {
        File empty = tmp.newFolder("nothing");
        cloneFromList(empty.getAbsolutePath(), "anna", "s3cret");

        assertEquals(context.getString(R.string.git_clone_error), toast());
        // A failed clone must leave no Local/nothing folder behind and must not store a password.
        assertFalse(local("nothing").exists());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(context).getString("prefGitPasswordEnc", null));
    }

    // ---- git screen ----


    @Test
    public void initStageCommitDiffUndo() throws Exception {
        // The project folder starts without a repository; btnInit creates one, and the existing
        // file then shows as the single Added change.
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
            // Both the empty list and the visible tvNoChanges are required, so a list caught
            // halfway through a refresh doesn't pass.
            waitFor(() -> changes.getChildCount() == 0 && git.findViewById(R.id.tvNoChanges).getVisibility() == View.VISIBLE);
            try (Git repo = Git.open(local("calc"))) {
                // The newest commit's author name proves the dialog's author field reached JGit.
                assertEquals("Anna", repo.log().call().iterator().next().getAuthorIdent().getName());
            }
            // A second commit dialog must show the author and email from the last commit
            // prefilled; it is cancelled without committing.
            click(screen, R.id.btnCommit);
            View again = dialog(git, "dialogGitCommit").getView();
            assertEquals("Anna", ((EditText) again.findViewById(R.id.etAuthor)).getText().toString());
            assertEquals("anna@example.org", ((EditText) again.findViewById(R.id.etEmail)).getText().toString());
            click(again, R.id.btnCancel);

            write(local("calc/main.m"), "a = 2;\n");
            // The edit is made behind the screen, and cycling pause and resume is what the test
            // relies on to have the change list rebuilt, now with main.m as Changed.
            controller.pause().resume();
            waitFor(() -> changes.getChildCount() == 1);
            assertEquals("Changed", row(changes.getChildAt(0), R.id.tvStatus));
            click(screen, R.id.btnDiff);
            String diff = row(dialog(git, "dialogGitDiff").getView(), R.id.tvDiff);
            // The diff dialog must hold the removed and the added line in unified-diff form; the
            // whole text is the failure message.
            assertTrue(diff, diff.contains("-a = 1;") && diff.contains("+a = 2;"));

            // Undo asks for confirmation, then must restore the committed content, so the list
            // empties and the file reads "a = 1;" again; trim() drops the line ending.
            click(changes.getChildAt(0), R.id.btnUndo);
            click(dialog(git, "dialogGitUndo").getView(), R.id.btnYes);
            waitFor(() -> changes.getChildCount() == 0);
            assertEquals("a = 1;", read(local("calc/main.m")).trim());
        }
    }

    @Test
    public void branchesAddCheckoutTrackPushMergeRemove() throws Exception {
        // The remote already holds dev, while the clone starts with only master, so the list shows
        // one row until dev is added locally.
        File remote = bareRemote("br.git", "dev");
        File work = cloned("br", remote);
        try (ActivityController<GitActivity> controller = gitScreen("br")) {
            GitActivity git = controller.get();
            View screen = git.getWindow().getDecorView();
            LinearLayout branches = git.findViewById(R.id.llLocalBranches);
            waitFor(() -> branches.getChildCount() == 1);

            click(screen, R.id.btnAddBranch);
            View add = dialog(git, "dialogGitAddBranch").getView();
            type(add, R.id.etNewBranch, "dev");
            click(add, R.id.btnAdd);
            waitFor(() -> branches.getChildCount() == 2);

            // Item 0 checks dev out, which the current-branch label must then show.
            more(rowNamed(branches, "dev"), 0);
            TextView current = git.findViewById(R.id.tvCurrentBranch);
            waitFor(() -> current.getText().toString().equals("dev"));

            // A commit is made on dev with JGit outside the screen, then the screen is paused and
            // resumed so the dev row offers btnTrack.
            write(new File(work, "dev.m"), "d = 1;\n");
            try (Git repo = Git.open(work)) {
                repo.add().addFilepattern("dev.m").call();
                repo.commit().setMessage("dev").setAuthor("Anna", "anna@example.org").call();
            }
            controller.pause().resume();
            waitFor(() -> rowNamed(branches, "dev") != null && rowNamed(branches, "dev").findViewById(R.id.btnTrack).getVisibility() == View.VISIBLE);
            click(rowNamed(branches, "dev"), R.id.btnTrack);
            click(dialog(git, "dialogGitTrackBranch").getView(), R.id.btnYes);
            // After confirming the track dialog, btnPush must appear and the remote's dev must
            // hold the local "dev" commit, checked in the bare repository's log.
            waitFor(() -> git.findViewById(R.id.btnPush).getVisibility() == View.VISIBLE);
            try (Git bare = Git.open(remote)) {
                assertEquals("dev", bare.log().add(bare.getRepository().resolve("dev")).call().iterator().next().getFullMessage());
            }

            // Back on master the work tree loses dev.m, since only dev's commit holds it; merging
            // dev with item 1 brings dev.m back and puts master one commit ahead of origin.
            more(rowNamed(branches, "master"), 0);
            waitFor(() -> current.getText().toString().equals("master"));
            assertFalse(new File(work, "dev.m").exists());
            more(rowNamed(branches, "dev"), 1);
            TextView ahead = git.findViewById(R.id.tvAhead);
            waitFor(() -> ahead.getText().toString().equals(git.getString(R.string.git_branch_ahead, 1)));
            assertTrue(new File(work, "dev.m").exists());

            // Diverging edits to dev.m, one on master and one on dev, both made outside the
            // screen; master is checked out again so it is the branch merged into, and the merge
            // must report a conflict.
            commit(work, "dev.m", "d = 2;\n", "master 2");
            try (Git repo = Git.open(work)) {
                repo.checkout().setName("dev").call();
            }
            commit(work, "dev.m", "d = 3;\n", "dev 3");
            try (Git repo = Git.open(work)) {
                repo.checkout().setName("master").call();
            }
            ShadowToast.reset();
            more(rowNamed(branches, "dev"), 1);
            waitFor(() -> toast() != null);
            assertEquals(git.getString(R.string.git_merge_conflict), toast());

            // Item 2 asks to remove dev; after confirming, only master must remain.
            more(rowNamed(branches, "dev"), 2);
            click(dialog(git, "dialogGitRemoveBranch").getView(), R.id.btnYes);
            waitFor(() -> branches.getChildCount() == 1);
            assertEquals("master", row(branches.getChildAt(0), R.id.tvName));
        }
    }

    @Test
    public void aMergeWaitsForAFetchStillRunning() throws Exception {
        File work = cloned("slow", bareRemote("slow.git"));
        // Port 0 picks a free port and the backlog of 1 is enough for the single fetch connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Git repo = Git.open(work)) {
            repo.checkout().setCreateBranch(true).setName("dev").call();
            commit(work, "dev.m", "d = 1;\n", "dev");
            repo.checkout().setName("master").call();
            StoredConfig config = repo.getRepository().getConfig();
            config.setString("remote", "origin", "url", "git://127.0.0.1:" + server.getLocalPort() + "/slow.git");
            config.save();
            try (ActivityController<GitActivity> controller = gitScreen("slow")) {
                GitActivity git = controller.get();
                LinearLayout branches = git.findViewById(R.id.llLocalBranches);
                waitFor(() -> branches.getChildCount() == 2);
                click(git.getWindow().getDecorView(), R.id.btnFetch);
                // accept returns once the fetch has connected, proving it is under way; the 30
                // second timeout bounds the wait.
                server.setSoTimeout(30000);
                Socket fetching = server.accept();
                ShadowToast.reset();
                // A merge asked for while the fetch runs must do nothing yet: no toast and dev.m
                // still absent from the work tree.
                more(rowNamed(branches, "dev"), 1);
                assertEquals(null, toast());
                assertFalse(new File(work, "dev.m").exists());

                // Closing the connection and the server ends the fetch, after which the held merge
                // must run and report success with dev.m present.
                fetching.close();
                server.close();
                waitFor(() -> toast() != null);
                assertEquals(git.getString(R.string.git_merge_success), toast());
                assertTrue(new File(work, "dev.m").exists());
            }
        }
    }

    /**
     * Counts branch rows under the first remote entry, or -1 when no remote is shown, so "no
     * remote" stays distinct from a remote with zero branches.
     */
    private static int remoteBranches(GitActivity git) {
        LinearLayout remotes = git.findViewById(R.id.llRemotes);
        return remotes.getChildCount() == 0 ? -1 : ((LinearLayout) remotes.getChildAt(0).findViewById(R.id.llBranch)).getChildCount();
    }

    @Test
    public void remotesAddFetchPruneRemove() throws Exception {
        // The project gets its own unrelated history and no remote, so tvNoRemotes shows at first;
        // adding the bare path lists its master and old.
        File remote = bareRemote("rem.git", "old");
        write(local("rem/main.m"), "y = 2;\n");
        try (Git repo = Git.init().setDirectory(local("rem")).call()) {
            repo.add().addFilepattern("main.m").call();
            repo.commit().setMessage("mine").setAuthor("Anna", "anna@example.org").call();
        }
        try (ActivityController<GitActivity> controller = gitScreen("rem")) {
            GitActivity git = controller.get();
            View screen = git.getWindow().getDecorView();
            waitFor(() -> git.findViewById(R.id.tvNoRemotes).getVisibility() == View.VISIBLE);

            click(screen, R.id.btnAddRemote);
            View add = dialog(git, "dialogGitRemotes").getView();
            type(add, R.id.etRemoteUrl, remote.getAbsolutePath());
            click(add, R.id.btnAdd);
            waitFor(() -> remoteBranches(git) == 2);

            // Deleting old and creating fresh in the bare repository makes a plain fetch show 3
            // branches, since old's tracking ref stays; with cbPrune checked the next fetch drops
            // it, back to 2.
            try (Git bare = Git.open(remote)) {
                bare.branchDelete().setBranchNames("old").setForce(true).call();
                bare.branchCreate().setName("fresh").setStartPoint("master").call();
            }
            click(screen, R.id.btnFetch);
            waitFor(() -> remoteBranches(git) == 3);
            ((CheckBox) git.findViewById(R.id.cbPrune)).setChecked(true);
            click(screen, R.id.btnFetch);
            waitFor(() -> remoteBranches(git) == 2);

            // Removing the remote must clear both its configuration and every remote-tracking ref,
            // checked through JGit after the screen shows tvNoRemotes again.
            click(screen, R.id.btnRemove);
            click(dialog(git, "dialogGitRemoveRemote").getView(), R.id.btnYes);
            waitFor(() -> git.findViewById(R.id.tvNoRemotes).getVisibility() == View.VISIBLE);
            try (Git repo = Git.open(local("rem"))) {
                assertTrue(repo.remoteList().call().isEmpty());
                assertTrue(repo.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().isEmpty());
            }
        }
    }

    @Test
    public void aRemoteWithTwoUrlsStaysOnAddUnchangedAndRemovingItKeepsOriginsBranches() throws Exception {
        // other is set up by hand with two URLs, two.git first, and fetched so other/extra exists
        // beside origin's refs; the screen then lists two remotes.
        File one = bareRemote("one.git");
        File two = bareRemote("two.git", "extra");
        File work = cloned("pair", one);
        try (Git repo = Git.open(work)) {
            StoredConfig config = repo.getRepository().getConfig();
            config.setStringList("remote", "other", "url", Arrays.asList(two.getAbsolutePath(), one.getAbsolutePath()));
            config.setString("remote", "other", "fetch", "+refs/heads/*:refs/remotes/other/*");
            config.save();
            repo.fetch().setRemote("other").call();
        }
        try (ActivityController<GitActivity> controller = gitScreen("pair")) {
            GitActivity git = controller.get();
            View screen = git.getWindow().getDecorView();
            LinearLayout remotes = git.findViewById(R.id.llRemotes);
            waitFor(() -> remotes.getChildCount() == 2);

            // Pressing Add without typing a URL must leave the remote count at 2 and other's two
            // URLs untouched; the dialog is then cancelled.
            click(screen, R.id.btnAddRemote);
            View add = dialog(git, "dialogGitRemotes").getView();
            click(add, R.id.btnAdd);
            try (Git repo = Git.open(work)) {
                assertEquals(2, repo.remoteList().call().size());
                assertEquals(2, repo.getRepository().getConfig().getStringList("remote", "other", "url").length);
            }
            click(add, R.id.btnCancel);

            // The btnRemove found first in the view tree removes other here, as the checks show:
            // origin and origin/master remain while other/extra is gone.
            click(screen, R.id.btnRemove);
            click(dialog(git, "dialogGitRemoveRemote").getView(), R.id.btnYes);
            waitFor(() -> remotes.getChildCount() == 1);
            try (Git repo = Git.open(work)) {
                assertEquals("origin", repo.remoteList().call().get(0).getName());
                assertNotNull(repo.getRepository().exactRef("refs/remotes/origin/master"));
                assertEquals(null, repo.getRepository().exactRef("refs/remotes/other/extra"));
            }
        }
    }

    /**
     * Writes, stages and commits one file with a fixed author on whatever branch the folder has
     * checked out, opening its own Git handle each time.
     */
    private static void commit(File work, String file, String text, String message) throws Exception {
        write(new File(work, file), text);
        try (Git repo = Git.open(work)) {
            repo.add().addFilepattern(file).call();
            repo.commit().setMessage(message).setAuthor("Anna", "anna@example.org").call();
        }
    }

    private static String lines(String first, String last) {
        // Builds a ten-line file whose second and last lines vary, e.g. lines("1", "9") gives "%
        // team\n1\n2\n3\n4\n5\n6\n7\n8\n9\n"; the seven fixed lines between keep edits to the two
        // ends in separate conflict regions.
        return "% team\n" + first + "\n2\n3\n4\n5\n6\n7\n8\n" + last + "\n";
    }

    @Test
    public void pullPushAndAConflictResolvedInTheMergeDialog() throws Exception {
        // A second clone, colleague, pushes news.m and the ten-line main.m as two commits, so the
        // screen's pull must report a count of 2 and bring news.m in.
        File remote = bareRemote("team.git");
        File work = cloned("team", remote);
        File colleague = tmp.newFolder("colleague");
        Git.cloneRepository().setURI(remote.getAbsolutePath()).setDirectory(colleague).call().close();
        commit(colleague, "news.m", "n = 1;\n", "news");
        commit(colleague, "main.m", lines("1", "9"), "lines");
        try (Git repo = Git.open(colleague)) {
            repo.push().call();
        }
        try (ActivityController<GitActivity> controller = gitScreen("team")) {
            GitActivity git = controller.get();
            View screen = git.getWindow().getDecorView();
            // btnPull is waited for until it is visible before it is clicked.
            waitFor(() -> git.findViewById(R.id.btnPull).getVisibility() == View.VISIBLE);
            ShadowToast.reset();
            click(screen, R.id.btnPull);
            waitFor(() -> toast() != null);
            assertEquals(git.getString(R.string.git_msg_pull_count, 2), toast());
            assertTrue(new File(work, "news.m").exists());

            // A local commit on top of the pulled ones is pushed; the push toast is the string
            // formatted with no argument.
            commit(work, "main.m", lines("mine", "9"), "mine");
            ShadowToast.reset();
            click(screen, R.id.btnPush);
            waitFor(() -> toast() != null);
            assertEquals(git.getString(R.string.git_msg_push_count), toast());

            try (Git repo = Git.open(colleague)) {
                repo.pull().call();
            }
            commit(colleague, "main.m", lines("mine", "theirs 9"), "theirs");
            commit(colleague, "main.m", lines("theirs 1", "theirs 9"), "theirs");
            try (Git repo = Git.open(colleague)) {
                repo.push().call();
            }
            commit(work, "main.m", lines("yours 1", "yours 9"), "yours");
            click(screen, R.id.btnPull);
            LinearLayout changes = git.findViewById(R.id.llChanges);
            // The conflicted file must show as the single Conflicting row with btnMerge visible.
            waitFor(() -> changes.getChildCount() == 1 && changes.getChildAt(0).findViewById(R.id.btnMerge).getVisibility() == View.VISIBLE);
            assertEquals("Conflicting", row(changes.getChildAt(0), R.id.tvStatus));

            // In the merge dialog btnNextConflict steps to each conflict in turn, btnYours keeps
            // the local first line and btnTheirs takes the colleague's last line; accepting must
            // write lines("yours 1", "theirs 9"), compared with CRLF turned into LF, and the row
            // then reads Changed.
            click(changes.getChildAt(0), R.id.btnMerge);
            View merge = dialog(git, "dialogGitMerge").getView();
            click(merge, R.id.btnNextConflict);
            click(merge, R.id.btnYours);
            click(merge, R.id.btnNextConflict);
            click(merge, R.id.btnTheirs);
            click(merge, R.id.btnAccept);
            waitFor(() -> changes.getChildCount() == 1 && row(changes.getChildAt(0), R.id.tvStatus).equals("Changed"));
            assertEquals(lines("yours 1", "theirs 9"), read(new File(work, "main.m")).replace("\r\n", "\n"));
        }
    }

    @Test
    public void editorOpensGitWhoseSettingsItemOpensSettingsAndBackReloadsTheProject() throws Exception {
        write(local("ed/main.m"), "a = 1;\n");
        // The project is filled from disk through LocalProjectManager and passed to the editor as
        // its "project" extra.
        Initializer.initialize(context);
        LocalProject project = new LocalProject(-1, "ed");
        new LocalProjectManager(Filesystem.getInstance()).fillProject(project);
        Intent start = new Intent(context, LocalEditorActivity.class).putExtra("project", project);
        try (ActivityController<LocalEditorActivity> editor = Robolectric.buildActivity(LocalEditorActivity.class, start).setup()) {
            DrawerLayout drawer = editor.get().findViewById(R.id.drawer_layout);
            // The git button sits in the start drawer, which is opened and idled before the click.
            drawer.openDrawer(GravityCompat.START);
            shadowOf(Looper.getMainLooper()).idle();
            click(drawer, R.id.btnGit);
            // Robolectric records the started intent without launching it, so GitActivity is built
            // from that intent by hand, with the editor paused and stopped as if covered.
            Intent gitIntent = shadowOf(editor.get()).getNextStartedActivity();
            assertEquals(GitActivity.class.getName(), gitIntent.getComponent().getClassName());
            editor.pause().stop();
            try (ActivityController<GitActivity> controller = Robolectric.buildActivity(GitActivity.class, gitIntent).setup()) {
                GitActivity git = controller.get();
                // The settings item must start GitSettingsActivity with the project name "ed" as a
                // string extra, and building that screen must not finish it at once.
                shadowOf(git).clickMenuItem(R.id.menuItemGitSettings);
                Intent settings = shadowOf(git).getNextStartedActivity();
                assertEquals(GitSettingsActivity.class.getName(), settings.getComponent().getClassName());
                assertEquals("ed", settings.getStringExtra("project"));
                try (ActivityController<GitSettingsActivity> screen = Robolectric.buildActivity(GitSettingsActivity.class, settings).setup()) {
                    assertFalse(screen.get().isFinishing());
                }

                // The file changes while the git screen is in front; Up must set result code 1550,
                // and the result is handed to the editor by hand because Robolectric doesn't
                // deliver it.
                write(local("ed/main.m"), "a = 2;\n");
                shadowOf(git).clickMenuItem(android.R.id.home);
                assertEquals(1550, shadowOf(git).getResultCode());
                shadowOf(editor.get()).receiveResult(gitIntent, 1550, shadowOf(git).getResultIntent());
            }
            // Restarting and resuming the editor must show the changed content in etTextArea.
            editor.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a = 2;\n", ((EditText) editor.get().findViewById(R.id.etTextArea)).getText().toString());
        }
    }
}
