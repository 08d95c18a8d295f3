package dorberix.verblibrary.activity.handler;

import dorberix.verblibrary.backend.model.StatusResult;

/**
 * Single-method callback that hands its implementer a StatusResult.
 */
public interface IRegisterHandler {
    void handleRegister(StatusResult result);
}
