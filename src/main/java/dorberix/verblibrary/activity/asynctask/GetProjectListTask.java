/*
 * Runs a GetProjectListActionBase on a background thread and passes the list to the action's
 * handler on the UI thread. The list is null when the action fails. A non-cancelable progress
 * dialog is opened through publishProgress when the work starts and is closed in onPostExecute
 * just before the handler is called.
 */
package dorberix.verblibrary.activity.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import dorberix.verblibrary.domain.ProjectBase;

public class GetProjectListTask extends AsyncTask<Void, Void, List<ProjectBase>> {
	private final String TAG = "AddQuestionTask";
	
	private ProgressDialog dialog = null;
	private GetProjectListActionBase action = null;
	
	public GetProjectListTask(GetProjectListActionBase action) {
		this.action = action;
	}

	@Override
	protected List<ProjectBase> doInBackground(Void... params) {
		publishProgress();
		
		// Works with both the local and the remote action, so the handler may receive an empty
		// list, a sorted list or null.
		return action.getProjectList();
	}

    @Override
	protected void onPostExecute(List<ProjectBase> result) {
        // A failed dismissal is only logged, so the handler call below always runs.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "Could not close dialog", e);
            }
        }

        action.getHandler().handleGetProjectList(result);

	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
        // Only one progress dialog is kept; a previous one is dismissed and replaced.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(action.getContext());
        dialog.setMessage(action.getMessage());
        dialog.setCancelable(false);
        dialog.show();

	}

}
