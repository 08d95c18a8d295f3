/*
 * Runs an optional upload and then generate-and-show in the background, with a progress dialog
 * whose message follows the current phase. Phase 0 is published before the upload and phase 1
 * before generation. For each phase onProgressUpdate replaces the dialog, using the action's
 * upload or generate message. onPostExecute closes the dialog and hands the final result to
 * handleGenerateAndShow.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.verblibrary.activity.asynctask.action.GenerateAndShowStatelessAction;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GenerateAndShowStatelessTask extends AsyncTask<Void, Integer, ExecuteCommandResult>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private GenerateAndShowStatelessAction action;

    public GenerateAndShowStatelessTask(GenerateAndShowStatelessAction action)
    {
        this.action = action;
    }

    @Override
    protected ExecuteCommandResult doInBackground(Void... unused)
    {
        if (action.isUploadRequired())
        {
            publishProgress(0);
            ExecuteCommandResult uploadResult = action.upload();
            // Any status other than 1000 ends the task with the upload result, so generation is
            // skipped and the handler sees the upload's status.
            if (uploadResult.status != 1000L)
            {
                return uploadResult;
            }
        }

        publishProgress(1);
        return action.generateAndShow();
    }

    @Override
    protected void onPostExecute(ExecuteCommandResult commandResult)
    {
        if (dialog != null)
        {
            try
            {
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
    protected void onProgressUpdate(Integer... args)
    {
        int phase = args[0];

        if (dialog != null)
        {
            // Closing the previous dialog here means the upload dialog goes away when the generate
            // phase replaces it.
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());

        // doInBackground publishes only 0 and 1. Any other value would show a dialog with no
        // message.
        switch (phase)
        {
        case 0:
            dialog.setMessage(action.getUploadMessage());
            break;
        case 1:
            dialog.setMessage(action.getGenerateMessage());
            break;
        }

        dialog.setCancelable(false);
        dialog.show();
    }
}
