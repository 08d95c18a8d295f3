/*
 * Creates a remote project on a background thread while a non-cancelable progress dialog blocks
 * the screen. A single publishProgress call makes onProgressUpdate open the dialog on the UI
 * thread with the action's message. The background work is then action.createProject. Its result
 * goes to handleCreateRemoteProject in onPostExecute, after the dialog has been dismissed.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.CreateProjectRemoteAction;
import dorberix.anoclite.backend.model.OctavusCreateProjectResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for creating a remote project.
 *
 */
public class CreateProjectTask extends AsyncTask<Void, Void, OctavusCreateProjectResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private CreateProjectRemoteAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public CreateProjectTask(CreateProjectRemoteAction action) {
        this.action = action;
    }


    @Override
    protected OctavusCreateProjectResult doInBackground(Void... params) {
        // Published first so the dialog is visible during createProject; the callback runs on the
        // UI thread.
        publishProgress();

        return action.createProject();
    }


    @Override
    protected void onPostExecute(OctavusCreateProjectResult result) {
        // terminate dialog
        if (dialog != null) {
            try {
                // Dismissal errors are logged and swallowed so the handler is still reached.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        // The result is forwarded as createProject returned it.
        action.getHandler().handleCreateRemoteProject(result);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // A dialog from an earlier update is dismissed before a new one replaces it.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
