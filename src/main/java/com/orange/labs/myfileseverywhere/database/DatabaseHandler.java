/*
 * Gives the app one handle onto the SQLite file built by DatabaseHelper, with insert, update,
 * delete, query and duplicate-check methods over the local, remote, documents, musics, videos and
 * facebook tables. getInstance(Context) must run first and open() must follow before any other
 * method, since the static database field stays null until open() sets it. Inserts pass
 * ContentValues keyed by column names, and row ids go back to callers for later update, delete or
 * single-row fetch by _id. Every query method returns a live Cursor, and the caller has to close
 * it.
 */
package com.orange.labs.myfileseverywhere.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.orange.labs.myfileseverywhere.Debugger;

public class DatabaseHandler {

	/* FILES ATTRIBUTE */
	public static final String FILE_ROWID = "_id";
	public static final String FILE_NAME = "Name";
	public static final String FILE_SIZE = "Size";
	public static final String FILE_LAST_MODIFIED = "Last_Modified";
	public static final String FILE_EXTENSION = "file_extension";

	/* LOCAL FILES TABLE ATTRIBUTES */
	public static final String LOCAL_TABLE_NAME = "localfiles";
	public static final String FILE_URI = "File_Uri";
	public static final String THUMBNAILS_URI = "Thumbnails_Uri";
	public static final String FOLDER_NAME = "Folder_Name";

	/* REMOTE FILES TABLE ATTRIBUTES */
	public static final String REMOTE_TABLE_NAME = "remotefiles";
	public static final String THUMBNAILS_NAME = "Thumbnails_Name";

	/* FACEBOOK PHOTOS NAME TABLE ATTRIBUTES */
	public static final String FACEBOOK_TABLE_NAME = "facebook";
	public static final String FILE_URL = "File_Url";
	public static final String PHOTO_ID = "Facebook_Id";
	public static final String DEVICE_NAME = "device_name";
	public static final String IP_ADDRESS = "ip_address";
	
	
	// Others tables
	public static final String DOCUMENT_TABLE_NAME = "documents";
	public static final String MUSICS_TABLE_NAME = "musics";
	public static final String VIDEOS_TABLE_NAME = "videos";
	
	//Database variables
	private static SQLiteDatabase database;
	private static DatabaseHandler globalDatabase = null;
	private DatabaseHelper dbHelper;
	private static final String TAG = "DatabaseHelper";
	/**
	 * Kept only to build a DatabaseHelper when the connection is opened or reopened.
	 */
	private final Context context;

	public DatabaseHandler(Context ctx) {
		this.context = ctx;
		Debugger.log(TAG, "Constructor!!!!!!!!!");
	}

	/**
	 * Only the first call creates the instance, so the first Context is the one kept and later
	 * ones are ignored. It does not open the database.
	 */
	public static DatabaseHandler getInstance(Context context) {
		if (globalDatabase == null) {
			globalDatabase = new DatabaseHandler(context);
		}
		Debugger.log(TAG, "getinstance with context");
		return globalDatabase;
	}

	/**
	 * Returns null until getInstance(Context) has been called once.
	 */
	public static DatabaseHandler getInstance() {
		if (globalDatabase != null) {
			Debugger.log(TAG, "getinstance without context");
			return globalDatabase;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new helper each time; on the first run getWritableDatabase triggers
	 * DatabaseHelper.onCreate to create all tables.
	 */
	public DatabaseHandler open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Once closed, the methods that check isOpen() reopen the connection, but the others use the
	 * closed handle as is.
	 */
	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * SQLiteDatabase.insert returns the new _id, or -1 when the insert fails, for example when the
	 * same File_Uri is already in localfiles, since that column is UNIQUE.
	 */
	public synchronized long addNewLocalRow(String fileName, long fileSize, long lastModified, String uri,
			String thumbnailsUri, String folderName, String deviceName) {
		ContentValues initialValues = createLocalContentValues(fileName, 
				fileSize, lastModified, uri, thumbnailsUri, folderName, deviceName);

		Debugger.log(TAG, "File added to local table");

		return database.insert(LOCAL_TABLE_NAME, null, initialValues);
	}

	/**
	 * _id is left out so SQLite assigns it through AUTOINCREMENT.
	 */
	private ContentValues createLocalContentValues(String fileName, long fileSize, long lastModified,
			String uri, String thumbnailsUri, String folderName, String deviceName) {
		ContentValues values = new ContentValues();
		values.put(FILE_NAME, fileName);
		values.put(FILE_SIZE, fileSize);
		values.put(FILE_LAST_MODIFIED, lastModified);
		values.put(FILE_URI, uri);
		values.put(THUMBNAILS_URI, thumbnailsUri);
		values.put(FOLDER_NAME, folderName);
		values.put(DEVICE_NAME, deviceName);
		return values;
	}
	
	/**
	 * lastModified is a String here because the documents, musics and videos tables declare
	 * Last_Modified as TEXT.
	 */
	public synchronized long addDocumentRow(String fileName, long fileSize, String lastModified, String uri,
			String deviceName, String fileExtension, String ipAdress) {
		ContentValues initialValues = createDocumentContentValues(fileName, 
				fileSize, lastModified, uri, deviceName, fileExtension, ipAdress);
		Debugger.log(TAG, "Added to Dowcument");
		return database.insert(DOCUMENT_TABLE_NAME, null, initialValues);
	}
	
	private ContentValues createDocumentContentValues(String fileName, long fileSize, String lastModified,
			String uri, String deviceName, String fileExtension, String ipAdress) {
		ContentValues values = new ContentValues();
		values.put(FILE_NAME, fileName);
		values.put(FILE_SIZE, fileSize);
		values.put(FILE_LAST_MODIFIED, lastModified);
		values.put(FILE_URI, uri);
		values.put(DEVICE_NAME, deviceName);
		values.put(FILE_EXTENSION, fileExtension);
		values.put(IP_ADDRESS, ipAdress);
		return values;
	}
	
	/**
	 * Uses the document value builder because the musics table has the same columns as documents.
	 */
	public synchronized long addMusicRow(String fileName, long fileSize, String lastModified, String uri,
			String deviceName, String fileExtension, String ipAdress) {
		ContentValues initialValues = createDocumentContentValues(fileName, 
				fileSize, lastModified, uri, deviceName, fileExtension, ipAdress);
		Debugger.log(TAG, "Added to Musics");
		return database.insert(MUSICS_TABLE_NAME, null, initialValues);
	}
	
	public synchronized long addVideoRow(String fileName, long fileSize, String lastModified, String uri,
			String deviceName, String fileExtension, String ipAdress) {
		ContentValues initialValues = createDocumentContentValues(fileName, 
				fileSize, lastModified, uri, deviceName, fileExtension, ipAdress);
		Debugger.log(TAG, "Added to Videos");
		return database.insert(VIDEOS_TABLE_NAME, null, initialValues);
	}


	// Add new row to remote files table
	public synchronized long addNewRemoteRow(String fileName, long fileSize, long lastModified,
			String thumbnailsName, String thumbnailsUri, String deviceName, String ipAdress) {
		ContentValues initialValues = createRemoteContentValues(fileName, 
				fileSize, lastModified, thumbnailsName, thumbnailsUri, deviceName, ipAdress);

		Debugger.log(TAG, "File added to remote table");

		return database.insert(REMOTE_TABLE_NAME, null, initialValues);
	}

	private ContentValues createRemoteContentValues(String fileName, long fileSize, long lastModified,
			String thumbnailsName, String thumbnailsUri, String deviceName, String ipAddress) {
		ContentValues values = new ContentValues();
		values.put(FILE_NAME, fileName);
		values.put(FILE_SIZE, fileSize);
		values.put(FILE_LAST_MODIFIED, lastModified);
		values.put(THUMBNAILS_NAME, thumbnailsName);
		values.put(THUMBNAILS_URI, thumbnailsUri);
		values.put(DEVICE_NAME, deviceName);
		values.put(IP_ADDRESS, ipAddress);
		return values;
	}

	// Add new row to facebook file table
	public synchronized long addNewFacebookRow(String fileUrl, String thumbnailsUri, String photoId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(FILE_URL, fileUrl);
		initialValues.put(THUMBNAILS_URI, thumbnailsUri);
		initialValues.put(PHOTO_ID, photoId);

		return database.insert(FACEBOOK_TABLE_NAME, null, initialValues);
	}

	// Update existing row to local files table
	public boolean updateLocalRow(long rowIndex, String fileName, long fileSize, int lastModified,
			String fileUri, int isItLocal, String thumbnailsUri, String folderName, String deviceName) {
		// The int lastModified widens to long for the shared builder. The result is true only if a
		// row with that _id existed, so an unknown id gives false.
		ContentValues updateValues = createLocalContentValues(fileName, fileSize, lastModified,
				fileUri, thumbnailsUri, folderName, deviceName);
		return database.update(LOCAL_TABLE_NAME, updateValues, FILE_ROWID + "=" + rowIndex,
				null) > 0;
	}

	// Update existing row to remote files table
	public boolean updateRemoteRow(int rowIndex, String fileName, long fileSize, int lastModified,
			String fileUri, String thumbnailsUri, String deviceName, String ipAddress) {
		ContentValues updateValues = createRemoteContentValues(fileName, fileSize, lastModified,
				fileUri, thumbnailsUri, deviceName, ipAddress);
		return database.update(REMOTE_TABLE_NAME, updateValues, FILE_ROWID + "=" + rowIndex, null) > 0;
	}

	// Delete row from database
	public boolean deleteRow(long rowId, String tableName) {
		return database.delete(tableName, FILE_ROWID + "=" + rowId, null) > 0;
	}

	// Return all files in local files table
	public Cursor fetchAllLocalDataBase() {
		// Does not reopen a closed connection, unlike the other fetch methods; columns come back
		// in the LOCAL_* index order 0 to 6.
		return database.query(LOCAL_TABLE_NAME, new String[] { FILE_ROWID, FILE_NAME, FILE_SIZE,
				FILE_LAST_MODIFIED, FILE_URI, THUMBNAILS_URI, FOLDER_NAME }, null, null, null, null, null);
	}

	// Return all files in remote files table
	public Cursor fetchAllRemoteDataBase() {
		// This handles a closed connection only; the static handle must have been opened once, or
		// the isOpen() call has no object to run on.
		if (!database.isOpen()) {
			this.open();
		}
		return database.query(REMOTE_TABLE_NAME, new String[] { FILE_ROWID, FILE_NAME, FILE_SIZE,
				FILE_LAST_MODIFIED, THUMBNAILS_NAME, THUMBNAILS_URI }, null, null, null, null,
				null);
	}

	// Return all photos in facebook files table
	public Cursor fetchAllFacebookDataBase() {
		if (!database.isOpen()) {
			this.open();
		}
		// A null projection returns every column in table order, which matches the FACEBOOK_*
		// indexes.
		return database.query(FACEBOOK_TABLE_NAME, null, null, null, null, null, null);
	}
	
	// Return all files in a table
		public Cursor fetchAllFiles(String tableName) {
			if (!database.isOpen()) {
				this.open();
			}
			// Full rows from documents, musics or videos line up with the DOCUMENT_* and MUSIC_*
			// indexes.
			return database.query(tableName, null, null, null, null, null, null);
		}

	// Return local file from local files table
	public Cursor fetchLocal(long rowId) throws SQLException {
		if (!database.isOpen()) {
			this.open();
		}
		// Filtering on the primary key yields at most one row. If none matches, moveToFirst
		// returns false and the cursor stays empty, so the caller must check before reading.
		Cursor mCursor = database.query(true, LOCAL_TABLE_NAME, new String[] { FILE_ROWID,
				FILE_NAME, FILE_SIZE, FILE_LAST_MODIFIED, FILE_URI, THUMBNAILS_URI, FOLDER_NAME }, 
				FILE_ROWID + "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Return remote file from remote files table
	public Cursor fetchRemote(long rowId) throws SQLException {
		// Does not reopen the connection first; the result is read with the REMOTE_* indexes 0 to
		// 5.
		Cursor mCursor = database.query(true, REMOTE_TABLE_NAME, new String[] { FILE_ROWID,
				FILE_NAME, FILE_SIZE, FILE_LAST_MODIFIED, THUMBNAILS_NAME, THUMBNAILS_URI }, 
				FILE_ROWID + "=" + rowId, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Removes the rows but keeps the table; returns true only if at least one row was deleted.
	 */
	public boolean deleteTable(String table) {
		return database.delete(table, null, null) > 0;
	}

	public synchronized Cursor fetchFacebookPhoto(String file_thumbnails_name) {
		// The thumbnail value is bound through the ? placeholder, so quotes in it cannot change
		// the SQL.
		Cursor cursor = database.rawQuery("SELECT * FROM facebook WHERE " + THUMBNAILS_URI
				+ "=?", new String[] { file_thumbnails_name });
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Clears all six tables, but only the localfiles count decides the result: if localfiles was
	 * already empty, this returns false even when other tables lost rows.
	 */
	public boolean deleteAll() {
		database.delete(MUSICS_TABLE_NAME, null, null);
		database.delete(VIDEOS_TABLE_NAME, null, null);
		database.delete(DOCUMENT_TABLE_NAME, null, null);
		database.delete(REMOTE_TABLE_NAME, null, null);
		database.delete(FACEBOOK_TABLE_NAME, null, null);
		return database.delete(LOCAL_TABLE_NAME, null, null) > 0;
	}

	public boolean existsLocally(String uri, String tableName) {
		// SQLite column names are case-insensitive, so file_uri matches File_Uri. Only localfiles,
		// documents, musics and videos have that column.
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE file_uri=?",
				new String[] { uri });
		boolean returnedValue = cursor.getCount() > 0 ? true : false;
		cursor.close();
		return returnedValue;
	}

	public boolean existsRemotely(String thumbName, String fileSize, String ipAddress) {
		// fileSize is bound as text, but the Size column has INTEGER affinity, so SQLite converts
		// a numeric string such as "1024" before comparing.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + REMOTE_TABLE_NAME + " WHERE Thumbnails_Name=? AND Size=? AND ip_address=?",
				new String[] { thumbName, fileSize, ipAddress });
		boolean returnedValue = cursor.getCount() > 0 ? true : false;
		cursor.close();
		return returnedValue;
	}

	public boolean isThereADuplicate(String fileName, String fileSize, String tableName) {
		// Reopens in place of calling open(), with the same effect on the shared handle and
		// helper.
		if (!database.isOpen()) {
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		}
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + tableName + " WHERE Name=? AND Size=?" , 
				new String[] { fileName, fileSize });
		boolean returnedValue = cursor.getCount() > 0 ? true : false;
		cursor.close();
		return returnedValue;
	}

	// Check whether a Facebook photo with this id is already in the given table
	public boolean isThereACloudDuplicate(String fileName, String tableName) {
		if (!database.isOpen()) {
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		}
		// For fileName "123" the stored name looked up is facebookIMG123.jpg.
		Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " WHERE Name=?",
				new String[] { "facebookIMG" + fileName + ".jpg" });
		boolean returnValue = cursor.getCount() > 0 ? true : false;
		cursor.close();
		return returnValue;
	}

	// isDatabase open?
	public boolean isDatabaseOpen() {
		// Catches the case where open() has never run and the static handle is still null.
		try {
			return database.isOpen();
		} catch (NullPointerException e) {
			return false;
		}
	}

	// Get database
	public SQLiteDatabase getDatabase() {
		// Exposes the shared static connection, which is null before the first open().
		return database;
	}

	public boolean isThereADuplicateRemotely(String fileName, String fileSize) {
		if (!database.isOpen()) {
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		}
		Cursor cursor = database.rawQuery("SELECT * FROM " + REMOTE_TABLE_NAME
				+ " WHERE Name=? AND Size=?", new String[] { fileName, fileSize });
		// Requires more than one match: with exactly one row of that name and size, the result is
		// false, and with two it is true.
		boolean returnedValue = cursor.getCount() > 1 ? true : false;
		cursor.close();
		return returnedValue;
	}



}
