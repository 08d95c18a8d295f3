/*
 * Runs a LoginActionBase on a background thread and passes its StatusResult to the action's
 * handler on the UI thread. The progress dialog is attached to the activity of the action's login
 * context. It is shown through publishProgress before login runs and dismissed before handleLogin
 * is called.
 */
package dorberix.verblibrary.activity.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verblibrary.backend.model.StatusResult;

public class LoginTask extends AsyncTask<Void, Void, StatusResult> {
	private final String TAG = "LoginTask";
	
	private ProgressDialog dialog = null;
	private LoginActionBase action = null;
	
	public LoginTask(LoginActionBase action) {
		this.action = action;
	}

	@Override
	protected StatusResult doInBackground(Void... params) {
		publishProgress();
		
		return action.login();
	}

    @Override
	protected void onPostExecute(StatusResult result) {
        // A failed dismiss is logged and the handler still receives the login result.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "Could not close dialog", e);
            }
        }

        action.getHandler().handleLogin(result);

	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
        if (dialog != null) {
            dialog.dismiss();
        }

        // The dialog needs the activity itself, so getActivity is used on the action's context.
        dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();

	}

}
