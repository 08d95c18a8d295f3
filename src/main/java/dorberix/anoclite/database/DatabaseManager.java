/*
 * Keeps sync bookkeeping in a single SQLite table, dropbox_sync, with one row per DropboxSync
 * record: a path, a modification time and synced, deleted-locally and directory flags. Every get,
 * remove and saveOrUpdate method holds the static syncObject, so calls from different threads or
 * instances run one at a time. Reads map each cursor row to a DropboxSync through
 * cursorToDropboxSync. saveOrUpdate inserts or updates depending on the record's id. onCreate
 * builds the table, and onUpgrade drops and rebuilds it.
 */
package dorberix.anoclite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.anoclite.utility.PathComparator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DatabaseManager extends SQLiteOpenHelper
{
	//------------------------------------------------------------------	
	// Constants.
	//------------------------------------------------------------------

	private final static ILogger logger = LogManager.getLogger();
	
	//------------------------------------------------------------------
	// Constants.
	//------------------------------------------------------------------

	private final static String DATABASE_NAME = "anoc.sqlite";
	/**
	 * Raising this number makes onUpgrade run on existing databases, which discards every stored
	 * row.
	 */
	private final static int DATABASE_VERSION = 2;

	//------------------------------------------------------------------
	// Constants.
	//------------------------------------------------------------------

	protected static final Object syncObject = new Object();

	//------------------------------------------------------------------
	// Constants.
	//------------------------------------------------------------------
	
	private final String TABLE_DROPBOX_SYNC = "dropbox_sync";
	
	/**
	 * allColumns lists these in order, and cursorToDropboxSync reads them by position: 0 is id and
	 * 5 is isDirectory.
	 */
	private final String COL_ID = "id";
	private final String COL_PATH = "path";
	private final String COL_MODIFIED = "modified";
	private final String COL_ISSYNCED = "isSynced";
	private final String COL_ISDELETEDLOCALLY = "isDeletedLocally";	
	private final String COL_ISDIRECTORY = "isDirectory";
	
	//------------------------------------------------------------------
	// Members.
	//------------------------------------------------------------------
	
	private String [] allColumns = { COL_ID, COL_PATH, COL_MODIFIED, COL_ISSYNCED, COL_ISDELETEDLOCALLY, COL_ISDIRECTORY };
  
	//------------------------------------------------------------------
	// Members.
	//------------------------------------------------------------------
	
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//------------------------------------------------------------------
	// Constructor.
	//------------------------------------------------------------------
	
	public DatabaseManager(Context context)
	{
		// SQLiteOpenHelper opens the file only on the first getReadableDatabase or
		// getWritableDatabase call, then runs onCreate or onUpgrade as needed.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	//------------------------------------------------------------------
	// Methods
	//------------------------------------------------------------------
	
	private DropboxSync cursorToDropboxSync(Cursor cursor)
	{
	    // Reads columns by index, so the order of allColumns must not change.
	    DropboxSync dropboxSync = new DropboxSync();
	    
	    dropboxSync.setId(cursor.getLong(0));
	    dropboxSync.setPath(cursor.getString(1));
	    
	    String modifiedString = cursor.getString(2);	    
	    
	    Date parsedDate = null;
	    
	    // A NULL modified column stays null. So does text that fails to parse, because the
	    // ParseException is swallowed.
	    if (modifiedString != null)
	    {
	    	try
		    {
				// dateFormat is a SimpleDateFormat, which is not thread-safe; every use of it here
				// runs while syncObject is held.
				parsedDate = dateFormat.parse(modifiedString);
		    }
		    catch (ParseException e) {  }
	    }

	    dropboxSync.setModified(parsedDate);	    
	    // saveOrUpdate writes the flags as 1 or 0, so only 1 reads back as true.
	    dropboxSync.setSynced((cursor.getShort(3) == 1) ? true : false);	// Check if TRUE or 1	    
	    dropboxSync.setDeletedLocally((cursor.getShort(4) == 1) ? true : false);	// Check if TRUE or 1
	    dropboxSync.setDirectory((cursor.getShort(5) == 1) ? true : false); // Check if TRUE or 1

	    return dropboxSync;
	}
	  
	public List<DropboxSync> getAll()
	{
		// The lock is static, so separate DatabaseManager instances also exclude each other.
		synchronized (syncObject)
		{
			SQLiteDatabase database = this.getWritableDatabase();
			List<DropboxSync> resultList = new Vector<DropboxSync>();
	
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns, null, null, null, null, null);
	
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast())
			{				
				DropboxSync dropboxSync = cursorToDropboxSync(cursor);
				
				resultList.add(dropboxSync);
			    
			    cursor.moveToNext();
			}
			
			// Make sure to close the cursor
		    cursor.close();
		    
 	        // The query has no ORDER BY, so this in-memory sort by PathComparator sets the order
 	        // callers see.
 	        Collections.sort(resultList, new PathComparator());
 
			return resultList;
		}
	}
	
	public List<DropboxSync> getByPath(String path)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = this.getReadableDatabase();		
			
			List<DropboxSync> resultList = new Vector<DropboxSync>();
	
			// The path is bound as a parameter and matched exactly. Paths are not unique, so
			// several rows can come back, unsorted, unlike getAll.
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns, COL_PATH + "=?", new String [] { path }, null, null, null, null);
	
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast())
			{
				DropboxSync dropboxSync = cursorToDropboxSync(cursor);
				
				resultList.add(dropboxSync);
			    		    
			    cursor.moveToNext();
			}
			
			// Make sure to close the cursor
		    cursor.close();	
	        
			return resultList;
		}
	}
	
	public List<String> getPathDuplicates()
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = this.getReadableDatabase();		
			
			List<String> resultList = new Vector<String>();
	
			// One row per distinct path with its row count.
			String SQL = "SELECT count(*), " + COL_PATH + " FROM dropbox_sync GROUP BY path";
			
			Cursor cursor = database.rawQuery(SQL, null);
	
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast())
			{
				long amount = cursor.getLong(0);
				String path = cursor.getString(1);
				
				// Keeps only paths stored more than once; with two "/a" rows and one "/b" row, the
				// result is ["/a"].
				if (amount > 1)
				{
					if (!resultList.contains(path))
					{ 
						resultList.add(path);
					}
				}
			    		    
			    cursor.moveToNext();
			}
			
			// Make sure to close the cursor
		    cursor.close();	
	        
			return resultList;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{ 
		logger.debug("Creating database");
		
		// path has no UNIQUE constraint, so repeated paths can be stored, and getPathDuplicates
		// reports them. id is generated by AUTOINCREMENT.
		String sqlString =  "CREATE TABLE \""+ TABLE_DROPBOX_SYNC +"\" (" + 
		  		// Defines the primary key field for this database table.
		  		"\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
		  		// Defines the path field for this database table.
		  		"\"" + COL_PATH + "\" TEXT NOT NULL, " + 
		  		// Defines the modification date field for this database table.
		  		"\"" + COL_MODIFIED + "\" DATETIME, " +
		  		// Defines if synced or not.
		  		"\"" + COL_ISSYNCED + "\" BOOL NOT NULL, " +
		  		// Defines if deleted locally or not.
		  		"\"" + COL_ISDELETEDLOCALLY + "\" BOOL NOT NULL, " +
		  		// Defines if directory or not.
		  		"\"" + COL_ISDIRECTORY + "\" BOOL NOT NULL DEFAULT 0)";

		database.execSQL(sqlString);   
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		logger.debug("Upgrading database from "+ oldVersion + " to " + newVersion);
		// Drops the table and all its rows, then recreates it empty; sync records are not
		// migrated.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DROPBOX_SYNC);		
		onCreate(database);
	}
	
	public void removeAll()
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = getWritableDatabase();
			
			// A null where clause deletes every row.
			database.delete(TABLE_DROPBOX_SYNC, null, null);		
			// The next get*Database call reopens the database.
			database.close();
		}
	}
	
	public void removeById(long id)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = getWritableDatabase();
			
			// Deletes at most one row, since id is the primary key; an unknown id deletes nothing.
			database.delete(TABLE_DROPBOX_SYNC, COL_ID + "=?", new String [] { String.valueOf(id) });		
			database.close();
		}
	}
	
	@Deprecated
	public void removeByPath(String path)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = getWritableDatabase();
			
			// Deletes every row with this path, including duplicates.
			database.delete(TABLE_DROPBOX_SYNC, COL_PATH + "=?", new String [] { path });		
			database.close();
		}
	}
		
	public void saveOrUpdate(DropboxSync dropboxSync)
	{
		synchronized (syncObject)
		{
			SQLiteDatabase database = getWritableDatabase();
							
			// A null modified date is stored as SQL NULL.
			String dateString = null;
			
			if (dropboxSync.getModified() != null)
			{
				// DateFormat.format(Object) accepts the millisecond Long from getTime. The pattern
				// keeps whole seconds only, so milliseconds are lost.
				dateString = dateFormat.format(dropboxSync.getModified().getTime());
			}
			
			// Create new values to insert
			ContentValues values = new ContentValues();
		
			values.put(COL_PATH, dropboxSync.getPath());
			values.put(COL_MODIFIED, dateString);	
			// ContentValues booleans are stored as 1 or 0, matching the == 1 checks in
			// cursorToDropboxSync.
			values.put(COL_ISSYNCED, dropboxSync.isSynced());
			values.put(COL_ISDELETEDLOCALLY, dropboxSync.isDeletedLocally());
			values.put(COL_ISDIRECTORY, dropboxSync.isDirectory());
			
			// -1 marks an unsaved record. After the insert, the generated id is written back, so a
			// second save of the same object updates instead. insert returns -1 on failure, which
			// leaves the record marked unsaved.
			if (dropboxSync.getId() == -1)
			{
				long id = database.insert(TABLE_DROPBOX_SYNC, null, values);
				
				dropboxSync.setId(id);
			}
			else
			{
				// An id with no matching row updates nothing, and the record is not inserted.
				database.update(TABLE_DROPBOX_SYNC, values, COL_ID + "=?", new String [] { String.valueOf(dropboxSync.getId()) });
			}
			
			// Close database
			database.close();
		}
	}
}
