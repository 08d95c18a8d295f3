/*
 * Uploads local script files and runs a stateless command on the server, then downloads the plots
 * named in its output into a project folder under the local root. The constructor builds the
 * UploadFileTask and adds up the sizes of all files, which isUploadRequired compares with zero.
 * upload and generateAndShow are separate calls, and nothing here enforces their order. Both turn
 * any exception into a result with status 1. Plots are fetched from the server working directory
 * reported in the result, which takes the place the stateful action fills with the login name.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import java.io.File;

import dorberix.anoclite.activity.async.IGenerateAndShowHandler;
import dorberix.anoclite.activity.async.task.UploadFileTask;
import dorberix.anoclite.activity.local.LocalEditorActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.ExecuteCommandDataV2;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.domain.UploadFileInformation;
import dorberix.verblibrary.filesystem.Filesystem;

/**
 * @class GenerateAndShowStatelessAction
 * 
 * Generate and show from local scripts on Octavus
 * 
 * 
 */
public class GenerateAndShowStatelessAction {

    private final String TAG = "GenerateStatelessAction";

    private Context context = null;

    private IGenerateAndShowHandler handler = null;

    private String uploadMessage = null;

    private String generateMessage = null;

    private ExecuteCommandDataV2 executeCommandData = null;

    private UploadFileTask uploadFileTask = null;

    /**
     * Total byte count of the files to upload, fixed when the action is constructed.
     */
    private int overallFileSize = 0;

    public GenerateAndShowStatelessAction(LocalEditorActivity context, String uploadMessage,
            String generateMessage, ExecuteCommandDataV2 executeCommandData,
            UploadFileInformation[] informations) {

        this.context = context;
        // The activity must implement IGenerateAndShowHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IGenerateAndShowHandler) context;

        this.uploadMessage = uploadMessage;
        this.generateMessage = generateMessage;

        this.executeCommandData = executeCommandData;

        uploadFileTask = new UploadFileTask(informations, context);

        // Adds up File.length of every entry, and a missing file counts as 0. For files of 120 and
        // 0 bytes the total is 120, so isUploadRequired returns true; if every file is empty or
        // absent it returns false.
        for (int i = 0, len = informations.length; i < len; i++) {

            overallFileSize += informations[i].file.length();
        }

    }

    public ExecuteCommandResult generateAndShow() {

        ExecuteCommandResult result = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Generate and show (stateless)");

            File localRootFolder = Filesystem.getInstance().getLocalRootFolder();

            if (localRootFolder == null) {

                Log.i(TAG, "Could not generate (stateless) since local folder is not set");

                result = new ExecuteCommandResult();
                result.status = 1;

                return result;
            }

            // The name is saved before the field is cleared because the local plot folder is named
            // after it. executeCommandData is changed in place.
            String projectName = executeCommandData.project;

            // The project name is not sent to the server
            executeCommandData.project = null;

            result = remote.executeCommandStateless(executeCommandData);

            if (result.status == 0L
                    || result.status == -500L) {

                PlotDownloadHelper plotDownloadHelper = new PlotDownloadHelper();

                // workingDirectory takes the user name slot, so plots are fetched from the server
                // output folder named by the working directory the server returned.
                plotDownloadHelper.downloadPlots(remote, localRootFolder, projectName,
                        result.workingDirectory, result.output);

            }

        } catch (Exception e) {

            // Because this catches Exception rather than ConnectException, runtime errors from the
            // command or the download also become status 1.
            Log.i(TAG, "Could not generate (stateless)", e);

            result = new ExecuteCommandResult();
            result.status = 1L;
        }

        return result;

    }

    /**
     * 
     * @return Returns true if there are items to upload.
     */
    public boolean isUploadRequired() {

        return overallFileSize > 0;
    }

    public ExecuteCommandResult upload() {

        ExecuteCommandResult result = null;

        try {

            Log.i(TAG, "Upload files (stateless) with bytes: " + overallFileSize);

            // The UploadFileTask result is returned unchanged; only an exception replaces it with
            // status 1.
            result = uploadFileTask.execute();

        } catch (Exception e) {

            Log.i(TAG, "Could not upload (stateless)", e);

            result = new ExecuteCommandResult();
            result.status = 1L;
        }

        return result;

    }

    public Context getContext() {
        return context;
    }

    public String getGenerateMessage() {
        return generateMessage;
    }

    public IGenerateAndShowHandler getHandler() {
        return handler;
    }

    public String getUploadMessage() {
        return uploadMessage;
    }

}
