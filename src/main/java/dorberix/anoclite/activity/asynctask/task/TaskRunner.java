/*
 * Process-wide runner that executes a Callable on one background thread and delivers its result to
 * a callback on the main thread. Tasks queue on the single worker and run in submission order, and
 * each task ends in exactly one callback.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Runs a callable on a background thread and hands its result to a callback on the main thread;
 * a callable that throws hands on null.
 */
public class TaskRunner {

    private static final ILogger logger = LogManager.getLogger();
    private static TaskRunner instance;

    /**
     * With a single worker, a long task delays every task queued after it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                logger.error(e, "[executeAsync] Task failed.");
            }
            final R finalResult = result;
            // Posting to the main looper lets the callback touch views.
            handler.post(() -> callback.onComplete(finalResult));
        });
    }
}
