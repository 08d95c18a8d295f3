/*
 * Runs a RegisterActionBase on a background thread and passes its StatusResult to the action's
 * handler on the UI thread. A non-cancelable progress dialog tied to the register context's
 * activity is opened through publishProgress. It is closed before handleRegister is called.
 */
package dorberix.verblibrary.activity.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verblibrary.backend.model.StatusResult;

public class RegisterTask extends AsyncTask<Void, Void, StatusResult> {
	private final String TAG = "RegisterTask";
	
	private ProgressDialog dialog = null;
	private RegisterActionBase action = null;
	
	public RegisterTask(RegisterActionBase action) {
		this.action = action;
	}

	@Override
	protected StatusResult doInBackground(Void... params) {
		publishProgress();
		
		// This may cover both registration and the login that follows, so the dialog stays up for
		// both calls.
		return action.register();
	}

    @Override
	protected void onPostExecute(StatusResult result) {
        // An exception from dismiss is logged and does not stop the handler call below.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "Could not close dialog", e);
            }
        }

        action.getHandler().handleRegister(result);

	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
        // A dialog left from an earlier update is dismissed so that only one is shown.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext().getActivity());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();

	}

}
