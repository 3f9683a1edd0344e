/*
 * Holds the path names, header keys, authentication code and port that server and client share,
 * plus a static list of selected folder paths. That list is replaced, read and pruned through
 * synchronized methods, and it converts to and from a newline-joined string.
 */
package com.orange.labs.myfileseverywhere.wifi.server;

import android.os.Environment;

import com.orange.labs.myfileseverywhere.Debugger;

import java.util.ArrayList;

/**
 * Constantes usadas en el servidor y cliente para comunicarse entre si
 */
public class ServerConstants {

	//protocolo
	public static final String PREFIX = "http://";
	/**
	 * Path names without the slash; FileServer mounts each one with a leading slash.
	 */
	public static final String SENDFILENAMES = "sendfilenames";
	public static final String SEND = "send";
	public static final String PREPAREFILES="prepareFiles";
	public static final String SINGLEDOEVERYTHING="singledoeverything";

	//valores
	public static int AUTHENTICATIONCODE = 555555;

	public static final String AUTHCODE = "authCode";
	public static final String SESSIONID = "sessionId";
	public static final String FILES = "files";

	public static final String FILESIZE = "fileSize";
	public static final String FILEPATH = "filePath";
    public static final String FILESNUMBER = "filesnumber";
    public static final String DEVICENAME = "deviceName";
    public static final String MESSAGE="message";
    public static final String THUMBNAILSNAME= "thumbnailsName";
    public static final String CLIENTID= "clientid";
    
	public static final int BUFFERSIZE=65536;
	public static final int PORT = 8080;
	
	public static final String FILETYPE="filetype";
	public static final String REMOTE_THUMBNAILS_PATH = Environment.getExternalStorageDirectory()+"/Media/"+"RemoteThumbnails";
	public static ArrayList<String> ipAddresses= new ArrayList<String>();
	public static int id=0;
	
	//folders
	public static ArrayList<String> selectedFolderPaths = new ArrayList<String>();
	
	public synchronized static void addFolder(ArrayList<String> folderSelection){
		
		selectedFolderPaths.clear();
		selectedFolderPaths.addAll(folderSelection);		
	}
	
	/**
	 * Returns the live list itself, so callers see later changes and can modify it.
	 */
	public synchronized static ArrayList<String> getFolder(){
		return selectedFolderPaths;
	}

	public synchronized static void removeFolder(String folderPath){
		selectedFolderPaths.remove(folderPath);
	}	
	
	/**
	 * Each path gets a trailing newline, e.g. [a, b] gives "a\nb\n"; an empty list gives null, not
	 * an empty string.
	 */
	public static String foldersToString(){
		
		String result=null;
		for(String i:selectedFolderPaths){
			result=(result==null?"":result)+i+"\n";
		}
		
		return result;
		
	}

	/**
	 * split drops trailing empty strings, so foldersToString output round-trips; an empty string
	 * adds one empty path and null throws.
	 */
	public static void stringToFolder(String longString){
		String[]brokenLongString=longString.split("\n");
		selectedFolderPaths.clear();
		for(int i=0;i<brokenLongString.length;i++)
		{
			selectedFolderPaths.add(brokenLongString[i]);
			Debugger.log("Server Cnstants", "brokenLongString[i]= " + brokenLongString[i]);
		}
	}
	
}
