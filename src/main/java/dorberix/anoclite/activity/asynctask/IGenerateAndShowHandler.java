/*
 * Callback that receives the result of a command run on the server.
 */
package dorberix.anoclite.activity.asynctask;

import dorberix.anoclite.backend.model.ExecuteCommandResult;

public interface IGenerateAndShowHandler {
    public void handleGenerateAndShow(ExecuteCommandResult result);
}
