/*
 * Holds one shared static error slot, null until some code assigns it.
 */
package dorberix.anoclite.utility;

import dorberix.anoclite.service.CloudSyncerError;

public class Global {

    public static CloudSyncerError lastCloudSyncerError;
}
