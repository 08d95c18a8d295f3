/*
 * Sends save data for a remote document to the server and returns the resulting status, or a new
 * result with status 1 when the connection throws ConnectException. The activity is the context
 * for Remote.getInstance and, cast to ISaveRemoteHandler, the handler returned by getHandler. The
 * message is kept only for getMessage.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.ISaveRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusSaveData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class SaveRemoteAction
 * 
 * Save remote Octavus document
 * 
 * 
 */
public class SaveRemoteAction {

    private final String TAG = "SaveRemoteAction";

    private Context context = null;

    private ISaveRemoteHandler handler = null;

    private String message = null;

    /**
     * Save request, passed unchanged to octavusSave.
     */
    private OctavusSaveData saveData = null;

    public SaveRemoteAction(RemoteEditorActivity context, String message, OctavusSaveData saveData) {

        this.context = context;
        // The activity must implement ISaveRemoteHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (ISaveRemoteHandler) context;

        this.message = message;

        this.saveData = saveData;

    }

    public Context getContext() {
        return context;
    }

    public ISaveRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public StatusResult save() {

        StatusResult statusResult = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Save project");

            statusResult = remote.octavusSave(saveData);

        } catch (ConnectException e) {

            Log.i(TAG, "Could not save project", e);

            // Only status is set on the fallback result.
            statusResult = new StatusResult();
            statusResult.status = 1L;
        }

        return statusResult;

    }

}
