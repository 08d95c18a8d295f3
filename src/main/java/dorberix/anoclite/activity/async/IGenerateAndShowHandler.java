package dorberix.anoclite.activity.async;

import dorberix.verblibrary.backend.model.ExecuteCommandResult;

/**
 * Receives the outcome of a generate run, stateful or stateless, including upload results.
 */
public interface IGenerateAndShowHandler {
    public void handleGenerateAndShow(ExecuteCommandResult result);
}
