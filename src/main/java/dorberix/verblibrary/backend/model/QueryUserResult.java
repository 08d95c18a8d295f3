/*
 * Status result adding a payedUntil string and an integer limit that starts at zero.
 */
package dorberix.verblibrary.backend.model;

public class QueryUserResult extends StatusResult {
    public String payedUntil = null;
    public int limit = 0;
}
