/*
 * Callback contract through which an implementer receives a StatusResult in handleRegister.
 */
package dorberix.anoclite.activity.handler;

import dorberix.anoclite.backend.model.StatusResult;

public interface IRegisterHandler {
    public abstract void handleRegister(StatusResult data);
}
