/*
 * Removes a remote document on a background thread while a non-cancelable progress dialog is
 * shown. doInBackground publishes progress once so onProgressUpdate opens the dialog on the UI
 * thread, then it calls action.removeDocument. onPostExecute dismisses the dialog and delivers the
 * returned container to handleRemoveDocumentRemote. The dialog is the only state shared between
 * these callbacks.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.RemoveDocumentRemoteAction;
import dorberix.anoclite.backend.model.RemoveDocumentRemoteContainer;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for removing a remote document.
 *
 */
public class RemoveDocumentTask extends AsyncTask<Void, Void, RemoveDocumentRemoteContainer> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private RemoveDocumentRemoteAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public RemoveDocumentTask(RemoveDocumentRemoteAction action) {
        this.action = action;
    }


    @Override
    protected RemoveDocumentRemoteContainer doInBackground(Void... params) {
        // Published before the blocking removal so the dialog appears for its whole duration.
        publishProgress();
        return action.removeDocument();
    }


    @Override
    protected void onPostExecute(RemoveDocumentRemoteContainer removeDocumentRemoteContainer) {
        // terminate dialog
        if (dialog != null) {
            try {
                // The reference is cleared only when dismiss succeeds; a failure is logged and the
                // handler is still called.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        // The container is forwarded exactly as removeDocument returned it.
        action.getHandler().handleRemoveDocumentRemote(removeDocumentRemoteContainer);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // Dismisses a previous dialog so only one is on screen.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
