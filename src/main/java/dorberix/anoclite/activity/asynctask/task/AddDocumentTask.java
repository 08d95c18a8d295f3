/*
 * Runs a remote add-document action off the UI thread while a non-cancelable progress dialog is
 * shown. doInBackground publishes progress once so that onProgressUpdate, on the UI thread, opens
 * the dialog with the action's message. It then calls addDocument and blocks until it returns.
 * onPostExecute dismisses the dialog and passes the result to the action's handler.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.AddDocumentRemoteAction;
import dorberix.anoclite.backend.model.OctavusCreateMFileResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for adding a remote document.
 *
 */
public class AddDocumentTask extends AsyncTask<Void, Void, OctavusCreateMFileResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private AddDocumentRemoteAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public AddDocumentTask(AddDocumentRemoteAction action) {
        this.action = action;
    }


    @Override
    protected OctavusCreateMFileResult doInBackground(Void... params) {
        // Progress is published before the blocking call so the dialog is up while it runs;
        // Android delivers it to onProgressUpdate on the UI thread.
        publishProgress();
        return action.addDocument();
    }


    @Override
    protected void onPostExecute(OctavusCreateMFileResult addDocumentRemoteContainer) {
        // terminate dialog
        if (dialog != null) {
            try {
                // A failing dismiss is only logged, so the handler below is still called with the
                // result.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        // The result is passed on exactly as addDocument returned it.
        action.getHandler().handleAddDocumentRemote(addDocumentRemoteContainer);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // Any earlier dialog is closed first so at most one stays on screen.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
