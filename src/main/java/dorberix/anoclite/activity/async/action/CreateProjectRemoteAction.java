/*
 * Creates a remote project from the data given to the constructor and returns the server's result.
 * The activity passed in is the context for Remote.getInstance and, cast to
 * ICreateProjectRemoteHandler, the handler returned by getHandler. The message is only stored and
 * returned. createProject makes a single remote call and, when that call throws ConnectException,
 * returns a new result with status 1 instead of passing the exception on.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.ICreateProjectRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteProjectListActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusCreateProjectData;
import dorberix.verblibrary.backend.model.OctavusCreateProjectResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class CreateProjectRemoteAction
 * 
 * Create an Octavus project
 * 
 */
public class CreateProjectRemoteAction {

    private final String TAG = "CreateProjectRemoteAction";

    private Context context = null;

    private ICreateProjectRemoteHandler handler = null;

    private String message = null;

    private OctavusCreateProjectData octavusCreateProjectData = null;

    public CreateProjectRemoteAction(RemoteProjectListActivity context, String message,
            OctavusCreateProjectData octavusCreateProjectData) {

        this.context = context;
        // The activity must implement ICreateProjectRemoteHandler, otherwise construction fails
        // with ClassCastException.
        this.handler = (ICreateProjectRemoteHandler) context;

        this.message = message;

        this.octavusCreateProjectData = octavusCreateProjectData;

    }

    public OctavusCreateProjectResult createProject() {

        OctavusCreateProjectResult result = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Create project");

            result = remote.octavusCreateProject(octavusCreateProjectData);

        } catch (ConnectException e) {

            Log.i(TAG, "Could not create project", e);

            // Only status is set in this fallback result; every other field keeps its default.
            result = new OctavusCreateProjectResult();
            result.status = 1L;
        }

        return result;

    }

    public Context getContext() {
        return context;
    }

    public ICreateProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

}
