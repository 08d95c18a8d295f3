package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.GenerateAndShowStatelessAction;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;

/**
 * A task that performs the stateless generate and show operation. That is
 * synchronizing with the remote server and then running the octave commands.
 * 
 *
 */
public class GenerateAndShowStatelessTask extends AsyncTask<Void, Integer, ExecuteCommandResult>
{
	private final String						TAG			= "GenerateAndShowTask";
	private ProgressDialog						dialog		= null;
	private GenerateAndShowStatelessAction	action		= null;

	public GenerateAndShowStatelessTask(GenerateAndShowStatelessAction action)
	{
		this.action = action;
	}

	@Override
	protected ExecuteCommandResult doInBackground(Void... params)
	{
		// Status 1000 is treated as a successful upload, and any other upload status ends the task
		// without generating. When no upload is needed, only the generate step runs.
		if (action.isUploadRequired())
		{
			publishProgress(0);
			ExecuteCommandResult uploadResult = this.action.upload();
			// Upload failures are returned as they are, so the handler receives the upload status
			// instead of a generate result.
			if (uploadResult.status != 1000L)
			{
				return uploadResult;
			}
		}
		publishProgress(1);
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
	protected void onProgressUpdate(Integer... which)
	{
		// Progress value 0 means the upload step and 1 means the generate step. Any other value
		// shows a dialog with no message.
		int what = which[0];

		// This function is executed on UI thread.
		// dialog objects always belong to the UI thread.
		if (dialog != null)
		{
			// Each step replaces the previous dialog, so the message changes from upload to
			// generate without stacking dialogs.
			dialog.dismiss();
		}
		dialog = new ProgressDialog(action.getContext());

		if (what == 0)
		{
			dialog.setMessage(action.getUploadMessage());
		}
		else if (what == 1)
		{
			dialog.setMessage(action.getGenerateMessage());
		}
		dialog.setCancelable(false);
		dialog.show();
	}
}
