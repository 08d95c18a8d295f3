/*
 * Saves through SaveRemoteAction on a background thread while a non-cancelable progress dialog is
 * shown, then hands the StatusResult to the action's handler on the UI thread. The dialog is
 * created in onProgressUpdate, which the single publishProgress call triggers, and is closed in
 * onPostExecute before the handler runs.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.SaveRemoteAction;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

@SuppressWarnings("deprecation")
public class SaveTask extends AsyncTask<Void, Void, StatusResult> {// <Param, Progress, Result>
	private static final ILogger logger = LogManager.getLogger();

	private SaveRemoteAction action;
	private ProgressDialog dialog = null;

	public SaveTask(SaveRemoteAction saveRemoteAction) {
		action = saveRemoteAction;
	}

	@Override
	protected StatusResult doInBackground(Void... arg0) {
		publishProgress();

		return action.save();
	}

	@Override
	protected void onPostExecute(StatusResult result) {
		// dismiss progressdialog
		if (this.dialog != null) {
			try {
				this.dialog.dismiss();
				this.dialog = null;
			} catch (Exception e) {
				// A failed dismiss is only logged, so the handler below still receives the result.
				logger.error(e, "Could not close dialog");
			}
		}

		action.getHandler().handleSaveRemote(result);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// Any dialog this task already shows is closed first, so the task keeps at most one.
		if (dialog != null)
			dialog.dismiss();

		dialog = new ProgressDialog(action.getContext());
		dialog.setMessage(action.getMessage());
		dialog.setCancelable(false);
		dialog.show();
	}
}
