/*
 * Defines shared names and numbers for the database layer: two SharedPreferences keys for the
 * shared-folder list, two shared lists of Long values, and fixed column positions used to read
 * cursors from each table by index. The positions follow each table's column order from its CREATE
 * statement, so they hold for full-row queries and for projections that list the same leading
 * columns.
 */
package com.orange.labs.myfileseverywhere.database;

import java.util.ArrayList;

public interface DatabaseConstants {

	// For SharedPreferences list files.
	public static final String SHARED_FOLDER_PREFRENCES = "Shared_Folders_Prefrences";
	public static final String SHARED_FOLDER_PATHS = "Shared_Folders_Paths";

	// Shared lists of lastModified and remoteFileSize values
	public static final ArrayList<Long> lastModified = new ArrayList<>();
	public static final ArrayList<Long> remoteFileSize = new ArrayList<>();

	/* FACEBOOK TABLE ATTRIBUTES */
	public static final int FACEBOOK_ID = 0;
	public static final int FACEBOOK_FILE_URL = 1;
	public static final int FACEBOOK_THUMBNAILS_URI = 2;
	public static final int FACEBOOK_PHOTO_ID = 3;

	/* LOCAL TABLE ATTRIBUTES */
	public static final int LOCAL_FILE_ID = 0;
	public static final int LOCAL_FILE_NAME = 1;
	public static final int LOCAL_FILE_SIZE = 2;
	public static final int LOCAL_FILE_LAST_MODIFIED = 3;
	public static final int LOCAL_FILE_URI = 4;
	public static final int LOCAL_THUMBNAILS_URI = 5;
	public static final int LOCAL_FOLDER_NAME = 6;
	public static final int LOCAL_DEVICE_NAME = 7;
	public static final int LOCAL_ACTUAL_NAME = 8;

	/* REMOTE TABLE ATTRIBUTES */
	public static final int REMOTE_FILE_ID = 0;
	public static final int REMOTE_FILE_NAME = 1;
	public static final int REMOTE_FILE_SIZE = 2;
	public static final int REMOTE_FILE_LAST_MODIFIED = 3;
	public static final int REMOTE_THUMBNAILS_NAME = 4;
	public static final int REMOTE_THUMBNAILS_URI = 5;
	public static final int REMOTE_DEVICE_NAME = 6;
	public static final int REMOTE_IP_ADDRESS = 7;
	
	/* DOCUMENT TABLE ATTRIBUTES */
	public static final int DOCUMENT_ID = 0;
	public static final int DOCUMENT_NAME = 1;
	public static final int DOCUMENT_SIZE = 2;
	public static final int DOCUMENT_LASTMODIFIED = 3;
	public static final int DOCUMENT_URI = 4;
	public static final int DOCUMENT_DEVICE = 5;
	public static final int DOCUMENT_EXTENSION = 6;
	public static final int DOCUMENT_IP = 7;
	
	/* MUSIC TABLE ATTRIBUTES */
	public static final int MUSIC_ID = 0;
	public static final int MUSIC_NAME = 1;
	public static final int MUSIC_SIZE = 2;
	public static final int MUSIC_LASTMODIFIED = 3;
	public static final int MUSIC_URI = 4;
	public static final int MUSIC_DEVICE = 5;
	public static final int MUSIC_EXTENSION = 6;
	public static final int MUSIC_IP = 7;

}
