package dorberix.anoclite.service;

/**
 * The user name and password for a git remote.
 */
public class GitCredentials {

    private final String username;
    private final String password;

    /**
     * Kept in plain form here; GitUtility stores the password encrypted in the preferences.
     */
    public GitCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
