/*
 * Renames a project by calling the action's renameProject() on a background thread, behind a modal
 * progress dialog. onProgressUpdate creates and shows the dialog. onPostExecute dismisses it and
 * delivers the StatusResult to handleRenameRemoteProject. The dialog reference is kept in a field
 * shared by both callbacks.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.RenameProjectRemoteAction;
import dorberix.verblibrary.backend.model.StatusResult;

/**
 * Asynchronous task for renaming project at server
 * 
 *
 */
public class RenameProjectTask extends AsyncTask<Void, Void, StatusResult>
{
	private final String				TAG		= "RenameProjectTask";
	private ProgressDialog				dialog	= null;
	private RenameProjectRemoteAction	action	= null;

	public RenameProjectTask(RenameProjectRemoteAction action)
	{
		this.action = action;
	}

	@Override
	protected StatusResult doInBackground(Void... params)
	{
		// publishProgress only posts the update to the UI thread, so the dialog may appear just
		// after renameProject() has begun.
		publishProgress();
		return action.renameProject();
	}

	@Override
	protected void onPostExecute(StatusResult result)
	{
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
				dialog = null;
			}
			catch (Exception err)
			{
				Log.e(TAG, "Could not close dialog", err);
			}
		}

		action.getHandler().handleRenameRemoteProject(result);
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		// This function is executed on UI thread.
		// dialog objects always belong to the UI thread.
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
