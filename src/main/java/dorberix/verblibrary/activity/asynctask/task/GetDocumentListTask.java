/*
 * Runs the getDocumentList of a GetDocumentListActionBase subclass, such as the local folder scan
 * or the remote fetch, off the UI thread behind a progress dialog that cannot be cancelled.
 * publishProgress at the start of doInBackground leads to onProgressUpdate on the UI thread, which
 * shows the dialog. onPostExecute closes the dialog and gives the handler the filled project, or
 * null when the action failed.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.verblibrary.activity.asynctask.GetDocumentListActionBase;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GetDocumentListTask extends AsyncTask<Void, Void, ProjectBase>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private GetDocumentListActionBase action;

    public GetDocumentListTask(GetDocumentListActionBase action)
    {
        this.action = action;
    }

    @Override
    protected ProjectBase doInBackground(Void... unused)
    {
        publishProgress();
        return action.getDocumentList();
    }

    @Override
    protected void onPostExecute(ProjectBase project)
    {
        if (dialog != null)
        {
            try
            {
                // A failed dismiss is logged so the handler below still runs.
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                LOGGER.error(ex, "Could not close dialog");
            }
        }

        action.getHandler().handleGetDocumentList(project);
    }

    @Override
    protected void onProgressUpdate(Void... arg0)
    {
        if (dialog != null)
        {
            // Any dialog already open is closed before the new one is shown.
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }
}
