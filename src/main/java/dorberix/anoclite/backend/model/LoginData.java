/*
 * Username and password sent to log in, both null until set.
 */
package dorberix.anoclite.backend.model;

public class LoginData
{
	public String username = null;
	public String password = null;
}
