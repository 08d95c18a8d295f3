/*
 * Saves the local project through a SaveRemoteAction off the UI thread. Progress is published
 * before save() runs, so a non-cancelable dialog is shown first. onPostExecute closes the dialog
 * and then reports the StatusResult to the action's handler.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.SaveRemoteAction;
import dorberix.verblibrary.backend.model.StatusResult;

/**
 * Asynchronous task for saving local project to server
 * 
 *
 */
public class SaveTask extends AsyncTask<Void, Void, StatusResult>
{
	private final String			TAG		= "SaveTask";
	private ProgressDialog			dialog	= null;
	private SaveRemoteAction		action	= null;

	public SaveTask(SaveRemoteAction action)
	{
		this.action = action;
	}
	
	@Override
	protected StatusResult doInBackground(Void... params)
	{
		publishProgress();
		return action.save();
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

		// Runs after the dialog is handled, whether or not the dismiss succeeded, so the handler
		// always gets the result.
		action.getHandler().handleSaveRemote(result);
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
