/*
 * Deletes one remote document by its id and returns the server's status result, or a result with
 * status 1 when the connection fails. The activity is the context for Remote.getInstance and, cast
 * to IRemoveDocumentRemoteHandler, the handler returned by getHandler. The message is stored only
 * for getMessage.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.IRemoveDocumentRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class RemoveDocumentRemoteAction
 * 
 * Remove a document in Octavus
 * 
 * 
 */
public class RemoveDocumentRemoteAction {

    private final String TAG = "RemoveDocumentRemoteAction";

    private Context context = null;

    private IRemoveDocumentRemoteHandler handler = null;

    private String message = null;

    /**
     * Boxed id, passed as is to octavusRemoveMFile.
     */
    private Long mFileId = null;

    public RemoveDocumentRemoteAction(RemoteEditorActivity context, String message, Long mFileId) {

        this.context = context;
        // The activity must implement IRemoveDocumentRemoteHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IRemoveDocumentRemoteHandler) context;

        this.message = message;

        this.mFileId = mFileId;

    }

    public Context getContext() {
        return context;
    }

    public IRemoveDocumentRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    public StatusResult removeDocument() {

        StatusResult statusResult = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Remove document");

            statusResult = remote.octavusRemoveMFile(mFileId);

        } catch (ConnectException e) {

            Log.i(TAG, "Could not add document", e);

            // Only status is set on the fallback result.
            statusResult = new StatusResult();
            statusResult.status = 1L;
        }

        return statusResult;

    }

}
