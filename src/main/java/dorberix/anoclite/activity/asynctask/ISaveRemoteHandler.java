/*
 * Callback that receives the status result of a remote save.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.StatusResult;

public interface ISaveRemoteHandler {
    public void handleSaveRemote(StatusResult result);
}
