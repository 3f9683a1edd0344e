package com.orange.labs.myfileseverywhere.photo;

import android.net.Uri;
import android.os.Environment;

import com.orange.labs.myfileseverywhere.wifi.server.handlers.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *         This class holds all constants, which used through the photo functionality.
 *         Normally it includes action names (when some activity sends a broadcast),
 *         folder paths and collections of files.
 */
public class Photo_Constants {

    /* Action constants */
    public static final String NO_NEED_FOR_DUPLICATE = "com.orange.labs.myfileseverywhere.no.duplicate.activity";
    /**
     * Each action string must match the receivers' intent filters exactly. They do not all share
     * one prefix.
     */
    public static final String REFRESH_GRIDVIEW = "com.orange.labs.myfileseverywhere.refresh.gridview";
    public static final String BROADCAST_REFRESH_READER = "com.orange.labs.photo.refresh.reader";
    public static final String BROADCAST_REFRESH_RECEIVER = "com.orange.labs.photo.refresh.receiver";
    public static final String SINGLE_FILE_ERROR = "com.orange.labs.myfileseverywhere.single.error";
    public static final String SINGLE_IMAGE_RECEIVED = "com.orange.labs.myfileseverywhere.single.image.received";
    public static final String SINGLE_VIDEO_RECEIVED = "com.orange.labs.single.video.received";
    public static final String SINGLE_DOCUMENT_RECEIVED = "com.orange.labs.single.document.received";
    public static final String SINGLE_MUSIC_RECEIVED = "com.orange.labs.single.music.received";
    public static final String EXIT_ACTION = "com.orange.labs.myfileseverywhere.exit";
    public static final String START_SERVER_ACTION = "com.orange.labs.myfileseverywhere.start";
    public static final String REM_CLI_ACTION = "com.orange.labs.myfileseverywhere.client.start";

    /* File readers constants */
    public static final int FILEREADERNOT= 1;

    /* File collections */
    public static ArrayList<File> pics = new ArrayList<File>();
    /**
     * These collections are static and mutable and are shared across the process. The synchronized
     * methods below lock on Photo_Constants.class, and only access made through them is serialized
     * by that lock.
     */
    public static ArrayList<Uri> thumbnailsUris = new ArrayList<Uri>();
    public static ArrayList<Uri> remoteDuplicateUris = new ArrayList<Uri>();
    public static ArrayList<Uri> facebookUris = new ArrayList<Uri>();
    public static ArrayList<String> localThumbnailsName = new ArrayList <String> ();
    public static ArrayList<String> thumbnailsName = new ArrayList <String> ();
    public static ArrayList<Uri> duplicateRemoteUri = new ArrayList<Uri>();
    /**
     * LinkedHashMap keeps its entries in insertion order.
     */
    public static LinkedHashMap<Uri, File> thumbnail_downloadedfile = new LinkedHashMap<Uri, File>();

    /* Folder paths */
    public static final String PHOTOPATH = Environment.getExternalStorageDirectory()+"/Photo";
    /**
     * Paths are built once, when the class loads, from the external storage directory at that
     * moment. Only SDCARD ends with a slash.
     */
    public static final String PICTURESPATH = Environment.getExternalStorageDirectory()+"/Pictures";
    public static final String CAMERAPATH = Environment.getExternalStorageDirectory()+"/DCIM";
    public static final String MEDIA = Environment.getExternalStorageDirectory()+"/Media";
    public static final String FACEBOOKDIR = Environment.getExternalStorageDirectory() + "/Media/facebook";
    public static final String REMOTE_MEDIA = Environment.getExternalStorageDirectory()+"/Media/RemoteThumbnails";
    public static final String SDCARD = Environment.getExternalStorageDirectory()+ "/";
    public static Files  sharedFiles = new Files();
    public static final String PHOTO_THUMBNAILS = Environment.getExternalStorageDirectory() + "/Media/LocalThumbnails";
    public static final String TEMP_FILES = Environment.getExternalStorageDirectory() + "/Media/TempFiles";
    /**
     * Target folder for photos saved from the full-screen view; it is created on the first save if
     * it is missing.
     */
    public static final String PHOTOSAVING_DIRECTORY = Environment.getExternalStorageDirectory() + "/UbiUnified";

    /* Other constants */
    public static long ADDED_SUFFIIX = 0;
    public static Map <String, File> THUMBNAILSNAME_FILE = new HashMap <String, File> ();
    /**
     * Keyed by String, unlike the Uri lists. putToDuplicateExistance only ever stores true, so an
     * absent key means the name was never recorded.
     */
    public static Map <String, Boolean> DUPLICATE_EXISTANCE = new HashMap <String, Boolean> ();
    public static Map <String, Boolean> REMOTE_DUPLICATE_EXIST = new HashMap <String, Boolean> ();
  

    /**
     * Gets the file registered under the specified thumbnail name.
     * @param tName specified thumbnail name to find a file.
     * @return the file we are looking for, or null if there is none.
     */
    public static synchronized File getFileFromThumbnailsUri (String tName) {
        // HashMap.get returns null for an unknown name.
        return THUMBNAILSNAME_FILE.get(tName);
    }


    /**
     * Adds new Uri, which corresponds to the file, which was thumbnailed.
     * @param wantedUri adds new Uri to the collection of Uris.
     */
    public static synchronized void addToThumbnailsUri (Uri wantedUri) {
        // Duplicates are kept; the list does not check whether the Uri is already present.
        thumbnailsUris.add(wantedUri);
    }
    
    /**
     * Adds array of Uris to the collection of all Uris.
     * @param wantedArray gets which Uri we want to add.
     */
    public static synchronized void addArrayToThumbnailsUri (ArrayList<Uri> wantedArray) {
        thumbnailsUris.addAll(wantedArray);
    }

   /**
    * Adds new Uri to the already scanned list of performed facebook uris.
    * @param facebookUri specifies Uri of the facebook one to be placed to the allready scanner list of facebook files.
    */
    public static synchronized void addToFacebookUri (Uri facebookUri) {
        facebookUris.add(facebookUri);
    }
    
    /**
     * Add new element to the list of uris, which represent duplicates on remote devices (servers).
     * @param anyUri specifies the Uri of the file, which was scaned to the buffer of remote duplicates.
     */
    public static synchronized void addToduplicateUri (Uri anyUri){
        // This list is also emptied when a photo is deleted from the full-screen view.
        remoteDuplicateUris.add(anyUri);
    }

    /**
     * Adding a key that is already present leaves its value at true.
     */
    public static synchronized void putToDuplicateExistance (String key) {
        DUPLICATE_EXISTANCE.put(key, true);
    }

}
