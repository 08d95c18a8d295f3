/*
 * Holds one row of the dropbox_sync table as DatabaseManager reads and writes it: a path, its
 * modification time and three flags. id starts at 0 from the field default, but saveOrUpdate
 * inserts only when id is -1. A new record therefore needs setId(-1) before its first save, or the
 * save becomes an update that matches no row.
 */
package dorberix.anoclite.database;

import java.util.Date;

public class DropboxSync
{
	//------------------------------------------------------------------
	// Private members.
	//------------------------------------------------------------------	
	
	private long id;
	private boolean isSynced;
	private boolean isDeletedLocally;
	private boolean isDirectory;
	private String path;
	/**
	 * May be null, which is stored as SQL NULL. DatabaseManager keeps whole seconds only, so the
	 * value read back can differ from what was set by its milliseconds.
	 */
	private Date modified;
	
	//------------------------------------------------------------------
	// Getter/setter.
	//------------------------------------------------------------------	
	
	public long getId()
	{
		return id;
	}
	
	public Date getModified()
	{
		return modified;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public boolean isDeletedLocally()
	{
		return isDeletedLocally;
	}
	
	public boolean isDirectory()
	{
		return isDirectory;
	}

	public boolean isSynced()
	{
		return isSynced;
	}
	
	public void setDeletedLocally(boolean deletedLocally)
	{
		this.isDeletedLocally = deletedLocally;
	}	
	
	public void setDirectory(boolean isDirectory)
	{
		this.isDirectory = isDirectory;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	
	public void setModified(Date modified)
	{
		this.modified = modified;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setSynced(boolean synced)
	{
		this.isSynced = synced;
	}
	
	@Override
	public String toString()
	{
		// Lists every field except modified.
		String result = "[DropboxSync] id: " + id + ", path: " + path + ", synced: " + isSynced + ", deleted: " + isDeletedLocally + ", directory: " + isDirectory;
		
		return result;
	}
}
