/*
 * Mutable record for one row of the sync table, holding its id, path, modified date and the
 * synced, locally deleted and directory flags that DatabaseManager maps column by column. The id
 * starts at 0 here, but saveOrUpdate inserts only when the id is -1, so a new record needs
 * setId(-1) before it is saved.
 */
package dorberix.verblibrary.database;

import java.util.Date;

public class DropboxSync {
	private long id;
	private String path;
	private Date modified;
	private boolean isSynced;
	private boolean isDeletedLocally;
	private boolean isDirectory;

	public long getId() {
		return this.id;
	}

	public Date getModified() {
		return this.modified;
	}

	public String getPath() {
		return this.path;
	}

	public boolean isDeletedLocally() {
		return this.isDeletedLocally;
	}

	public boolean isDirectory() {
		return this.isDirectory;
	}
	
	public boolean isSynced() {
		return this.isSynced;
	}

	public void setDeletedLocally(boolean isDeletedLocally) {
		this.isDeletedLocally = isDeletedLocally;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	/**
	 * Leaves out the modified date.
	 */
	@Override
	public String toString() {
		return "[DropboxSync] id: " + this.id + ", path: " + this.path + ", synced: " + this.isSynced + ", deleted: " + this.isDeletedLocally + ", directory: " + this.isDirectory;
	}
}
