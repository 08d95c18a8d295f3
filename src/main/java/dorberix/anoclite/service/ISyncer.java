/*
 * Contract for a cloud synchronizer; SynchronizerService checks isLinked, then calls
 * setRootFolderLocation, authenticate and synchronize in that order.
 */
package dorberix.anoclite.service;

import dorberix.anoclite.activity.PreferenceFragment;

public interface ISyncer {

    boolean authenticate();

    SyncerProgress getProgress();

    boolean isLinked();

    boolean isRunning();

    boolean isSyncing();

    void setModified(String filename);

    void setPreferenceContext(PreferenceFragment context);

    void setRootFolderLocation();

    void startAuthentication(String message);

    void synchronize();

    void unlink();
}
