/*
 * User query reply: payedUntil as a string and an integer limit.
 */
package dorberix.anoclite.backend.model;

public class QueryUserResult extends StatusResult
{	
	public String payedUntil = null;
	public int limit = 0;
}
