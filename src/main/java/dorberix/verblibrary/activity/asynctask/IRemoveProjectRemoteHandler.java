/*
 * Callback that receives a StatusResult.
 */
package dorberix.verblibrary.activity.asynctask;

import dorberix.verblibrary.backend.model.StatusResult;

public interface IRemoveProjectRemoteHandler
{
	void handleRemoveRemoteProject(StatusResult result);
}
