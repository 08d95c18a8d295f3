package dorberix.verblibrary.activity.asynctask;

import dorberix.verblibrary.backend.model.RemoveDocumentRemoteContainer;

public interface IRemoveDocumentRemoteHandler
{
	/**
	 * Receives the result of removing a document remotely.
	 */
	void handleRemoveDocumentRemote(RemoveDocumentRemoteContainer result);
}
