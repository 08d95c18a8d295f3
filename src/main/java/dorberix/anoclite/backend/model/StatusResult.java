/*
 * Base of the result types here: a numeric status defaulting to 0.
 */
package dorberix.anoclite.backend.model;

public class StatusResult
{
	public long status = 0;
}
