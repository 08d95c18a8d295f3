/*
 * Runs a generate-and-show action in the background behind a non-cancelable progress dialog. One
 * publishProgress call opens the dialog on the UI thread with the action's message.
 * action.generateAndShow then runs in the background. onPostExecute dismisses the dialog and
 * passes the response to handleGenerateAndShow, the same handler method the stateless variant
 * uses.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.GenerateAndShowAction;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GenerateAndShowTask extends AsyncTask<Void, Void, ExecuteCommandResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private GenerateAndShowAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public GenerateAndShowTask(GenerateAndShowAction action) {
        this.action = action;
    }


    @Override
    protected ExecuteCommandResult doInBackground(Void... params) {
        // Published before the blocking call so the dialog covers the whole generation.
        publishProgress();
        return action.generateAndShow();
    }


    @Override
    protected void onPostExecute(ExecuteCommandResult response) {
        // terminate dialog
        if (dialog != null) {
            try {
                // A failing dismiss is logged only, so the response still reaches the handler.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        action.getHandler().handleGenerateAndShow(response);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // An older dialog is closed before it is replaced.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
