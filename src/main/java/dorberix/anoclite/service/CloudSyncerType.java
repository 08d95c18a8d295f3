/*
 * Names of the cloud services the app can sync with, or none.
 */
package dorberix.anoclite.service;

public enum CloudSyncerType {
    None,
    Dropbox,
    Box
}
