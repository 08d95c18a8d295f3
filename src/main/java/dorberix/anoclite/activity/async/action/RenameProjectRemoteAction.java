/*
 * Renames a remote project using the data given to the constructor and returns the server's status
 * result. When the connection throws ConnectException it returns a new result with status 1
 * instead. The activity is the context for Remote.getInstance and, cast to
 * IRenameProjectRemoteHandler, the handler returned by getHandler. The message is kept only for
 * getMessage.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.IRenameProjectRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteProjectListActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusRenameProjectData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class RenameProjectRemoteAction
 * 
 * Rename a project in Octavus
 * 
 * 
 */
public class RenameProjectRemoteAction {

    private final String TAG = "RenameProjectRemoteAction";

    private Context context = null;

    private IRenameProjectRemoteHandler handler = null;

    private String message = null;

    /**
     * Rename request, passed unchanged to octavusRenameProject on each call to renameProject.
     */
    private OctavusRenameProjectData octavusRenameProjectData = null;

    public RenameProjectRemoteAction(RemoteProjectListActivity context, String message,
            OctavusRenameProjectData octavusRenameProjectData) {

        this.context = context;
        // The activity must implement IRenameProjectRemoteHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IRenameProjectRemoteHandler) context;

        this.message = message;

        this.octavusRenameProjectData = octavusRenameProjectData;

    }

    public Context getContext() {
        return context;
    }

    public IRenameProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public StatusResult renameProject() {

        StatusResult statusResult = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Rename project");

            statusResult = remote.octavusRenameProject(octavusRenameProjectData);

        } catch (ConnectException e) {

            Log.i(TAG, "Could not rename project", e);

            // Only status is set in this fallback result; every other field keeps its default.
            statusResult = new StatusResult();
            statusResult.status = 1L;
        }

        return statusResult;

    }

}
