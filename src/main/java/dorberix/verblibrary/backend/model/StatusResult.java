/*
 * Base of the result types here, holding a numeric status code that starts at zero.
 */
package dorberix.verblibrary.backend.model;

public class StatusResult {
    public long status = 0;
}
