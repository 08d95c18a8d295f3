/*
 * Robolectric tests of core rules through the app's own classes: editor syntax coloring, project
 * name validation, zipping, copying and deleting folder trees, ordering of sync entries, handling
 * of bad server replies, and log file rollover. Each test builds its own temporary folders or
 * local HTTP server, and tests that change static settings restore them in a finally block.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.database.DropboxSync;
import dorberix.anoclite.editor.DorberixEditor;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.FileUtility;
import dorberix.anoclite.utility.PathComparator;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.Zipper;
import dorberix.anoclite.utility.logger.LogConfig;
import dorberix.anoclite.utility.logger.LogManager;

/** The rules the app's core rests on, through its own classes. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Opaque ARGB colors expected for keywords, plot functions and comments.
     */
    private static final int KEYWORD = 0xff0060ff, PLOT = 0xff00b0ff, COMMENT = 0xff888888;

    /** The editor colors what is in view when it draws: keywords, plot functions, % and # comments. */
    @Test
    public void editorHighlightsKeywordsPlotFunctionsAndComments() {
        Application app = RuntimeEnvironment.getApplication();
        ScrollView scroll = new ScrollView(app);
        // The editor is placed in a ScrollView so it has a scroll position and a visible region
        // when drawn.
        DorberixEditor editor = new DorberixEditor(app, null);
        scroll.addView(editor);
        // Offsets: the first line takes 12 characters, so plot starts at 14 after two spaces, the
        // % comment at 22, # end at 33 and endfor at 48; vendor contains end but must stay
        // uncolored, and the for inside the comment gets only the comment color.
        String text = "for k = 1:3\n  plot(k) % for each\n# end\nvendor = endfor\n";
        editor.setEditorText(text);
        // Measuring and laying out at 800 by 1600 pixels puts all four lines in view before
        // drawing.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 800, 1600);
        // Drawing is what triggers highlighting, so the spans exist only after this call.
        scroll.draw(new Canvas(Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888)));

        Editable e = editor.getText();
        Map<String, Integer> colors = new HashMap<>();
        for (ForegroundColorSpan span : e.getSpans(0, e.length(), ForegroundColorSpan.class)) {
            String part = e.subSequence(e.getSpanStart(span), e.getSpanEnd(span)).toString();
            // Keying on text plus start offset makes a second span over the same range fail the
            // test.
            assertNull("two colors on " + part, colors.put(part + "@" + e.getSpanStart(span), span.getForegroundColor()));
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("for@0", KEYWORD);
        expected.put("plot@14", PLOT);
        expected.put("% for each@22", COMMENT);
        expected.put("# end@33", COMMENT);
        expected.put("endfor@48", KEYWORD);
        // Map equality also fails on any extra colored word.
        assertEquals(expected, colors);
    }

    @Test
    public void projectNamesAreTwoTo47AllowedCharacters() {
        // Boundary cases: 2 and 47 characters pass, as do spaces, dot, hyphen and the punctuation
        // ,@~+!#_.
        for (String ok : new String[]{"ab", "My project-1.0", "a,b@c~d+e!f#g_h", "x".repeat(47)}) {
            assertTrue(ok, Validator.isValidProjectName(ok));
        }
        // Rejected: null, 1 and 48 characters, slash, backslash, colon, asterisk, and a name made
        // of a non-ASCII letter and a question mark.
        for (String bad : new String[]{null, "a", "x".repeat(48), "a/b", "a\\b", "a:b", "a*b", "ä?"}) {
            assertFalse(bad, Validator.isValidProjectName(bad));
        }
    }

    @Test
    public void zipHoldsTheFolderTreeWithItsContents() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File project = new File(dir, "p");
        new File(project, "sub").mkdirs();
        FileUtility.write(new File(project, "main.m"), "disp(1)\n".getBytes(StandardCharsets.UTF_8));
        // 3000 zero bytes give a size that must come back exactly.
        FileUtility.write(new File(project, "sub/data.txt"), new byte[3000]);
        File zip = new File(dir, "p.zip");

        assertTrue(new Zipper().createZipFile(project, zip));
        Map<String, Integer> sizes = new HashMap<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zf.entries())) {
                // A leading slash is dropped from entry names, so /main.m and main.m compare
                // equal.
                sizes.put(entry.getName().replaceFirst("^/", ""), zf.getInputStream(entry).readAllBytes().length);
            }
            assertEquals("disp(1)\n", new String(zf.getInputStream(zf.getEntry("main.m")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // "disp(1)\n" is 8 bytes; a folder entry would add a key of size 0 and make the maps
        // unequal, so the zip must hold only these two file entries.
        assertEquals(Map.of("main.m", 8, "sub/data.txt", 3000), sizes);
    }

    @Test
    public void copyFilesCopiesTheTreeAndDeleteRemovesIt() throws Exception {
        File dir = Files.createTempDirectory("copy").toFile();
        File source = new File(dir, "source");
        new File(source, "a/b").mkdirs();
        FileUtility.write(new File(source, "main.m"), "x = 1;".getBytes(StandardCharsets.UTF_8));
        FileUtility.write(new File(source, "a/b/f.m"), "y = 2;".getBytes(StandardCharsets.UTF_8));
        File target = new File(dir, "target");
        target.mkdirs();

        // Copies the contents of source into the existing target folder, not source itself, as the
        // paths checked below show.
        FileUtility.copyFiles(source, target);
        assertEquals("x = 1;", Files.readString(new File(target, "main.m").toPath()));
        assertEquals("y = 2;", Files.readString(new File(target, "a/b/f.m").toPath()));
        // tryDeleteDirectory must remove the whole tree, subfolders included, and report true.
        assertTrue(Filesystem.getInstance().tryDeleteDirectory(target));
        assertFalse(target.exists());
        // The source tree is left untouched.
        assertTrue(new File(source, "a/b/f.m").exists());
    }

    @Test
    public void syncEntriesSortFoldersFirstThenShorterPaths() {
        List<DropboxSync> entries = new ArrayList<>();
        for (String path : new String[]{"/p/sub/f.m", "/p/sub", "/p/a.m", "/p", "/q.m"}) {
            DropboxSync entry = new DropboxSync();
            entry.setPath(path);
            // Paths not ending in .m are flagged as directories.
            entry.setDirectory(!path.endsWith(".m"));
            entries.add(entry);
        }
        Collections.sort(entries, new PathComparator());
        List<String> paths = new ArrayList<>();
        entries.forEach(e -> paths.add(e.getPath()));
        // Directories come first, shorter before longer (/p, /p/sub); files follow by path length:
        // /q.m (4 characters) before /p/a.m (6) before /p/sub/f.m (10).
        assertEquals(Arrays.asList("/p", "/p/sub", "/q.m", "/p/a.m", "/p/sub/f.m"), paths);
    }

    /** A reply other than 200, and a 200 reply that is no JSON, both end in ConnectException. */
    @Test
    public void badRepliesOfTheServerBecomeConnectExceptions() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/action/queryUser", exchange -> {
            // Length -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/action/octavusGetProjects", exchange -> {
            // A 200 reply whose JSON breaks off right after the opening bracket of projects.
            byte[] body = "{\"status\": 1000, \"projects\": [".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The server address is a mutable static; it is pointed at the local server and restored
        // in finally so later tests see the original value.
        String address = Constant.SERVER_ADDRESS;
        Constant.SERVER_ADDRESS = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Application app = RuntimeEnvironment.getApplication();
            try {
                Remote.getInstance(app).queryUser();
                fail("500 accepted");
            } catch (ConnectException e) {
                // The expected text may sit in the exception or in its cause, so both are searched
                // for the formatted invalid response code message with 500.
                assertTrue(e + " / " + e.getCause(), (e + " / " + e.getCause()).contains(app.getString(R.string.invalidResponseCode, 500)));
            }
            try {
                Remote.getInstance(app).octavusGetProjects();
                fail("broken JSON accepted");
            } catch (ConnectException e) {
                // Broken JSON is reported with exactly this message.
                assertEquals("Could not generate JSON", e.getMessage());
            }
        } finally {
            Constant.SERVER_ADDRESS = address;
            server.stop(0);
        }
    }

    /** Past its size a log file rolls over to the next; only the newest maxFileCount files stay. */
    @Test
    public void logFilesRollOverAndTheOldestAreRemoved() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        // Enables logging into dir with names from the log_%s.txt pattern, rollover past a size of
        // 60, and at most 2 files kept.
        LogManager.setConfig(new LogConfig(true, dir, "log_%s.txt", 60, 2));
        try {
            for (int i = 0; i < 5; i++) {
                // Each message is long enough that the five writes roll over into files numbered
                // up to 4.
                LogManager.getLogger().info("message number " + i + " that is long enough to roll over");
            }
        } finally {
            // Logging is turned off again even when a write throws, so other tests do not log into
            // this folder.
            LogManager.setConfig(new LogConfig(false));
        }
        String[] names = dir.list();
        Arrays.sort(names);
        // Only the two newest files remain beside the lock file; log_0 to log_2 were removed.
        assertArrayEquals(new String[]{"log_3.txt", "log_4.txt", "log_lock.txt"}, names);
        assertTrue(Files.readString(new File(dir, "log_4.txt").toPath()).contains("message number 4 "));
        // The lock file holds 5 after the five messages.
        assertEquals("5", Files.readString(new File(dir, "log_lock.txt").toPath()));
    }
}
