/*
 * Status result that adds a UUID token and a code string.
 */
package dorberix.verblibrary.backend.model;

import java.util.UUID;

public class LoginResult extends StatusResult {
    public UUID token;
    public String code;
}
