/*
 * Callback that receives an OctavusCreateMFileResult.
 */
package dorberix.verblibrary.activity.asynctask;

import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;

public interface IAddDocumentRemoteHandler
{
	void handleAddDocumentRemote(OctavusCreateMFileResult result);
}
