package dorberix.anoclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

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
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment terms = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog_termsofuse");
            assertNotNull(terms);
            terms.getDialog().findViewById(R.id.btnAccept).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("prefIsAcceptTermsOfUse", false));
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_termsofuse"));
        }
    }

    @Test
    public void localOpensTheLocalProjectList() {
        try (ActivityController<AnocLiteActivity> controller = Robolectric.buildActivity(AnocLiteActivity.class).setup()) {
            AnocLiteActivity activity = controller.get();
            ((Button) activity.findViewById(R.id.btnLocal)).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LocalProjectListActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
