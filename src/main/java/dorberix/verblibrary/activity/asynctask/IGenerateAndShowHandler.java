/*
 * Callback that receives an ExecuteCommandResult.
 */
package dorberix.verblibrary.activity.asynctask;

import dorberix.verblibrary.backend.model.ExecuteCommandResult;

public interface IGenerateAndShowHandler
{
	void handleGenerateAndShow(ExecuteCommandResult result);
}
