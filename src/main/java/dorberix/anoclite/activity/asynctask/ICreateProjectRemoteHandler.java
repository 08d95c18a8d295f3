/*
 * Callback that receives the result of creating a remote project.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.OctavusCreateProjectResult;

public interface ICreateProjectRemoteHandler {
    public void handleCreateRemoteProject(OctavusCreateProjectResult result);
}
