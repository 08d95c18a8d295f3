/*
 * Status result with no fields beyond the inherited status code.
 */
package dorberix.verblibrary.backend.model;

public class PollScaResult extends StatusResult {
}
