/*
 * Runs a GetDocumentListActionBase off the UI thread and passes the resulting project, which may
 * be null, to the action's handler. A modal progress dialog shows the action's message from the
 * start of the work until the result is delivered.
 */
package dorberix.verblibrary.activity.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import dorberix.verblibrary.domain.ProjectBase;

public class GetDocumentListTask extends AsyncTask<Void, Void, ProjectBase> {
	private final String TAG = "GetDocumentListTask";
	
	private ProgressDialog dialog = null;
	private GetDocumentListActionBase action = null;
	
	public GetDocumentListTask(GetDocumentListActionBase action) {
		this.action = action;
	}

	@Override
	protected ProjectBase doInBackground(Void... params) {
		// publishProgress makes AsyncTask call onProgressUpdate on the UI thread, so the dialog is
		// created there before the slow loading runs here.
		publishProgress();
		
		return action.getDocumentList();
	}

    @Override
	protected void onPostExecute(ProjectBase result) {
        // Dismissal can fail if the activity has gone away, so the error is logged and the handler
        // is still called.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "Could not close dialog", e);
            }
        }

        action.getHandler().handleGetDocumentList(result);

	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
        // Closes an earlier dialog first, so that at most one is showing; setCancelable(false)
        // keeps the user from closing it before the result arrives.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();

	}

}
