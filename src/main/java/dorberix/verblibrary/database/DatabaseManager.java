/*
 * Keeps one SQLite table of Dropbox sync records and maps its rows to and from DropboxSync
 * objects. Each data method holds the static syncObject lock while it opens the database through
 * SQLiteOpenHelper, so calls from different threads run one at a time; the write methods close the
 * database when done. saveOrUpdate inserts a record whose id is -1 and writes the generated row id
 * back into it; any other id updates that row. getAll returns rows sorted by PathComparator, and
 * getPathDuplicates lists paths stored more than once.
 */
package dorberix.verblibrary.database;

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

import dorberix.verblibrary.utility.PathComparator;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class DatabaseManager extends SQLiteOpenHelper {
	private static final ILogger logger = LogManager.getLogger();

	private static final String DATABASE_NAME = "anoc.sqlite";
	/**
	 * Raising this version makes onUpgrade drop and recreate the table, which discards all rows.
	 */
	private static final int DATABASE_VERSION = 2;

	private final String TABLE_DROPBOX_SYNC = "dropbox_sync";
	private final String COL_ID = "id";
	private final String COL_PATH = "path";
	private final String COL_MODIFIED = "modified";
	private final String COL_ISSYNCED = "isSynced";
	private final String COL_ISDELETEDLOCALLY = "isDeletedLocally";
	private final String COL_ISDIRECTORY = "isDirectory";

	/**
	 * This order fixes the cursor indexes 0 to 5 that cursorToDropboxSync reads, so reordering it
	 * breaks that mapping.
	 */
	private String[] allColumns = {COL_ID, COL_PATH, COL_MODIFIED, COL_ISSYNCED, COL_ISDELETEDLOCALLY, COL_ISDIRECTORY};

	/**
	 * Modified dates are stored as text in this pattern and parsed back by the same instance, so
	 * both directions always agree; it is used only inside the syncObject lock.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Shared lock for all database access.
	 */
	protected static final Object syncObject = new Object();

	/**
	 * The helper creates or upgrades the database on the first getReadableDatabase or
	 * getWritableDatabase call, not here.
	 */
	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		logger.debug("Creating database");
		// BOOL columns hold 0 or 1, and cursorToDropboxSync treats only 1 as true; isDirectory
		// defaults to 0 when left out.
		String DATABASE_CREATE = "CREATE TABLE \"" + TABLE_DROPBOX_SYNC + "\" (" +
				"\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
				"\"" + COL_PATH + "\" TEXT NOT NULL, " +
				"\"" + COL_MODIFIED + "\" DATETIME, " +
				"\"" + COL_ISSYNCED + "\" BOOL NOT NULL, " +
				"\"" + COL_ISDELETEDLOCALLY + "\" BOOL NOT NULL, " +
				"\"" + COL_ISDIRECTORY + "\" BOOL NOT NULL DEFAULT 0" +
				")";

		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is no migration: an upgrade leaves an empty table and loses every stored record.
		logger.debug("Upgrading database from " + oldVersion + " to " + newVersion);
		// Drop table
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DROPBOX_SYNC);
		// Create database
		onCreate(db);
	}

	/**
	 * Empties the table but keeps its schema; AUTOINCREMENT keeps new ids from reusing deleted
	 * ones.
	 */
	public void removeAll() {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();
			database.delete(TABLE_DROPBOX_SYNC, null, null);
			database.close();
		}
	}

	/**
	 * Deletes at most one row, since id is the primary key; an unknown id deletes nothing.
	 */
	public void removeById(long id) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();
			database.delete(TABLE_DROPBOX_SYNC, COL_ID + "=?", new String[] {String.valueOf(id)});
			database.close();
		}
	}

	/**
	 * Deletes every row with exactly this path, which may be several, since path is not unique.
	 */
	@Deprecated
	public void removeByPath(final String path) {
		synchronized (syncObject) {
			SQLiteDatabase database = getWritableDatabase();
			database.delete(TABLE_DROPBOX_SYNC, COL_PATH + "=?", new String[]{path});
			database.close();
		}
	}

	/**
	 * With id -1, insert's returned row id is stored back into sync, so a second call updates that
	 * row instead of inserting again; a failed insert returns -1 and leaves the id at -1.
	 */
	public void saveOrUpdate(DropboxSync sync) {
		synchronized (syncObject) {
			SQLiteDatabase database = this.getWritableDatabase();
			String currentDate = null;

			if (sync.getModified() != null) {
				// format receives epoch milliseconds as a Number; the pattern keeps whole seconds,
				// so a date at 12:00:00.500 reads back as 12:00:00.
				currentDate = dateFormat.format(sync.getModified().getTime());
			}

			ContentValues values = new ContentValues();
			values.put(COL_PATH, sync.getPath());
			values.put(COL_MODIFIED, currentDate); // SQLite does not support a "TIMESTAMP" column type
			values.put(COL_ISSYNCED, sync.isSynced());
			values.put(COL_ISDELETEDLOCALLY, sync.isDeletedLocally());
			values.put(COL_ISDIRECTORY, sync.isDirectory());

			// create or update
			if (sync.getId() == -1) {
				sync.setId(database.insert(TABLE_DROPBOX_SYNC, null, values));
			} else {
				// An id that matches no row changes nothing and inserts nothing.
				database.update(TABLE_DROPBOX_SYNC, values, COL_ID
						+ "=?", new String[] {String.valueOf(sync.getId())});
			}

			database.close();
		}
	}

	/**
	 * Reads columns by position, so the cursor must come from a query with allColumns. A date that
	 * fails to parse becomes null instead of an error.
	 */
	private DropboxSync cursorToDropboxSync(Cursor cursor) {
		DropboxSync task = new DropboxSync();

		task.setId(cursor.getLong(0));
		task.setPath(cursor.getString(1));

		Date date = null;
		String stringDate = cursor.getString(2);
		if (stringDate != null) {
			try {
				date = dateFormat.parse(stringDate);
			} catch (ParseException e) { /* ignore */ }
		}

		task.setModified(date);

		task.setSynced(cursor.getShort(3) == 1 ? true : false);
		task.setDeletedLocally(cursor.getShort(4) == 1 ? true : false);
		task.setDirectory(cursor.getShort(5) == 1 ? true : false);

		return task;
	}

	public List<DropboxSync> getAll() {
		synchronized (syncObject) {
			SQLiteDatabase database = this.getWritableDatabase();
			List<DropboxSync> result = new Vector<DropboxSync>();
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns, null, null, null, null, null);
			// On an empty table isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				result.add(cursorToDropboxSync(cursor));
				cursor.moveToNext();
			}

			cursor.close();

			Collections.sort(result, new PathComparator());
			return result;
		}
	}

	/**
	 * Returns every row with exactly this path, unsorted; more than one entry means the path is
	 * duplicated.
	 */
	public List<DropboxSync> getByPath(final String path) {
		synchronized (syncObject) {
			SQLiteDatabase database = this.getReadableDatabase();
			List<DropboxSync> result = new Vector<DropboxSync>();
			Cursor cursor = database.query(TABLE_DROPBOX_SYNC, allColumns, COL_PATH + "=?", new String[] {path}, null, null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				result.add(cursorToDropboxSync(cursor));
				cursor.moveToNext();
			}

			cursor.close();
			return result;
		}
	}

	/**
	 * Returns every path that is stored more than once.
	 */
	public List<String> getPathDuplicates() {
		synchronized (syncObject) {
			SQLiteDatabase database = this.getReadableDatabase();
			List<String> result = new Vector<String>();
			// Counts rows per path; for rows with paths a, a and b it yields (2, a) and (1, b),
			// and only a is kept.
			Cursor cursor = database.rawQuery("SELECT count(*), " + COL_PATH + " FROM " + TABLE_DROPBOX_SYNC + " GROUP BY " + COL_PATH, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				long count = cursor.getLong(0);
				String path = cursor.getString(1);

				if (count > 1 && !result.contains(path)) {
					result.add(path);
				}

				cursor.moveToNext();
			}

			cursor.close();
			return result;
		}
	}
}
