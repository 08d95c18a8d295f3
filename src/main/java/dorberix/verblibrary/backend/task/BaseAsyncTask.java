/*
 * Runs a subclass's doAsync on an AsyncTask background thread and hands the outcome to one
 * IAsyncCallback. Any exception thrown by doAsync is logged and wrapped in a Result, so the
 * callback receives either a result or an exception. It is delivered through onPostExecute, or
 * through onCancelled if the task was cancelled. A null Result returned by doAsync reaches no
 * callback.
 */
package dorberix.verblibrary.backend.task;

import android.os.AsyncTask;

import dorberix.verblibrary.backend.IAsyncCallback;
import dorberix.verblibrary.backend.Result;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public abstract class BaseAsyncTask<Params, Response> extends AsyncTask<Params, Integer, Result<Response>> {
    private static final ILogger logger = LogManager.getLogger();

    private IAsyncCallback<Response> callback = null;

    @Override
    protected Result<Response> doInBackground(final Params... params) {
        Result<Response> response;

        try {
            response = doAsync(params);
        } catch (final Exception e) {
            logger.error(e, "[doInBackground] Could no execute action.");
            response = new Result<>(e);
        }

        return response;
    }

    protected abstract Result<Response> doAsync(final Params[] params);

    @Override
    protected void onCancelled(final Result<Response> response) {
        if (response != null && callback != null) {
            callback.onResult(response.getResult(), response.getException());
        }
    }

    @Override
    protected void onPostExecute(final Result<Response> response) {
        if (response != null && callback != null) {
            callback.onResult(response.getResult(), response.getException());
        }
    }

    /**
     * The callback must be stored before execute so it is in place when the completion methods
     * run; calling execute directly leaves it null and nothing is reported.
     */
    public void start(final Params[] params, final IAsyncCallback<Response> callback) {
        this.callback = callback;
        execute(params);
    }
}
