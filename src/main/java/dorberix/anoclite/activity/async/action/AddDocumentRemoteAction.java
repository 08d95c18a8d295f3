/*
 * Creates a document in a remote project and then loads its text, merging both replies into one
 * result. The constructor keeps the activity as the context for Remote.getInstance and, through a
 * cast, as the handler that getHandler returns. The message is only stored for getMessage.
 * addDocument makes the two remote calls in order, because the text can only be loaded once
 * newMFileId is known, and turns a ConnectException from either call into a result with status 1.
 */
package dorberix.anoclite.activity.async.action;

import android.content.Context;
import android.util.Log;

import dorberix.anoclite.activity.async.IAddDocumentRemoteHandler;
import dorberix.anoclite.activity.remote.RemoteEditorActivity;
import dorberix.verblibrary.backend.IRemote;
import dorberix.verblibrary.backend.Remote;
import dorberix.verblibrary.backend.model.OctavusCreateMFileData;
import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;
import dorberix.verblibrary.backend.model.OctavusLoadMFileResult;
import dorberix.verblibrary.exception.ConnectException;

/**
 * @class AddDocumentRemoteAction
 * 
 * Add document to Octavus project
 * 
 */
public class AddDocumentRemoteAction {

    private final String TAG = "AddDocumentRemoteAction";

    private Context context = null;

    private IAddDocumentRemoteHandler handler = null;

    private String message = null;

    private OctavusCreateMFileData octavusCreateMFileData = null;

    public AddDocumentRemoteAction(RemoteEditorActivity context, String message,
            OctavusCreateMFileData octavusCreateMFileData) {

        this.context = context;
        // The activity must also implement IAddDocumentRemoteHandler, otherwise this cast throws
        // ClassCastException.
        this.handler = (IAddDocumentRemoteHandler) context;

        this.message = message;

        this.octavusCreateMFileData = octavusCreateMFileData;
    }

    public OctavusCreateMFileResult addDocument() {

        OctavusCreateMFileResult result = null;

        try {

            IRemote remote = Remote.getInstance(context);

            Log.i(TAG, "Add document");

            result = remote.octavusCreateMFile(octavusCreateMFileData);

            // The follow-up load runs only when the create status is 1000; any other status is
            // returned exactly as the create call gave it.
            if (result.status == 1000L) {

                // Load the text of the new document
                OctavusLoadMFileResult octavusLoadMFileResult = remote
                        .octavusLoadMFile(result.newMFileId);

                if (octavusLoadMFileResult.status == 1000L) {

                    result.newMFileText = octavusLoadMFileResult.mFile.value;
                } else {

                    // A failed load overwrites the create status, so the caller sees the load
                    // error even though the create call returned 1000 and newMFileId stays set.
                    result.status = octavusLoadMFileResult.status;
                }

            }

        } catch (ConnectException e) {

            Log.i(TAG, "Could not add document", e);

            result = new OctavusCreateMFileResult();
            result.status = 1L;
        }

        return result;

    }

    public Context getContext() {
        return context;
    }

    public IAddDocumentRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

}
