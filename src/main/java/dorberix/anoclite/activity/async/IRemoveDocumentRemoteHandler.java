/*
 * Callback that receives the status result of removing a remote document.
 */
package dorberix.anoclite.activity.async;

import dorberix.verblibrary.backend.model.StatusResult;

public interface IRemoveDocumentRemoteHandler {
    public void handleRemoveDocumentRemote(StatusResult result);
}
