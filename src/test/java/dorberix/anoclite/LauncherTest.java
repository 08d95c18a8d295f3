/*
 * Checks the launcher activity's first-run terms dialog and the screens its Local button and menu
 * items start, using Robolectric to build each activity and read the intent it would have started
 * instead of launching it. The terms test spans two launches and relies on the default shared
 * preferences carrying prefIsAcceptTermsOfUse from the first to the second. The help test also
 * resolves the intent through the package manager and compares the help text's ending with the
 * version name from the package info.
 */
package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dorberix.anoclite.activity.AnocLiteActivity;
import dorberix.anoclite.activity.AnocLiteHelpActivity;
import dorberix.anoclite.activity.AnocLitePreferenceActivity;
import dorberix.anoclite.activity.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        AppHost.bindServices();
    }

    @Test
    public void firstStartShowsTermsAndAcceptingKeepsThemAway() {
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            // Idled so the terms dialog fragment added during setup is in the fragment manager
            // before it is looked up by tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment terms = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog_termsofuse");
            assertNotNull(terms);
            // Accept is clicked on the dialog's own view; idling runs whatever the click posted
            // before the controller closes.
            terms.getDialog().findViewById(R.id.btnAccept).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked after the first activity is closed, so the flag must have been saved to shared
        // preferences rather than kept in the activity.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("prefIsAcceptTermsOfUse", false));
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            // A second launch with the flag set must not add the terms fragment.
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_termsofuse"));
        }
    }

    @Test
    public void localOpensTheLocalProjectList() {
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            AnocLiteActivity activity = controller.get();
            ((Button) activity.findViewById(R.id.btnLocal)).performClick();
            // The click only records the intent it started, which is checked by component class
            // name.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LocalProjectListActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void helpShowsTheHelpScreenWithTheManifestsVersion() throws Exception {
        Intent help;
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            // The assert requires clickMenuItem to report the help item as handled before the
            // started intent is read.
            assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menuItemHelp));
            help = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(AnocLiteHelpActivity.class.getName(), help.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // Resolving through the package manager checks the help activity is declared for that
        // intent.
        assertNotNull(app.getPackageManager().resolveActivity(help, 0));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // A non-empty versionName keeps the endsWith check below from passing on an empty version.
        assertFalse(version.isEmpty());
        try (ActivityController<AnocLiteHelpActivity> controller = Robolectric.buildActivity(AnocLiteHelpActivity.class, help).setup()) {
            String text = ((TextView) controller.get().findViewById(R.id.tvHelp)).getText().toString();
            // The help text must end with lblHelpVersionTemplate filled with that version; the
            // whole text is the failure message.
            assertTrue(text, text.endsWith(app.getString(R.string.lblHelpVersionTemplate, version)));
        }
    }

    @Test
    public void optionsOpensThePreferenceScreen() {
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.menuItemOptions));
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(AnocLitePreferenceActivity.class.getName(), next.getComponent().getClassName());
            // The preference activity must also resolve through the package manager, not just be
            // named in the intent.
            assertNotNull(controller.get().getPackageManager().resolveActivity(next, 0));
        }
    }
}
