/*
 * Runs the login action in the background behind a progress dialog that cannot be cancelled, then
 * passes the LoginResult to handleLogin. publishProgress at the start of doInBackground leads
 * AsyncTask to call onProgressUpdate on the UI thread, which shows the dialog. onPostExecute
 * closes it before calling the handler.
 */
package dorberix.verblibrary.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.verblibrary.activity.asynctask.LoginActionBase;
import dorberix.verblibrary.backend.model.LoginResult;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class LoginTask extends AsyncTask<Void, Void, LoginResult>
{
    private static final ILogger LOGGER = LogManager.getLogger();

    private ProgressDialog dialog = null;
    private LoginActionBase action;

    public LoginTask(LoginActionBase action)
    {
        this.action = action;
    }

    @Override
    protected LoginResult doInBackground(Void... unused)
    {
        publishProgress();
        return action.login();
    }

    @Override
    protected void onPostExecute(LoginResult loginResult)
    {
        if (dialog != null)
        {
            try
            {
                // A failure to dismiss is logged so the login result still reaches the handler.
                dialog.dismiss();
                dialog = null;
            }
            catch (Exception ex)
            {
                LOGGER.error(ex, "Could not close dialog");
            }
        }

        action.getHandler().handleLogin(loginResult);
    }

    @Override
    protected void onProgressUpdate(Void... arg0)
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }

        // Unlike the other tasks, the dialog is built on the Activity returned by the action's
        // context object, not on the object itself.
        dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }
}
