/*
 * Runs the getProjectList of a GetProjectListActionBase subclass in the background behind a
 * progress dialog that cannot be cancelled, and hands the list to handleGetProjectList. The
 * handler may receive null from the remote action on failure, or an empty list from the local scan
 * when the root folder is unreadable. publishProgress at the start of doInBackground triggers
 * onProgressUpdate on the UI thread, where the dialog is built.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.List;

import dorberix.verblibrary.activity.asynctask.GetProjectListActionBase;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class GetProjectListTask extends AsyncTask<Void, Void, List<ProjectBase>>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private GetProjectListActionBase action;

    public GetProjectListTask(GetProjectListActionBase action)
    {
        this.action = action;
    }

    @Override
    protected List<ProjectBase> doInBackground(Void... unused)
    {
        publishProgress();
        return action.getProjectList();
    }

    @Override
    protected void onPostExecute(List<ProjectBase> projectList)
    {
        if (dialog != null)
        {
            try
            {
                // Errors while closing the dialog are only logged, so the handler is still
                // reached.
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                LOGGER.error(ex, "Could not close dialog");
            }
        }

        action.getHandler().handleGetProjectList(projectList);
    }

    @Override
    protected void onProgressUpdate(Void... arg0)
    {
        if (dialog != null)
        {
            // The old dialog is closed first so that repeated progress calls leave one dialog.
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }
}
