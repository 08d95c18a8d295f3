/*
 * Callback that receives an OctavusCreateProjectResult result.
 */
package dorberix.verblibrary.activity.asynctask;

import dorberix.verblibrary.backend.model.OctavusCreateProjectResult;

public interface ICreateProjectRemoteHandler
{
	void handleCreateRemoteProject(OctavusCreateProjectResult result);
}
