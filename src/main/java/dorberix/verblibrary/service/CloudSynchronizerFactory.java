package dorberix.verblibrary.service;

import android.content.Context;

/**
 * Picks one provider; the order of the checks decides which wins when both are linked.
 */
public class CloudSynchronizerFactory {

	// public interface which returns the first linked synchronizer:
	// dropbox, box, ...
	public static ISyncer getSynchronizer(Context c, String boxClientId, String boxClientSecret) {
		
		// first check if there is a dropbox client
		ISyncer syncer = DropboxV2Syncer.getInstance(c);
		if(syncer.isLinked()) return syncer;
		
		// second check box
		syncer = BoxSyncer.getInstance(c, boxClientId, boxClientSecret);
		if(syncer.isLinked()) return syncer;
		
		// Callers must handle null, meaning no provider is linked.
		return null;
	}
	
}
