/*
 * Sets up process-wide state at startup. It installs an uncaught-exception handler that logs
 * before passing on to the previous handler and keeps the application context for static access.
 * It turns on file logging if a preference asks for it, then initializes the injector and starts
 * billing. getAppContext returns null until onCreate has stored the context, so BillingService's
 * preference writes depend on that order.
 */
package dorberix.anoclite;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.preference.PreferenceManager;

import dorberix.anoc.billing.BillingService;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogConfig;
import dorberix.anoclite.utility.logger.LogManager;

public class AnocApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static final ILogger logger = LogManager.getLogger();

    /**
     * The field initializer captures the previous default handler when the object is built, before
     * onCreate replaces it, so the chain continues to it.
     */
    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // The catch lets a failure while logging still reach the delegation below.
            try {
                logger.error(exception, "[uncaughtException] Something bad happened.");
            } catch (Exception exc) {
                logger.error(exc, "[uncaughtException] Could not write file.");
            }
            defaultExceptionHandler.uncaughtException(thread, exception);
        }
    }

    public static Context getAppContext() {
        return AnocApplication.context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first so that failures in the setup steps after it are logged.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        // Stored before the injector and billing start, so getAppContext is non-null for them.
        context = getApplicationContext();

        // File logging is off unless this preference is true.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefIsFileLogEnabled", false);
        if (enabled) {
            LogManager.setConfig(new LogConfig(true,
                    AppFile.getAppDir(context), "log_%s.txt", 1000 * 1000, 3));
        }

        // The injector is initialized before the inject call below uses it.
        Injector.initialize(getApplicationContext());
        // Starting billing at launch lets the product details load before a purchase is attempted.
        Injector.inject(BillingService.class).init(getApplicationContext());

    }
}
