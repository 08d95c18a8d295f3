/*
 * Names the cloud services a synchronizer can be linked to.
 */
package dorberix.verblibrary.service;

public enum CloudSyncerType {
	None,
	Dropbox,
	Box
}
