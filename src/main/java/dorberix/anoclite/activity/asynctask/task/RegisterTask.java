/*
 * Registers at the backend off the UI thread behind a non-cancelable progress dialog. A single
 * publishProgress call opens the dialog on the UI thread, and action.register then runs in the
 * background. onPostExecute dismisses the dialog and passes the returned status to handleRegister.
 * As in the login task, the dialog takes its activity from the action's context.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.RegisterActionBase;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Asynchronous task for registering at backend.
 *
 */
public class RegisterTask extends AsyncTask<Void, Void, StatusResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private RegisterActionBase action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public RegisterTask(RegisterActionBase action) {
        this.action = action;
    }


    @Override
    protected StatusResult doInBackground(Void... params) {
        // Progress comes first so the dialog shows while register blocks.
        publishProgress();
        return action.register();
    }


    @Override
    protected void onPostExecute(StatusResult statusResult) {
        // terminate dialog
        if (dialog != null) {
            try {
                // A dismiss failure is only logged, so handleRegister still gets the status.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        action.getHandler().handleRegister(statusResult);
    }


    @Override
    protected void onProgressUpdate(Void... args) {
        // close old dialog
        if (dialog != null) {
            // The earlier dialog, if any, is closed before a new one is created.
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();
    }

}
