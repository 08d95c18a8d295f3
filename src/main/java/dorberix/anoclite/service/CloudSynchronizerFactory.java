/*
 * Picks the cloud syncer to use: Dropbox is checked first, then Box.
 */
package dorberix.anoclite.service;

import android.content.Context;

public class CloudSynchronizerFactory {

    /**
     * Returns the first linked syncer, or null when neither is linked.
     */
    public static ISyncer getSynchronizer(Context context) {

        ISyncer syncer = DropboxV2Syncer.getInstance(context);
        if (syncer.isLinked()) {
            return syncer;
        }

        syncer = BoxSyncer.getInstance(context);
        if (syncer.isLinked()) {
            return syncer;
        }

        return null;
    }
}
