/*
 * Runs an add-document request from an AddDocumentRemoteAction on a background thread while a
 * modal progress dialog is shown. doInBackground first publishes progress, so onProgressUpdate
 * builds the dialog on the UI thread, and then calls action.addDocument(). onPostExecute closes
 * that dialog and passes the result, unchanged, to the action's handler. The dialog field is the
 * only state these callbacks share.
 */
package dorberix.anoclite.activity.async.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.anoclite.activity.async.action.AddDocumentRemoteAction;
import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;

/**
 * Asynchronous task for adding document at server
 * 
 *
 */
public class AddDocumentTask extends AsyncTask<Void, Void, OctavusCreateMFileResult>
{
	private final String							TAG						= "AddDocumentTask";
	private ProgressDialog							dialog					= null;
	private AddDocumentRemoteAction			action					= null;

	public AddDocumentTask(AddDocumentRemoteAction action)
	{
		this.action = action;
	}

	@Override
	protected OctavusCreateMFileResult doInBackground(Void... params)
	{
		publishProgress();
		return action.addDocument();
	}

	@Override
	protected void onPostExecute(OctavusCreateMFileResult result)
	{
		if (dialog != null)
		{
			// A failed dismiss is only logged, so the handler call below is still reached.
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

		action.getHandler().handleAddDocumentRemote(result);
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
