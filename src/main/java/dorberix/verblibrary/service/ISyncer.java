/*
 * The contract shared by the cloud synchronizers: linking and unlinking, starting authentication,
 * setting the root folder, and running a sync pass.
 */
package dorberix.verblibrary.service;

import android.content.Intent;

import dorberix.verblibrary.activity.PreferenceFragment;

public interface ISyncer {
	public void synchronize();
	public boolean isLinked();
	public void setRootFolderLocation();
	public boolean authenticate();
	public void setModified(String c);
	public void setPreferenceContext(PreferenceFragment fragment, String key);
	public Intent startAuthentication();
	public void unlink();
}
