/*
 * Callback that receives the status result of removing a remote project.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.StatusResult;

public interface IRemoveProjectRemoteHandler {
    public void handleRemoveRemoteProject(StatusResult result);
}
