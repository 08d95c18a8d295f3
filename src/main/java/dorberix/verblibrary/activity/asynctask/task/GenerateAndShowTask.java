/*
 * Runs generateAndShow in the background behind a progress dialog that cannot be cancelled, then
 * passes the command result to the action's handler. Calling publishProgress at the start of
 * doInBackground makes AsyncTask build the dialog in onProgressUpdate on the UI thread.
 * onPostExecute closes the dialog on the UI thread before the handler runs.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.verblibrary.activity.asynctask.action.GenerateAndShowAction;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GenerateAndShowTask extends AsyncTask<Void, Void, ExecuteCommandResult>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private GenerateAndShowAction action;

    public GenerateAndShowTask(GenerateAndShowAction action)
    {
        this.action = action;
    }

    @Override
    protected ExecuteCommandResult doInBackground(Void... unused)
    {
        publishProgress();
        return action.generateAndShow();
    }

    @Override
    protected void onPostExecute(ExecuteCommandResult commandResult)
    {
        if (dialog != null)
        {
            try
            {
                // If dismissing throws, the error is logged and the handler is still called.
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                LOGGER.error(ex, "Could not close dialog");
            }
        }

        action.getHandler().handleGenerateAndShow(commandResult);
    }

    @Override
    protected void onProgressUpdate(Void... arg0)
    {
        if (dialog != null)
        {
            // An earlier dialog is closed before the new one is created, so dialogs never stack.
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }
}
