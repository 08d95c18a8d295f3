/*
 * Deletes one document on the server by its id and returns the status paired with the document's
 * name in a RemoveDocumentRemoteContainer. The context, handler and message are stored for the
 * getters; the name is only carried through to the container.
 */
package dorberix.anoclite.activity.asynctask.action;

import android.content.Context;

import dorberix.anoclite.activity.asynctask.IRemoveDocumentRemoteHandler;
import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.backend.Remote;
import dorberix.anoclite.backend.model.RemoveDocumentRemoteContainer;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class RemoveDocumentRemoteAction {

	private Context context = null;
	private IRemoveDocumentRemoteHandler handler = null;
	private String message = null;
	private Long mFileId = null; 
	private String mFileName = null;

	private static final ILogger logger = LogManager.getLogger();

	public RemoveDocumentRemoteAction(Context context, IRemoveDocumentRemoteHandler handler, String message, Long mFileId, String mFileName) {
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.mFileId = mFileId;
		this.mFileName = mFileName;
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

	public RemoveDocumentRemoteContainer removeDocument() {
		try {
			IRemote remote = Remote.getInstance(this.context);
			logger.info("Remove document");

			StatusResult statusResult = remote.octavusRemoveMFile(this.mFileId);
			
			// The name is returned alongside whatever status the server gave, success or not.
			return new RemoveDocumentRemoteContainer(statusResult, mFileName);
		} catch (ConnectException e) {
			logger.error(e, "Could not add document");
			StatusResult statusResult = new StatusResult();
			statusResult.status = Constant.STATUS_NO_CONNECTION;
			// On a connection failure the container holds the no-connection status and a null name
			// rather than mFileName.
			return new RemoveDocumentRemoteContainer(statusResult, null);
		}
	}
}
