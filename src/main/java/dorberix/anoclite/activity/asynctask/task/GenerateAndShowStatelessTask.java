/*
 * Runs a generate-and-show action in the background, optionally preceded by an upload. Progress
 * value 0 marks the upload phase and 1 the generate phase; each update replaces the dialog with
 * one showing that phase's message. If an upload is required and its status is not
 * STATUS_OCTAVUS_OK, the upload result is returned at once and generation is skipped. Either way,
 * onPostExecute dismisses the dialog and hands the result to handleGenerateAndShow.
 */
package dorberix.anoclite.activity.asynctask.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import dorberix.anoclite.activity.asynctask.action.GenerateAndShowStatelessAction;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class GenerateAndShowStatelessTask extends AsyncTask<Void, Integer, ExecuteCommandResult> {
    // data
    private final static ILogger logger = LogManager.getLogger();

    private GenerateAndShowStatelessAction action = null;
    private ProgressDialog dialog = null;


    /**
     * Constructor.
     *
     * @param action action
     */
    public GenerateAndShowStatelessTask(GenerateAndShowStatelessAction action) {
        this.action = action;
    }


    @Override
    protected ExecuteCommandResult doInBackground(Void... params) {
        // is necessary to upload before show
        if (action.isUploadRequired()) {
            // Phase 0 shows the upload message while the upload runs.
            publishProgress(0);
            ExecuteCommandResult executeCommandResult = action.upload();

            // break if upload not possible (status 1000 means success)
            if (executeCommandResult.status != Constant.STATUS_OCTAVUS_OK) {
                // The failed upload result is returned as is, so the handler sees the upload
                // status rather than a generate result.
                return executeCommandResult;
            }
        }

        // Phase 1 is reached when no upload was needed or the upload succeeded.
        publishProgress(1);
        return action.generateAndShow();
    }


    @Override
    protected void onPostExecute(ExecuteCommandResult executeCommandResult) {
        // terminate dialog
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            }
        }

        action.getHandler().handleGenerateAndShow(executeCommandResult);
    }


    @Override
    protected void onProgressUpdate(Integer... args) {
        // Only the first value is read; each publishProgress call here passes one.
        int currentProgressType = args[0];

        // close old dialog
        if (dialog != null) {
            dialog.dismiss();
        }

        // create new dialog
        dialog = new ProgressDialog(action.getContext());

        // 0 selects the upload message and 1 the generate message; the switch has no default, so
        // any other value shows the dialog without a message.
        switch (currentProgressType) {
            case 0: // show upload
                dialog.setMessage(action.getUploadMessage());
                break;
            case 1: // show generate
                dialog.setMessage(action.getGenerateMessage());
                break;
        }

        dialog.setCancelable(false);
        dialog.show();
    }

}
