package dorberix.anoclite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dorberix.anoclite.service.SynchronizerService;

/**
 * Does what Android does for the app and Robolectric leaves to the test: it creates the bound
 * SynchronizerService that the screens bind to (unbinding the previous test's one, as Android
 * would when its screens stop), and the "AndroidKeyStore" security provider (SoftAndroidKeyStore)
 * that the app's Encryption asks for. Each test gets a new Application, as a new process would:
 * LocalBroadcastManager's singleton, kept by the sandbox between tests, is dropped so that
 * broadcasts reach this test's receivers with this test's context, and FileProvider's cache of
 * roots, which would point at an earlier test's folders, is emptied.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Services of earlier tests: Robolectric never unbinds them, so their sync timers would run on. */
    private static final List<SynchronizerService> services = new ArrayList<>();

    public static void bindServices() {
        // Installed first, so that Encryption finds the "AndroidKeyStore" provider when anything
        // reads or writes keys.
        SoftAndroidKeyStore.install();
        try {
            // Private library fields are read by name; if a library renames one, every test fails
            // here with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SynchronizerService.class);
        // Unbinding the earlier tests' services stops their sync timers, which would otherwise
        // keep running against new folders.
        for (SynchronizerService old : services) {
            old.onUnbind(intent);
        }
        services.clear();
        // Registered under the service's intent, so bindService from any screen gets this
        // instance's binder.
        SynchronizerService service = Robolectric.setupService(SynchronizerService.class);
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SynchronizerService.class), service.onBind(intent));
    }
}
