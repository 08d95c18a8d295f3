/*
 * Runs a command on the server for a project and downloads the plot files named in its output into
 * a folder under the remote root. generateAndShow first checks that the remote root folder is set,
 * then takes the project name out of the request and executes the command. On status 0 or -500 it
 * passes the output to PlotDownloadHelper together with the lowercased last login name. Failures
 * show only in the returned status: 1 for a missing root folder or a connection error, and 10 when
 * the connection error wraps FileNotFoundException.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

import dorberix.anoclite.activity.async.IGenerateAndShowHandler;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.ExecuteCommandDataV2;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.exception.ConnectException;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.system.SystemInformation;

/**
 * @class GenerateAndShowAction
 * 
 * Generate and show from existing document scripts on Octavus
 * 
 * 
 */
public class GenerateAndShowAction {

    private final String TAG = "GenerateAndShowAction";

    private Context context = null;

    private IGenerateAndShowHandler handler = null;

    private String message = null;

    private ExecuteCommandDataV2 executeCommandData = null;

    public GenerateAndShowAction(RemoteEditorActivity context, String message,
            ExecuteCommandDataV2 executeCommandData) {

        this.context = context;
        // The activity must implement IGenerateAndShowHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IGenerateAndShowHandler) context;

        this.message = message;

        this.executeCommandData = executeCommandData;
    }

    public ExecuteCommandResult generateAndShow() {

        ExecuteCommandResult result = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Generate and show (stateful)");

            File remoteRootFolder = Filesystem.getInstance().getRemoteRootFolder();

            if (remoteRootFolder == null) {

                Log.i(TAG, "Could not generate (stateful) since remote folder is not set");

                result = new ExecuteCommandResult();
                result.status = 1;

                return result;
            }

            // The name is saved before the field is cleared because it names the local folder that
            // receives the plots. executeCommandData is changed in place, so after one call its
            // project field is null.
            String projectName = executeCommandData.project;

            // The project name is not sent to the server
            executeCommandData.project = null;

            result = remote.executeCommand(executeCommandData);

            // Plots are downloaded only for status 0 or -500; any other status returns the command
            // result untouched.
            if (result.status == 0L
                    || result.status == -500L) {

                String userName = SystemInformation.getInstance().getLastLoginName();

                if (userName != null) {

                    // The lowercased user name becomes a segment of the remote path the plots are
                    // fetched from.
                    PlotDownloadHelper plotDownloadHelper = new PlotDownloadHelper();

                    plotDownloadHelper.downloadPlots(remote, remoteRootFolder, projectName,
                            userName.toLowerCase(), result.output);

                } else {

                    Log.e(TAG, "[generateAndShow] No last login name found. Do not download the plots");
                }

            }

        } catch (ConnectException e) {

            Log.i(TAG, "Could not generate (stateful)", e);

            result = new ExecuteCommandResult();

            // Specific error code if a file was not found
            if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {

                result.status = 10L;
            } else {

                result.status = 1L;
            }

        }

        return result;

    }

    public Context getContext() {
        return context;
    }

    public IGenerateAndShowHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }
}
