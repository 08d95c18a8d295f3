/*
 * Carries the UUID token for a poll request, null by default.
 */
package dorberix.anoclite.backend.model;

import java.util.UUID;

public class PollScaData
{
	public UUID scaToken = null;
}
