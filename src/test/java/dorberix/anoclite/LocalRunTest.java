/*
 * Robolectric tests that run scripts in the local editor against the server whose address comes
 * from the system property anoclite.server.address, then check the run's outcome: printed output,
 * a saved plot, an error toast with its log, the dialog for resource files without the pro
 * preference, and an upload to a plain HTTP server. Each test builds the editor with run, which
 * stores the controller so tearDown can take the activity down. Helpers imported from
 * LocalEditorTest set up the project, open it, idle the looper and look up dialogs.
 */
package dorberix.anoclite;

import static dorberix.anoclite.LocalEditorTest.app;
import static dorberix.anoclite.LocalEditorTest.click;
import static dorberix.anoclite.LocalEditorTest.dialog;
import static dorberix.anoclite.LocalEditorTest.idle;
import static dorberix.anoclite.LocalEditorTest.key;
import static dorberix.anoclite.LocalEditorTest.open;
import static dorberix.anoclite.LocalEditorTest.openDrawer;
import static dorberix.anoclite.LocalEditorTest.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import dorberix.anoclite.activity.OutputActivity;
import dorberix.anoclite.activity.local.LocalEditorActivity;
import dorberix.anoclite.utility.Constant;

/**
 * Run in the local editor against the Octavus stand-in, whose address the system properties
 * anoclite.server.* give (tools/run-tests.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRunTest {

    ActivityController<LocalEditorActivity> controller;

    @Before
    public void setUp() {
        AppHost.bindServices();
        // Fails fast if the app's compiled server address differs from the one the test run was
        // given.
        assertEquals(System.getProperty("anoclite.server.address"), Constant.SERVER_ADDRESS);
    }

    @After
    public void tearDown() {
        // The activity is built in run, so each test must call run before this executes.
        controller.pause().stop().destroy();
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about 60 s plus idling, and idles the main looper
     * each round so posted callbacks and UI updates run; the final assertTrue turns a timeout into
     * a test failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Creates project p with main.m holding the script, opens it and starts a run either from the
     * menu or with the G key combination, so both entry points are covered.
     */
    LocalEditorActivity run(String script, boolean byMenu) throws Exception {
        project("p", "main.m", script);
        controller = open("p");
        LocalEditorActivity a = controller.get();
        if (byMenu) {
            shadowOf(a).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        } else {
            key(a, KeyEvent.KEYCODE_G, true);
        }
        // Waits for any one of the three outcomes a run can end in (a started activity, a toast or
        // the maximum-reached dialog), so a failing run ends the wait as soon as possible instead
        // of at the timeout.
        await(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0
                || dialog(a, "DialogMaximumReached") != null);
        return a;
    }

    @Test
    public void aScriptThatPrintsShowsItsOutput() throws Exception {
        LocalEditorActivity a = run("disp('hello from octave')\n", true);
        // getNextStartedActivity consumes the intent, so a later call in the same test sees the
        // next one or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OutputActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello from octave\n", next.getStringExtra("output"));
        // The run also writes its text output to Local/result.txt under the app's external files
        // folder.
        File result = new File(app().getExternalFilesDir(null), "Local/result.txt");
        assertTrue(Files.readString(result.toPath()).startsWith("hello from octave"));
    }

    @Test
    public void aScriptThatPlotsBringsThePlotAndShowsIt() throws Exception {
        LocalEditorActivity a = run("plot([1 3 2])\n", false);
        File plot = new File(app().getExternalFilesDir(null), "Local/plot_1.png");
        byte[] png = Files.readAllBytes(plot.toPath());
        // A PNG file starts with the byte 0x89 followed by the letters P, N, G, so byte 1 being
        // 'P' shows a real PNG was saved.
        assertEquals('P', png[1]);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The output shows the plot also when its last token line ends without a newline.
        String output = next.getStringExtra("output");
        // The second round drops the output's last character, so the plot must be shown both with
        // and without the trailing newline.
        for (String shownOutput : new String[]{output, output.substring(0, output.length() - 1)}) {
            // new Intent(next) keeps the started intent's other extras and only replaces output;
            // try-with-resources closes the controller, which destroys the activity.
            try (ActivityController<OutputActivity> out = Robolectric.buildActivity(OutputActivity.class, new Intent(next).putExtra("output", shownOutput)).setup()) {
                LinearLayout shown = out.get().findViewById(R.id.llOutput);
                boolean image = false;
                for (int i = 0; i < shown.getChildCount(); i++) {
                    // |= means a single ImageView anywhere among the output rows is enough.
                    image |= shown.getChildAt(i) instanceof ImageView;
                }
                assertTrue(image);
            }
        }
    }

    @Test
    public void anOctaveErrorIsShownAsAnError() throws Exception {
        // The first line succeeds and the second calls a function that does not exist, so the run
        // fails partway through.
        LocalEditorActivity a = run("x = 1;\nno_such_function_xyz(x)\n", true);
        assertEquals(app().getString(R.string.errorWhileGeneratingResult), ShadowToast.getTextOfLatestToast());
        // A failed run shows only the toast and must not open the output screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The alert button sits in the drawer, so the drawer is opened first; clicking it starts
        // an activity whose log extra carries the server's error text.
        click(openDrawer(a).getRootView().findViewById(R.id.btnAlert));
        String log = shadowOf(a).getNextStartedActivity().getStringExtra("log");
        assertTrue(log, log.contains("no_such_function_xyz"));
    }

    @Test
    public void uploadingResourceFilesNeedsPro() throws Exception {
        // The extra file data.txt makes the project need an upload, which without the pro
        // preference stops at the maximum-reached dialog before any output screen opens.
        project("p", "data.txt", "forty-two");
        LocalEditorActivity a = run("disp(fileread('data.txt'))\n", true);
        TextView message = dialog(a, "DialogMaximumReached").getDialog().findViewById(R.id.tvMessage);
        assertEquals(app().getString(R.string.errorTooManyUploadsLocal, "data.txt"), message.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // commit writes the preference synchronously, so the next run already sees the pro flag.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefIsAnocPro", true).commit();
        dialog(a, "DialogMaximumReached").dismiss();
        shadowOf(a).clickMenuItem(R.id.menuItemGenerateAndShowPDF);
        // With pro set the dialog is no longer an expected outcome, so only an activity or a toast
        // ends this wait.
        await(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        assertEquals("forty-two\n", shadowOf(a).getNextStartedActivity().getStringExtra("output"));
    }

    /**
     * A plain HTTP/1.1 server reads Content-Length bytes, answers one line of JSON and keeps the
     * connection open unless the request asks to close it (this one drops it after 30 s idle).
     */
    @Test
    public void uploadingToAPlainHttpServerSendsTheWholeFileAndReadsItsReply() throws Exception {
        // A one-element array lets the handler, which runs on the server's own thread, record when
        // it replied.
        long[] replied = new long[1];
        // Port 0 makes the system pick a free loopback port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/action/octavusUploadLocal", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body counts as whole only if it names the file with its non-ASCII name, holds
            // the content and ends with the closing multipart delimiter "--" followed by CRLF,
            // which is only present when every byte arrived.
            boolean whole = body.contains("filename=\"größe.txt\"") && body.contains("forty-two") && body.endsWith("--\r\n");
            // The status is 1000 for a whole body and 3 otherwise.
            byte[] reply = ("{\"status\": " + (whole ? 1000 : 3) + "}").getBytes(StandardCharsets.UTF_8);
            // Passing the exact length sends a fixed-length response, so the client can read the
            // reply without waiting for the connection to close.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            replied[0] = System.currentTimeMillis();
        });
        server.start();
        int port = Constant.SERVER_PORT;
        // Uploads go to this local server while runs still use the configured address; the
        // original port is restored in finally so later tests are unaffected.
        Constant.SERVER_PORT = server.getAddress().getPort();
        try {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefIsAnocPro", true).commit();
            project("p", "größe.txt", "forty-two");
            LocalEditorActivity a = run("disp('ok')\n", true);
            assertEquals("ok\n", shadowOf(a).getNextStartedActivity().getStringExtra("output"));
            // The run must end within 15 s of the reply, well under the 30 s idle drop, so reading
            // the reply cannot have waited for the server to close the connection.
            assertTrue(System.currentTimeMillis() - replied[0] < 15_000);
        } finally {
            Constant.SERVER_PORT = port;
            server.stop(0);
        }
    }
}
