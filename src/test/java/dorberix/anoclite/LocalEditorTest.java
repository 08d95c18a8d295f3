package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dorberix.anoclite.activity.EditorPreferencesActivity;
import dorberix.anoclite.activity.LogActivityBase;
import dorberix.anoclite.activity.OutputActivity;
import dorberix.anoclite.activity.asynctask.action.local.LocalProjectManager;
import dorberix.anoclite.activity.local.LocalEditorActivity;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.domain.local.LocalProject;
import dorberix.anoclite.editor.DorberixEditor;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.keyboard.MathKeyboardView;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Initializer;

@RunWith(RobolectricTestRunner.class)
public class LocalEditorTest {

    /**
     * Robolectric rebuilds the application for every test, so this is fetched on each call rather
     * than kept.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the project folder under <appDir>/Local; files are given as name, text pairs. */
    static File project(String name, String... files) throws IOException {
        File dir = new File(app().getExternalFilesDir(null), "Local/" + name);
        for (int i = 0; i < files.length; i += 2) {
            File f = new File(dir, files[i]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), files[i + 1]);
        }
        return dir;
    }

    /** Starts the editor as LocalProjectListActivity does: filled project in "project", limit 2. */
    static ActivityController<LocalEditorActivity> open(String name) {
        Initializer.initialize(app());
        LocalProject project = new LocalProject(-1, name);
        new LocalProjectManager(Filesystem.getInstance()).fillProject(project);
        // With a limit of 2, a project holding main.m reaches the limit after one added document;
        // the add-document test relies on this.
        SystemInformation.getInstance().setDocumentLimit(2);
        Intent intent = new Intent(app(), LocalEditorActivity.class).putExtra("project", project);
        return start(intent);
    }

    static ActivityController<LocalEditorActivity> start(Intent intent) {
        // setup() runs create, start, resume and the first layout; idling afterwards runs whatever
        // those steps posted to the main looper.
        ActivityController<LocalEditorActivity> c = Robolectric.buildActivity(LocalEditorActivity.class, intent).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DorberixEditor editor(Activity a) {
        return a.findViewById(R.id.etTextArea);
    }

    static String title(FragmentActivity a) {
        return String.valueOf(((LocalEditorActivity) a).getSupportActionBar().getTitle());
    }

    /**
     * With ctrl the event is a key-up carrying META_CTRL_ON; without it, a plain key-down with no
     * meta state.
     */
    static void key(Activity a, int keyCode, boolean ctrl) {
        int meta = ctrl ? KeyEvent.META_CTRL_ON : 0;
        editor(a).dispatchKeyEvent(new KeyEvent(0, 0, ctrl ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        idle();
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    /** Opens the outline drawer through the home button, as the user does. */
    static LinearLayout openDrawer(Activity a) {
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        return a.findViewById(R.id.outline);
    }

    /**
     * Child 0 of each row holds the shown name and child 1 the remove control. Returns null when
     * no row matches, which the tests use to prove a row is gone.
     */
    static View outlineEntry(LinearLayout outline, String name) {
        for (int i = 0; i < outline.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) outline.getChildAt(i);
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    ActivityController<LocalEditorActivity> controller;

    @Before
    public void setUp() {
        AppHost.bindServices();
    }

    @After
    public void tearDown() {
        // The controller is torn down here so the editor ends even when an assertion fails midway.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensDocumentsSwitchesFromOutlineAndHandlesHotkeys() throws IOException {
        project("p", "b.m", "b = 1\n", "c.m", "c = 2\n", "a.csv", "1,2\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();
        assertEquals("b.m", title(a));
        assertEquals("b = 1\n", editor(a).getText().toString());

        key(a, KeyEvent.KEYCODE_PERIOD, true);
        assertEquals("c.m", title(a));

        LinearLayout outline = openDrawer(a);
        assertNotNull(outlineEntry(outline, "a.csv"));
        click(outlineEntry(outline, "b.m"));
        assertEquals("b.m", title(a));

        editor(a).setSelection(0);
        key(a, KeyEvent.KEYCODE_TAB, false);
        assertTrue(editor(a).getText().toString().startsWith("    "));

        key(a, KeyEvent.KEYCODE_D, true);
        assertNotNull(dialog(a, "dialog_remove_document"));
    }

    @Test
    public void highlightsOctaveAndShowsLineNumbersAsThePreferencesSay() throws IOException {
        project("p", "main.m", "for i = 1:3\n  plot(i) % draw\nend\n");
        controller = open("p");
        DorberixEditor e = editor(controller.get());
        // Everything below is read after the editor has drawn a full frame, as it would on screen.
        e.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
        ForegroundColorSpan[] spans = e.getText().getSpans(0, e.length(), ForegroundColorSpan.class);
        assertEquals(4, spans.length); // for, plot, the comment, end
        int commentStart = e.getText().toString().indexOf('%');
        boolean grayComment = false;
        for (ForegroundColorSpan s : spans) {
            grayComment |= e.getText().getSpanStart(s) == commentStart && s.getForegroundColor() == 0xff888888;
        }
        assertTrue(grayComment);
        // Gutter width with numbers on, compared after the preferences switch them off.
        int withNumbers = e.getPaddingLeft();

        // commit() returns once written, so the resume that follows reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("prefEnableLineNumbers", false).putBoolean("prefEnableSyntaxHighlighting", false).commit();
        // The editor picks up changed preferences on resume; a pause and resume stands for coming
        // back from the settings screen.
        controller.pause().resume();
        idle();
        e.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)));
        assertTrue(e.getPaddingLeft() < withNumbers);
        assertEquals(0, e.getText().getSpans(0, e.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void savesFromMenuAndCtrlSAndAutosaves() throws Exception {
        File dir = project("p", "main.m", "x = 1\n", "data.csv", "1,2\n"), main = new File(dir, "main.m");
        controller = open("p");
        LocalEditorActivity a = controller.get();

        editor(a).setText("x = 2\n");
        shadowOf(a).clickMenuItem(R.id.menuItemSave);
        assertEquals("x = 2\n", read(main));

        editor(a).setText("x = 3\n");
        key(a, KeyEvent.KEYCODE_S, true);
        assertEquals("x = 3\n", read(main));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefAutosaveInterval", "200").commit();
        controller.pause().resume();
        editor(a).setText("x = 4\n");
        // Waits at most 100 × 50 ms = 5 s, idling each round so a save posted to the main looper
        // can run.
        for (int i = 0; i < 100 && !read(main).equals("x = 4\n"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("x = 4\n", read(main));
        // Only the open document is written; other project files keep their content.
        assertEquals("1,2\n", read(new File(dir, "data.csv")));

        // a pause stops the autosave its resume started, so none is left running beside the next
        long threads = autosaveThreads();
        controller.pause().resume().pause().resume();
        // Gives stopped threads up to 40 × 50 ms = 2 s to end before the counts are compared.
        for (int i = 0; i < 40 && autosaveThreads() != threads; i++) {
            Thread.sleep(50);
        }
        assertEquals(threads, autosaveThreads());
    }

    /**
     * Counts every live thread named in the default Executors pattern "pool-N-thread-M", not only
     * autosave ones. The check relies on the count returning to its earlier value.
     */
    static long autosaveThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("pool-")).count();
    }

    @Test
    public void savingADocumentInAFolderSendsItToTheLinkedCloud() throws Exception {
        Initializer.initialize(app());
        CloudSyncTest.resetSyncers();
        // an earlier test's sync timer run looks for its screen once a second; it must find nothing
        // linked, or it syncs beside this test's run and the two record every file twice
        Thread.sleep(1500);
        CloudSyncTest.linkDropbox(RuntimeEnvironment.getApplication(), "stub-token");
        // A folder name unique to this run, so a file left by an earlier run cannot satisfy the
        // wait below.
        String folder = "e" + Long.toString(System.nanoTime(), 36);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefDropboxLocation", folder).commit();
        // The path mirrors the chosen location, then the project, then its subfolder.
        File cloud = new File(System.getProperty("anoclite.cloud.folder"), "dropbox/" + folder + "/p/sub/a.m");
        project("p", "sub/a.m", "a = 1\n");
        controller = open("p");
        // the sync timer of the service the editor binds uploads the project first
        ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(app());
        // Waits until the first upload has landed and no sync is running, so the explicit sync
        // below does not overlap it.
        LocalRunTest.await(() -> cloud.exists() && !syncer.isSyncing());

        editor(controller.get()).setText("a = 2\n");
        shadowOf(controller.get()).clickMenuItem(R.id.menuItemSave);
        // Pushes the saved change now instead of waiting for the timer.
        syncer.synchronize();
        String uploaded = read(cloud);
        // The credential is removed before asserting, so a failure still leaves no linked cloud
        // for later tests.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("credential").commit();
        assertEquals("a = 2\n", uploaded);
    }

    @Test
    public void addsDocumentsUpToTheFreeLimitAndRemovesWithConfirmation() throws IOException {
        File dir = project("p", "main.m", "x = 1\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();

        key(a, KeyEvent.KEYCODE_N, true);
        DialogFragment add = dialog(a, "dialog_add_document");
        ((EditText) add.getDialog().findViewById(R.id.etAddDocument)).setText("second");
        click(add.getDialog().findViewById(R.id.btnAdd));
        assertEquals(app().getString(R.string.templateNewDocument), read(new File(dir, "second.m")));

        // main.m and second.m now fill the limit of 2, so the maximum dialog appears in place of
        // the add dialog.
        click(openDrawer(a).getRootView().findViewById(R.id.btnNewTexFile));
        assertNull(dialog(a, "dialog_add_document"));
        assertNotNull(dialog(a, "DialogMaximumReached"));
        dialog(a, "DialogMaximumReached").dismiss();

        View row = outlineEntry(openDrawer(a), "second.m");
        // Child 1 of the row asks for removal; the file must survive until the confirmation is
        // accepted.
        click(((ViewGroup) row).getChildAt(1));
        assertTrue(new File(dir, "second.m").exists());
        click(dialog(a, "dialog_remove_document").getDialog().findViewById(R.id.btnYes));
        assertFalse(new File(dir, "second.m").exists());
        assertNull(outlineEntry(openDrawer(a), "second.m"));
    }

    /** Another app's document provider: reports any display name and serves the given content. */
    public static class PickedProvider extends ContentProvider {
        static String name;
        static byte[] content;

        static Uri serve(String path, String displayName, String text) {
            name = displayName;
            content = text.getBytes(StandardCharsets.UTF_8);
            // Registers the provider under the authority "picked", which the URI below uses.
            Robolectric.setupContentProvider(PickedProvider.class, "picked");
            Uri uri = Uri.parse("content://picked/" + path);
            // as a provider's pipe does, the content comes in more than one read
            int half = content.length / 2;
            // A registered stream can be read only once, so each call to serve registers a fresh
            // one. For "1,2,3\n" (6 bytes) the halves are 3 and 3.
            shadowOf(app().getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                    new ByteArrayInputStream(content, 0, half), new ByteArrayInputStream(content, half, content.length - half)));
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // A null projection gets the two columns a picker reads.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The size column gets the byte length; every other column gets the display name.
                row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) content.length : name;
            }
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    static void pick(LocalEditorActivity a, String subfolder, String name, String content) {
        Uri picked = PickedProvider.serve("document/7", name, content);
        click(openDrawer(a).getRootView().findViewById(R.id.btnExistingFile));
        DialogFragment folder = dialog(a, "DialogManageFileFolder");
        ((EditText) folder.getDialog().findViewById(R.id.etSubfolder)).setText(subfolder);
        click(folder.getDialog().findViewById(R.id.btnChooseFile));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Returns the picked URI as if the system picker had finished with it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    @Test
    public void importsAPickedFileAndOpensNonMFilesInAnotherApp() throws IOException {
        File dir = project("p", "main.m", "x = 1\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();

        pick(a, "data", "table.csv", "1,2,3\n");
        assertEquals("1,2,3\n", read(new File(dir, "data/table.csv")));
        // The chosen folder is remembered with a trailing slash.
        assertEquals("data/", PreferenceManager.getDefaultSharedPreferences(app()).getString("prefManageFilesFolder", null));

        click(outlineEntry(openDrawer(a), "data/table.csv"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Non-.m files go to another app through the FileProvider URI with a read grant, not as a
        // file path.
        assertEquals(FileProvider.getUriForFile(app(), "dorberix.anoclite.provider", new File(dir, "data/table.csv")), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void importRefusesANameLeadingOutOfTheProject() throws IOException {
        File dir = project("p", "main.m", "x = 1\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();

        pick(a, "", "../../escaped.m", "disp(1)\n");
        // Neither one nor two levels above the project may receive the file.
        assertFalse(new File(dir.getParentFile(), "escaped.m").exists());
        assertFalse(new File(dir.getParentFile().getParentFile(), "escaped.m").exists());
        // With an empty subfolder the rejected path in the message starts with "/".
        assertEquals(app().getString(R.string.couldNotReadFile, "/../../escaped.m"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensFilesOtherAppsHandOver() throws IOException {
        File dir = project("p", "main.m", "x = 1\n", "f.m", "y = 2\n", "data.csv", "1,2\n");
        Initializer.initialize(app());
        // as a file manager sends it: the app's folder has dots in its path
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "f.m")),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("m"));
        // The manifest's filter must route the mime type of ".m" to the editor.
        assertEquals(LocalEditorActivity.class.getName(),
                app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = start(view.setClass(app(), LocalEditorActivity.class));
        assertEquals("f.m", title(controller.get()));
        assertNotNull(outlineEntry(openDrawer(controller.get()), "data.csv"));
        controller.pause().stop().destroy();

        controller = start(new Intent(Intent.ACTION_VIEW, PickedProvider.serve("document/9", "shared.m", "z = 3\n")));
        // Content handed over by URI is copied into the app's own folder before editing; the
        // warning names that copy's path.
        File copy = new File(app().getExternalFilesDir(null), "Content/Anoc_1/shared.m");
        assertEquals("z = 3\n", read(copy));
        assertEquals("z = 3\n", editor(controller.get()).getText().toString());
        TextView warning = dialog(controller.get(), "DialogContentMode").getDialog().findViewById(R.id.tvMessage);
        assertEquals(app().getString(R.string.warningContentModeTemplate, copy.getAbsolutePath()), warning.getText().toString());
        controller.pause().stop().destroy();

        // started with neither a project nor a file, the editor closes
        controller = start(new Intent(app(), LocalEditorActivity.class));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void invalidUtf8IsConvertedOnRequestAndUnsavedTextAsksBeforeClosing() throws IOException {
        File dir = project("p", "main.m", "");
        // 0xff is never valid in UTF-8, so opening this file triggers the conversion dialog.
        Files.write(new File(dir, "main.m").toPath(), new byte[]{'a', (byte) 0xff, 'b', '\n'});
        controller = open("p");
        LocalEditorActivity a = controller.get();

        DialogFragment invalid = dialog(a, "dialog_invalid_utf8");
        click(invalid.getDialog().findViewById(R.id.btnConvert));
        // The invalid byte becomes a space: 'a', 0xff, 'b', '\n' reads as "a b\n".
        assertEquals("a b\n", editor(a).getText().toString());

        editor(a).append("c\n");
        // Unsaved text must ask first; the activity keeps running until the user confirms.
        a.onBackPressed();
        DialogFragment close = dialog(a, "dialog_editor_close");
        assertFalse(a.isFinishing());
        click(close.getDialog().findViewById(R.id.btnYes));
        assertTrue(a.isFinishing());
    }

    @Test
    public void mathKeyboardAndCustomKeyBarInsertTheirCharacters() throws IOException {
        project("p", "main.m", "");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefCustomKeyboard", true).commit();
        controller = open("p");
        LocalEditorActivity a = controller.get();

        click(editor(a));
        MathKeyboardView keyboard = a.findViewById(R.id.keyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        keyboard.onText("sqrt");
        keyboard.onKey(-10, null);
        keyboard.onText("+");
        assertEquals("sqr+", editor(a).getText().toString());

        click(openDrawer(a).getRootView().findViewById(R.id.btnKeys));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbarCustomKeys).getVisibility());
        LinearLayout keys = a.findViewById(R.id.llCustomKeys);
        click(keys.getChildAt(0));
        assertEquals("sqr+(", editor(a).getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("prefIsToolbarCustomKeysShown", false));
    }

    @Test
    public void outputOpensOutputScreenOrSidePaneAndSharesTheResult() throws IOException {
        project("p", "main.m", "disp(1)\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();
        ExecuteCommandResult result = new ExecuteCommandResult();
        result.output = "ans = 1\n";

        a.handleGenerateAndShow(result);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OutputActivity.class.getName(), next.getComponent().getClassName());
        File local = new File(app().getExternalFilesDir(null), "Local");
        // result.txt holds the output followed by one more newline.
        assertEquals("ans = 1\n\n", read(new File(local, "result.txt")));
        try (ActivityController<OutputActivity> out = Robolectric.buildActivity(OutputActivity.class, next).setup()) {
            TextView text = (TextView) ((LinearLayout) out.get().findViewById(R.id.llOutput)).getChildAt(0);
            assertEquals("ans = 1\n", text.getText().toString());
        }

        click(openDrawer(a).getRootView().findViewById(R.id.btnSideBySide));
        assertEquals(View.VISIBLE, a.findViewById(R.id.vwRight).getVisibility());
        a.handleGenerateAndShow(result);
        // With the side pane open, output appears in place and no screen is started.
        assertNull(shadowOf(a).getNextStartedActivity());
        // A second result replaces the earlier one instead of adding beside it.
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.llOutput)).getChildCount());

        click(a.findViewById(R.id.btnShareResult));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(app().getCacheDir(), "result.zip").length() > 0);
    }

    @Test
    public void logScreenAndEditorPreferences() throws IOException {
        project("p", "main.m", "x = 1\n");
        controller = open("p");
        LocalEditorActivity a = controller.get();
        ExecuteCommandResult failed = new ExecuteCommandResult();
        failed.error = "error: boom";
        a.handleGenerateAndShow(failed);

        click(openDrawer(a).getRootView().findViewById(R.id.btnAlert));
        Intent log = shadowOf(a).getNextStartedActivity();
        assertEquals(LogActivityBase.class.getName(), log.getComponent().getClassName());
        try (ActivityController<LogActivityBase> l = Robolectric.buildActivity(LogActivityBase.class, log).setup()) {
            assertEquals("error: boom", ((TextView) l.get().findViewById(R.id.tvLog)).getText().toString());
        }

        shadowOf(a).clickMenuItem(R.id.menuItemPreferences);
        Intent prefs = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorPreferencesActivity.class.getName(), prefs.getComponent().getClassName());
        // The preference screen is told which place the editor belongs to.
        assertEquals("Local", prefs.getStringExtra("place"));
        try (ActivityController<EditorPreferencesActivity> p = Robolectric.buildActivity(EditorPreferencesActivity.class, prefs).setup()) {
            idle();
            EditorPreferencesActivity.EditorPreferenceFragment f = (EditorPreferencesActivity.EditorPreferenceFragment)
                    p.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertNotNull(f.findPreference("prefAutosaveInterval"));
            f.findPreference("prefKeepScreenOn").performClick();
            f.findPreference("prefFontSize").performClick();
            idle();
            DialogFragment size = dialog(p.get(), "dialog_font_size");
            ((android.app.AlertDialog) size.getDialog()).getListView().performItemClick(null, 2, 2);
            idle();
        }
        float large = dorberix.anoclite.utility.Constant.DIALOG_FONTSIZE_SIZES[2];
        assertEquals(large, PreferenceManager.getDefaultSharedPreferences(app()).getFloat("prefFontSize", 0), 0);
        controller.pause().resume();
        // The stored size is in sp; the editor's pixel size is size × scaledDensity, within half a
        // pixel.
        assertEquals(large * app().getResources().getDisplayMetrics().scaledDensity, editor(a).getTextSize(), 0.5f);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
