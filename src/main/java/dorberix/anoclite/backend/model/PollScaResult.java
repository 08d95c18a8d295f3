/*
 * Declares no fields, so a poll reply carries only the inherited status.
 */
package dorberix.anoclite.backend.model;

public class PollScaResult extends StatusResult
{

}
