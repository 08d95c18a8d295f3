/*
 * Removes a remote project in the background while a non-cancelable progress dialog is shown. One
 * publishProgress call opens the dialog on the UI thread with the action's message.
 * action.removeProject then runs in the background. onPostExecute dismisses the dialog and passes
 * the resulting status to handleRemoveRemoteProject.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.RemoveProjectRemoteAction;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for removing a remote project.
 *
 */
public class RemoveProjectTask extends AsyncTask<Void, Void, StatusResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private RemoveProjectRemoteAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public RemoveProjectTask(RemoveProjectRemoteAction action) {
        this.action = action;
    }


    @Override
    protected StatusResult doInBackground(Void... params) {
        // Published before removeProject so the dialog is shown while the call blocks.
        publishProgress();
        return action.removeProject();
    }


    @Override
    protected void onPostExecute(StatusResult status) {
        // terminate dialog
        if (dialog != null) {
            try {
                // Dismissal errors are logged and swallowed so the handler below is always
                // reached.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        // The status is forwarded as removeProject returned it.
        action.getHandler().handleRemoveRemoteProject(status);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // An earlier dialog is closed before a new one replaces it.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
