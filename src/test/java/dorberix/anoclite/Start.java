/*
 * Boots the app under Robolectric from a plain main method and prints what the launcher screen
 * shows. main fixes Robolectric's system properties before JUnitCore runs the single start test,
 * then turns the test result into the process exit code. start resolves the launcher activity from
 * the package's launch intent, builds it through its lifecycle, prints its title, visible menu
 * items, every shown text and any showing dialog, and in native graphics mode draws the screen,
 * with a dimmed, centred dialog on top, into a PNG. find and print walk the view tree recursively.
 */
package dorberix.anoclite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would: the manifest's application class, then the
 * activity the PackageManager resolves for MAIN/LAUNCHER. Prints what the first screen shows and,
 * where Robolectric's native graphics run on this platform, writes target/launcher.png.
 * Run: bash tools/start.sh (not a test: surefire's default includes do not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * A relative path, so the file lands under the working directory the program runs from.
     */
    static final String PNG = "target/launcher.png";

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads these properties as it
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // An explicit -Drobolectric.graphicsMode wins; otherwise the mode follows whether the
        // native runtime library is on the classpath.
        if (System.getProperty("robolectric.graphicsMode") == null) {
            // Any OS other than macOS is treated as Linux.
            String os = System.getProperty("os.name").toLowerCase().startsWith("mac") ? "mac" : "linux";
            String arch = System.getProperty("os.arch").matches("aarch64|arm64") ? "aarch64" : "x86_64";
            // Looks for, e.g., native/mac/aarch64/librobolectric-nativeruntime.dylib on an arm64
            // Mac, or native/linux/x86_64/librobolectric-nativeruntime.so on an x86_64 Linux
            // machine.
            boolean nativeLib = Start.class.getClassLoader().getResource("native/" + os + "/" + arch + "/librobolectric-nativeruntime."
                    + ("mac".equals(os) ? "dylib" : "so")) != null;
            System.setProperty("robolectric.graphicsMode", nativeLib ? "NATIVE" : "LEGACY");
        }
        // Each failure's stack trace is printed, and the exit code is 0 only when the test passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before the launcher activity is built, as in SettingsTest's setup.
        AppHost.bindServices();
        // The launch intent names the activity for MAIN/LAUNCHER; the query also counts how many
        // activities match it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher (MAIN/LAUNCHER): " + launch.getComponent().flattenToShortString()
                + " (" + found.size() + " found)");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible; idling then runs the
        // work those steps posted.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            System.out.println("Action bar: " + (bar == null ? "(none)" : bar.getTitle()));
        } else {
            System.out.println("Title: " + activity.getTitle());
        }
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        // A Toolbar found in the window holds the menu; without one, the menu comes from the
        // activity's options menu.
        Menu menu = toolbar == null ? shadowOf(activity).getOptionsMenu() : toolbar.getMenu();
        if (menu != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                // Only visible items with a non-empty title are listed, joined with ", ".
                if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().length() > 0) {
                    items.append(items.length() == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
                }
            }
            System.out.println("Menu: " + items);
        }
        System.out.println("Screen:");
        View decor = activity.getWindow().getDecorView();
        print(decor, "  ");

        Dialog shown = null;
        if (activity instanceof AppCompatActivity) {
            // Each showing dialog fragment is printed; if several are showing, the last one found
            // is the one drawn.
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    shown = ((DialogFragment) fragment).getDialog();
                    System.out.println("Dialog " + fragment.getTag() + " (" + fragment.getClass().getSimpleName() + "):");
                    print(shown.getWindow().getDecorView(), "  ");
                }
            }
        }
        if (shown == null) {
            System.out.println("Dialog: (none)");
        }

        // Legacy graphics cannot render views to pixels, so the run ends after the text report.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("PNG: none (graphics mode LEGACY: asked for, or no native graphics library for "
                    + System.getProperty("os.name") + "/" + System.getProperty("os.arch") + ")");
            return;
        }
        // The bitmap matches the decor view's laid-out size, so a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (shown != null) {
            View dialog = shown.getWindow().getDecorView();
            // Alpha 153 of 255 dims the screen to about 60% black behind the dialog.
            canvas.drawColor(Color.argb(153, 0, 0, 0));
            // Centres the dialog; e.g. a 1080x1920 screen with a 900x600 dialog shifts by (90,
            // 660).
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File png = new File(PNG);
        // Creates the target directory when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")"
                + (shown == null ? "" : ", dialog " + shown.getWindow().getDecorView().getWidth() + "x" + shown.getWindow().getDecorView().getHeight()));
    }

    /**
     * Depth-first search that returns the view itself when it matches, else the first match among
     * its descendants in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the shown views, with their ids. */
    private static void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Adds the resource entry name of the view's id, or nothing for a view without one.
            String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + id + ": "
                    + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed with the same indent, so the output is a flat list rather
                // than a tree.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
