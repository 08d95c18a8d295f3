/*
 * Deletes one remote project by its id and returns the server's status result. A ConnectException
 * is turned into a new result with status 1 instead of being passed on. The activity is the
 * context for Remote.getInstance and, cast to IRemoveProjectRemoteHandler, the handler returned by
 * getHandler. The message is kept only for getMessage.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.IRemoveProjectRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteProjectListActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class RemoveProjectRemoteAction
 * 
 * Remove a project in Octavus
 * 
 * 
 */
public class RemoveProjectRemoteAction {

    private final String TAG = "RemoveProjectRemoteAction";

    private Context context = null;

    private IRemoveProjectRemoteHandler handler = null;

    private String message = null;

    /**
     * Boxed id, sent unchanged to octavusRemoveProject.
     */
    private Long projectId = null;

    public RemoveProjectRemoteAction(RemoteProjectListActivity context, String message, Long projectId) {

        this.context = context;
        // The activity must implement IRemoveProjectRemoteHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IRemoveProjectRemoteHandler) context;

        this.message = message;

        this.projectId = projectId;

    }

    public Context getContext() {
        return context;
    }

    public IRemoveProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public StatusResult removeProject() {

        StatusResult statusResult = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Remove project");

            statusResult = remote.octavusRemoveProject(projectId);

        } catch (ConnectException e) {

            Log.i(TAG, "Could not remove project", e);

            // Only status is set on the fallback result; the other fields keep their defaults.
            statusResult = new StatusResult();
            statusResult.status = 1L;
        }

        return statusResult;

    }

}
