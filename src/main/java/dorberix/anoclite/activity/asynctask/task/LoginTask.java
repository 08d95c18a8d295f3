/*
 * Logs in at the backend on a background thread while a non-cancelable progress dialog is shown.
 * doInBackground publishes progress once, then calls action.login. onPostExecute dismisses the
 * dialog and hands the login result to handleLogin. The dialog is built on the activity obtained
 * from the action's context, not on the context object itself.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.LoginActionBase;
import dorberix.anoclite.backend.model.LoginResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for logging in at backend.
 *
 */
public class LoginTask extends AsyncTask<Void, Void, LoginResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private LoginActionBase action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public LoginTask(LoginActionBase action) {
        this.action = action;
    }


    @Override
    protected LoginResult doInBackground(Void... params) {
        // Published before login so the dialog is visible while the request blocks.
        publishProgress();
        return action.login();
    }


    @Override
    protected void onPostExecute(LoginResult loginResult) {
        // terminate dialog
        if (dialog != null) {
            try {
                // Errors from dismiss are logged and ignored so handleLogin is still called.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        action.getHandler().handleLogin(loginResult);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // Any previous dialog is dismissed first so only one remains.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
