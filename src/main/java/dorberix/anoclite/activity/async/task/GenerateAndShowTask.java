/*
 * Runs the action's generateAndShow() call on a background thread while a progress dialog is up.
 * The progress published first is handled on the UI thread, where the dialog is created from the
 * action's context and message. onPostExecute then removes the dialog and passes the command
 * result to handleGenerateAndShow on the action's handler.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.GenerateAndShowAction;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;

/**
 * A task that performs the generate and show operation.
 * 
 *
 */
public class GenerateAndShowTask extends AsyncTask<Void, Void, ExecuteCommandResult>
{
	private final String				TAG		= "GenerateAndShowTask";
	private ProgressDialog				dialog	= null;
	private GenerateAndShowAction		action	= null;

	public GenerateAndShowTask(GenerateAndShowAction action)
	{
		this.action = action;
	}

	@Override
	protected ExecuteCommandResult doInBackground(Void... params)
	{
		publishProgress();
		return action.generateAndShow();
	}

	@Override
	protected void onPostExecute(ExecuteCommandResult result)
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

		action.getHandler().handleGenerateAndShow(result);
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
		// Non-cancelable, so the back key cannot close the dialog while the command runs; only
		// onPostExecute removes it.
		dialog.setMessage(action.getMessage());
		dialog.setCancelable(false);
		dialog.show();
	}
}
