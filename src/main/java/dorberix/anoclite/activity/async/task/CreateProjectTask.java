/*
 * Creates a project through a CreateProjectRemoteAction off the UI thread, behind a dialog that
 * cannot be cancelled. Calling publishProgress before createProject() makes onProgressUpdate show
 * the dialog with the action's message. When the call returns, onPostExecute runs on the UI
 * thread, dismisses the dialog and hands the result to the action's handler.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.CreateProjectRemoteAction;
import dorberix.verblibrary.backend.model.OctavusCreateProjectResult;

/**
 * Asynchronous task for creating project for server
 * 
 *
 */
public class CreateProjectTask extends AsyncTask<Void, Void, OctavusCreateProjectResult>
{
	private final String			TAG	= "CreateProjectTask";
	private ProgressDialog			dialog	= null;
	private CreateProjectRemoteAction	action	= null;

	public CreateProjectTask(CreateProjectRemoteAction action)
	{
		this.action = action;
	}

	@Override
	protected OctavusCreateProjectResult doInBackground(Void... params)
	{
		publishProgress();
		return action.createProject();
	}

	@Override
	protected void onPostExecute(OctavusCreateProjectResult result)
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

		// No null check is made here, so the handler receives whatever createProject() returned.
		action.getHandler().handleCreateRemoteProject(result);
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
