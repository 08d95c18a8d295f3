/*
 * Runs addDocument off the UI thread while a progress dialog that cannot be cancelled shows the
 * action's message, then passes the result to the action's handler. doInBackground first calls
 * publishProgress, which makes AsyncTask run onProgressUpdate on the UI thread to build the
 * dialog. onPostExecute, also on the UI thread, closes the dialog before the handler runs.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.verblibrary.activity.asynctask.action.AddDocumentRemoteAction;
import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class AddDocumentTask extends AsyncTask<Void, Void, OctavusCreateMFileResult>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private AddDocumentRemoteAction action;

    public AddDocumentTask(AddDocumentRemoteAction action)
    {
        this.action = action;
    }

    @Override
    protected OctavusCreateMFileResult doInBackground(Void... unused)
    {
        publishProgress();
        return action.addDocument();
    }

    @Override
    protected void onPostExecute(OctavusCreateMFileResult octavusCreateMFileResult)
    {
        if (dialog != null)
        {
            try
            {
                // A failure to dismiss is only logged, so the handler still receives the result.
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                LOGGER.error(ex, "Could not close dialog");
            }
        }

        action.getHandler().handleAddDocumentRemote(octavusCreateMFileResult);
    }

    @Override
    protected void onProgressUpdate(Void... arg0)
    {
        // Any earlier dialog is closed before a new one is made, so repeated progress calls never
        // stack dialogs.
        if (dialog != null)
        {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }
}
