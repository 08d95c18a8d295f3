/*
 * Creates a document on the server, then loads it back by its new id so the caller gets its text
 * in the same result. Each failure is folded into that one result's status; the context, handler
 * and message are only stored for the getters.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.IAddDocumentRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.OctavusCreateMFileData;
import dorberix.anoclite.backend.model.OctavusCreateMFileResult;
import dorberix.anoclite.backend.model.OctavusLoadMFileResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class AddDocumentRemoteAction {

	private Context context = null;
	private IAddDocumentRemoteHandler handler = null;
	private String message = null;
	private OctavusCreateMFileData octavusCreateMFileData = null;

	private static final ILogger logger = LogManager.getLogger();

	public AddDocumentRemoteAction(Context context, IAddDocumentRemoteHandler handler, String message, OctavusCreateMFileData octavusCreateMFileData) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.octavusCreateMFileData = octavusCreateMFileData;
	}

	public OctavusCreateMFileResult addDocument() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Add document");
			OctavusCreateMFileResult result = remote.octavusCreateMFile(this.octavusCreateMFileData);
			// Only a successful create has an id to load; any other create status is returned as
			// is, with no text.
			if(result.status == Constant.STATUS_OCTAVUS_OK) {
				OctavusLoadMFileResult loadMFileResult = remote.octavusLoadMFile(result.newMFileId);
				if(loadMFileResult.status == Constant.STATUS_OCTAVUS_OK) {
					result.newMFileText = loadMFileResult.mFile.value;
				} else {
					// The load status overwrites the create status, so the caller sees a failure
					// even though the document was created, and newMFileText stays unset.
					result.status = loadMFileResult.status;
				}
			} 
			return result;
		} catch (ConnectException e) {
			logger.error(e, "Could not add document");
			// A connection failure in either call yields a fresh result holding only the
			// no-connection status, even if the create already succeeded.
			OctavusCreateMFileResult result = new OctavusCreateMFileResult();
			result.status = Constant.STATUS_NO_CONNECTION;
			return result;
		}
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
