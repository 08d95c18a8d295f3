/*
 * Username and password strings for a login request, both null by default.
 */
package dorberix.verblibrary.backend.model;

public class LoginData {
    public String username = null;
    public String password = null;
}
