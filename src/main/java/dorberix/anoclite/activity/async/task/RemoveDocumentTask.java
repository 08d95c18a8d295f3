/*
 * Removes a document by calling the action's removeDocument() off the UI thread. The progress
 * published at the start shows a non-cancelable dialog. When the call finishes, onPostExecute
 * dismisses that dialog and forwards the StatusResult to handleRemoveDocumentRemote. Both
 * callbacks run on the UI thread, and the dialog field links them.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.RemoveDocumentRemoteAction;
import dorberix.verblibrary.backend.model.StatusResult;

/**
 * Asynchronous task for removing document from the project at the server
 * 
 *
 */
public class RemoveDocumentTask extends AsyncTask<Void, Void, StatusResult>
{
	private final String				TAG		= "RemoveDocumentTask";
	private ProgressDialog				dialog	= null;
	private RemoveDocumentRemoteAction	action	= null;

	public RemoveDocumentTask(RemoveDocumentRemoteAction action)
	{
		this.action = action;
	}

	@Override
	protected StatusResult doInBackground(Void... params)
	{
		publishProgress();
		return action.removeDocument();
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

		action.getHandler().handleRemoveDocumentRemote(result);
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		// This function is executed on UI thread.
		// dialog objects always belong to the UI thread.
		if (dialog != null)
		{
			// Dismissing any earlier dialog before creating a new one keeps at most one open, so
			// the field never loses track of a dialog that is still shown.
			dialog.dismiss();
		}
		dialog = new ProgressDialog(action.getContext());
		dialog.setMessage(action.getMessage());
		dialog.setCancelable(false);
		dialog.show();
	}
}
