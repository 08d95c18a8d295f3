package dorberix.anoclite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dorberix.anoclite.service.SynchronizerService;

/**
 * Does what Android does for the app and Robolectric leaves to the test: it creates the bound
 * SynchronizerService that the screens bind to.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SynchronizerService.class);
        SynchronizerService service = Robolectric.setupService(SynchronizerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SynchronizerService.class), service.onBind(intent));
    }
}
