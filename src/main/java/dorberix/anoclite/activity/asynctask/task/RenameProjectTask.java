/*
 * Runs a project rename on a background thread behind a modal progress dialog, then passes the
 * StatusResult to the action's handler on the UI thread. The single publishProgress call makes
 * onProgressUpdate build the dialog on the UI thread, and onPostExecute closes it before the
 * handler runs.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.RenameProjectRemoteAction;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

@SuppressWarnings("deprecation")
public class RenameProjectTask extends AsyncTask<Void, Void, StatusResult> {// <Param, Progress, Result>
	private static final ILogger logger = LogManager.getLogger();

	/**
	 * Supplies the rename call, the context and message for the dialog, and the handler that
	 * receives the result.
	 */
	private RenameProjectRemoteAction action;
	private ProgressDialog dialog = null;

	public RenameProjectTask(RenameProjectRemoteAction action) {
		this.action = action;
	}

	@Override
	protected StatusResult doInBackground(Void... arg0) {
		// Progress carries no value; this call only makes onProgressUpdate show the dialog on the
		// UI thread before the rename starts.
		publishProgress();

		return action.renameProject();
	}

	@Override
	protected void onPostExecute(StatusResult result) {
		// dismiss progressdialog
		if (this.dialog != null) {
			try {
				this.dialog.dismiss();
				this.dialog = null;
			} catch (Exception e) {
				logger.error(e, "Could not close dialog");
			}
		}

		action.getHandler().handleRenameRemoteProject(result);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (dialog != null)
			dialog.dismiss();

		dialog = new ProgressDialog(action.getContext());
		dialog.setMessage(action.getMessage());
		// Not cancelable, so the back button cannot close it while the rename runs.
		dialog.setCancelable(false);
		dialog.show();

	}
}
