package dorberix.verblibrary.activity.handler;

import dorberix.verblibrary.backend.model.LoginResult;

/**
 * Single-method callback that hands its implementer a LoginResult.
 */
public interface ILoginHandler {
    void handleLogin(LoginResult result);
}
