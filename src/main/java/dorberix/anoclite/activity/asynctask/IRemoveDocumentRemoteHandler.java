/*
 * Callback that receives a RemoveDocumentRemoteContainer result.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.RemoveDocumentRemoteContainer;

public interface IRemoveDocumentRemoteHandler
{
	void handleRemoveDocumentRemote(RemoveDocumentRemoteContainer result);
}
