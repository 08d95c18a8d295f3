/*
 * Callback contract through which an implementer receives a LoginResult in handleLogin.
 */
package dorberix.anoclite.activity.handler;

import dorberix.anoclite.backend.model.LoginResult;

public interface ILoginHandler {
    public abstract void handleLogin(LoginResult data);
}
