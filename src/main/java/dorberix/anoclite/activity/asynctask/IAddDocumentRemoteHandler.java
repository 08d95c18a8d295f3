/*
 * Callback that receives the combined result of adding a remote document.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.OctavusCreateMFileResult;

public interface IAddDocumentRemoteHandler {
    public void handleAddDocumentRemote(OctavusCreateMFileResult result);
}
