/*
 * Login reply: a code and a UUID token beside the inherited status.
 */
package dorberix.anoclite.backend.model;

import java.util.UUID;

public class LoginResult extends StatusResult
{
	public String code;
	public UUID token;
}
