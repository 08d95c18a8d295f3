/*
 * Holds the UUID token sent when polling; null until set.
 */
package dorberix.verblibrary.backend.model;

import java.util.UUID;

public class PollScaData {
    public UUID scaToken = null;
}
