/*
 * Defines the SQLite file, its version and the six tables (localfiles, remotefiles, documents,
 * musics, videos, facebook) through SQLiteOpenHelper. The platform calls onCreate once, when the
 * file does not exist yet, and calls onUpgrade when DATABASE_VERSION rises above the stored
 * version. Upgrading drops every table and rebuilds it, so all stored rows are lost.
 */
package com.orange.labs.myfileseverywhere.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orange.labs.myfileseverywhere.Debugger;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	private static final String DATABASE_NAME = "FilesDatabase.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes all data.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * The UNIQUE File_Uri makes a second insert of the same uri fail, so the insert returns -1.
	 */
	private static final String DATABASE_LOCAL_CREATE = "CREATE TABLE localfiles ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "Name TEXT, Size INTEGER,"
			+ "Last_Modified INTEGER,"
			+ "File_Uri TEXT UNIQUE,"
			+ "Thumbnails_Uri TEXT,"
			+ "Folder_Name TEXT, device_name TEXT"
			+ ");";

	private static final String DATABASE_REMOTE_CREATE = "CREATE TABLE remotefiles ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Name TEXT, "
			+ "Size INTEGER, "
			+ "Last_Modified INTEGER, "
			+ "Thumbnails_Name TEXT, "
			+ "Thumbnails_Uri TEXT, "
			+ "device_name TEXT, "
			+ "ip_address TEXT);";

	/**
	 * File_Url and Facebook_Id are both UNIQUE, so a photo is stored once by either key.
	 */
	private static final String DATABASE_FACEBOOK = "CREATE TABLE facebook ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "File_Url TEXT UNIQUE,"
			+ "Thumbnails_Uri TEXT,"
			+ "Facebook_Id TEXT UNIQUE"
			+ ");";

	/**
	 * Last_Modified is TEXT here, while localfiles and remotefiles store it as INTEGER.
	 */
	private static final String DATABASE_DOCUMENTS = "CREATE TABLE documents ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "Name TEXT, Size INTEGER,"
			+ "Last_Modified TEXT,"
			+ "File_Uri TEXT UNIQUE,"
			+ "device_name TEXT,"
			+ "file_extension TEXT, ip_address TEXT"
			+ ");";
	
	private static final String DATABASE_MUSICS = "CREATE TABLE musics ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "Name TEXT, Size INTEGER,"
			+ "Last_Modified TEXT,"
			+ "File_Uri TEXT UNIQUE,"
			+ "device_name TEXT,"
			+ "file_extension TEXT, ip_address TEXT"
			+ ");";
	
	private static final String DATABASE_VIDEOS = "CREATE TABLE videos ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "Name TEXT, Size INTEGER,"
			+ "Last_Modified TEXT,"
			+ "File_Uri TEXT UNIQUE,"
			+ "device_name TEXT,"
			+ "file_extension TEXT, ip_address TEXT"
			+ ");";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_LOCAL_CREATE);
		db.execSQL(DATABASE_REMOTE_CREATE);
		db.execSQL(DATABASE_DOCUMENTS);
		db.execSQL(DATABASE_MUSICS);
		db.execSQL(DATABASE_VIDEOS);
		db.execSQL(DATABASE_FACEBOOK);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Debugger.log(DatabaseHelper.class.getName(), "Upgrading database from version " + 
				oldVersion + " to " + newVersion	+ ", which will destroy all old data");
		// DROP ... IF EXISTS lets the loop run even when some tables are missing.
		for (String table : new String[] {"localfiles", "remotefiles", "documents", "musics", "videos", "facebook"}) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
