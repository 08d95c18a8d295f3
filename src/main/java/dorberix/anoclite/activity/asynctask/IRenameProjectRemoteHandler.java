/*
 * Callback that receives the status result of renaming a remote project.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.StatusResult;

public interface IRenameProjectRemoteHandler {
    public void handleRenameRemoteProject(StatusResult result);
}
