/*
 * Scans storage folders on a background Runnable, indexes images, documents, music and videos into
 * the database, then rebuilds the shared thumbnail list the photo grid shows. run() walks
 * PHOTOSAVING_DIRECTORY and, unless onlyTemp is set, each folder from ServerConstants.getFolder()
 * through goToDirectory, which calls makeThumbnails for new images and adds database rows for
 * other media. It then reads local, Facebook and remote rows, sorts Facebook and remote entries by
 * whether the handler reports them as duplicates, and refills Photo_Constants.thumbnailsUris. A
 * grid refresh broadcast goes out every tenth thumbnail made and once at the end.
 */
package com.orange.labs.myfileseverywhere.remote.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.database.DatabaseConstants;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.photo.Photo_grid;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReaderThread implements Runnable{
	
	private final Context context;
	
	/**
	 * Static, so it is shared by every instance; run() sets it true on entry and false just before
	 * the final refresh broadcast.
	 */
	public static boolean isReaderThreadRunning = false;
	
	private final String TAG = "ReaderThread";
	
	private final int BUFFERSIZE = 1024;
	
	private final int THUMBNAILS_QUALITY = 100;
	
	/**
	 * Collects local and non-duplicate remote thumbnail URIs during one run; copied into
	 * Photo_Constants.thumbnailsUris at the end.
	 */
	private final ArrayList<Uri> tempThumbnailsUri;
	
	private final ArrayList<Uri> facebookThumbnailsUri;
	
	private DatabaseHandler myDatabaseHandler;
	
	/**
	 * Holds the decoded image only within one makeThumbnails call; recycled after the PNG is
	 * written.
	 */
	private Bitmap imageBitmap;
	
	private boolean onlyTemp = false;
	
	/**
	 * Counts thumbnails made in the current run; reset in run() so the every-tenth refresh starts
	 * over.
	 */
	public int updateTime = 0;
	
	public ReaderThread(Context context){
		tempThumbnailsUri = new ArrayList<Uri>();
		facebookThumbnailsUri = new ArrayList<Uri>();
		this.context = context;
		isReaderThreadRunning = false;
	}
	
	@Override
	public void run() {
		isReaderThreadRunning = true;
		updateTime = 0;
		Debugger.log(TAG, "run!!!");
		myDatabaseHandler = DatabaseHandler.getInstance();
		// Cleared on each run so reusing one instance does not repeat URIs from an earlier scan.
		tempThumbnailsUri.clear();
		facebookThumbnailsUri.clear();
		if (myDatabaseHandler!=null) {
			myDatabaseHandler.open();
			Debugger.log(TAG, "onlyTemp: " + onlyTemp);
			// When onlyTemp is true, only PHOTOSAVING_DIRECTORY is scanned; otherwise the folders
			// from ServerConstants.getFolder() are scanned after it. setOnlyTemp only changes the
			// next run.
			if(onlyTemp){
				goToDirectory(Photo_Constants.PHOTOSAVING_DIRECTORY);
			}
			else{
				goToDirectory(Photo_Constants.PHOTOSAVING_DIRECTORY);
				for(String path : ServerConstants.getFolder()){
					goToDirectory(path);
				}
			}
			Cursor myCursor ;
			if (!myDatabaseHandler.isDatabaseOpen()) {
				myDatabaseHandler.open();
			}
			// Local rows are added first, so local thumbnails lead the final list.
			myCursor = myDatabaseHandler.fetchAllLocalDataBase();
			while (myCursor.moveToNext()) {
				tempThumbnailsUri.add(Uri.parse(myCursor.getString(DatabaseConstants.LOCAL_THUMBNAILS_URI)));
			}
			myCursor.close();
			
			checkFacebookExsitance();
			
			if (!myDatabaseHandler.isDatabaseOpen()) {
				myDatabaseHandler.open();
			}
			myCursor = myDatabaseHandler.fetchAllRemoteDataBase();
			// Checked first because the do-while reads the current row before moveToNext, which
			// would fail on an empty cursor.
			if(myCursor.getCount() > 0){
				myCursor.moveToFirst();
				do{
					// A remote file the handler reports as duplicated neither in localfiles nor
					// among remote rows gets its own thumbnail in the grid.
					if(!myDatabaseHandler.isThereADuplicate(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE) , "localfiles")
							&& !myDatabaseHandler.isThereADuplicateRemotely(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE))){
						tempThumbnailsUri.add(Uri.parse(myCursor.getString(DatabaseConstants.REMOTE_THUMBNAILS_URI)));
					}
					else if (myDatabaseHandler.isThereADuplicateRemotely(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE)) && !myDatabaseHandler.isThereADuplicate(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE), "localfiles")){
						if (Photo_Constants.REMOTE_DUPLICATE_EXIST.get(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME)) == null) {
							Photo_Constants.addToduplicateUri(Uri.parse(myCursor.getString(DatabaseConstants.REMOTE_THUMBNAILS_URI)));
							Photo_Constants.REMOTE_DUPLICATE_EXIST.put(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), true);
							Photo_Constants.putToDuplicateExistance(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME));
						}
					}
					else if (!Photo_Constants.DUPLICATE_EXISTANCE.containsKey(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME)) && myDatabaseHandler.isThereADuplicate(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME), myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE) , "localfiles")){
						Debugger.log(TAG, "Duplicate:" + myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME));
						Photo_Constants.putToDuplicateExistance(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME));
						
					}
				} while(myCursor.moveToNext());
			}
			myCursor.close();
			
			// Final order: local and unique remote thumbnails, then remote duplicates, then
			// Facebook thumbnails.
			Photo_Constants.thumbnailsUris.clear();
			Photo_Constants.addArrayToThumbnailsUri(tempThumbnailsUri);
			Photo_Constants.addArrayToThumbnailsUri(Photo_Constants.remoteDuplicateUris);
			Photo_Constants.addArrayToThumbnailsUri(facebookThumbnailsUri);
			
			isReaderThreadRunning = false;
			
			//refresh the grid view
			context.sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.refresh.gridview"));
		}
	}
	
	/**
	 * Adds a Facebook thumbnail only when the photo id has no cloud duplicate in localfiles;
	 * otherwise records the key "facebookIMG" + id + ".jpg" in DUPLICATE_EXISTANCE. For id 42 that
	 * key is "facebookIMG42.jpg".
	 */
	private void checkFacebookExsitance(){
		Cursor myCursor = myDatabaseHandler.fetchAllFacebookDataBase();
		if(myCursor.getCount() > 0){
			myCursor.moveToFirst();
			do{
				if(!myDatabaseHandler.isThereACloudDuplicate(myCursor.getString(DatabaseConstants.FACEBOOK_PHOTO_ID) , "localfiles")){
					facebookThumbnailsUri.add(Uri.parse(myCursor.getString(DatabaseConstants.FACEBOOK_THUMBNAILS_URI)));
				}
				else if (!Photo_Constants.DUPLICATE_EXISTANCE.containsKey("facebookIMG" + myCursor.getString(DatabaseConstants.FACEBOOK_PHOTO_ID) + ".jpg") && myDatabaseHandler.isThereACloudDuplicate(myCursor.getString(DatabaseConstants.FACEBOOK_PHOTO_ID), "localfiles")){
					Debugger.log(TAG, "Duplicate:" + myCursor.getString(DatabaseConstants.FACEBOOK_PHOTO_ID));
					Photo_Constants.putToDuplicateExistance("facebookIMG" + myCursor.getString(DatabaseConstants.FACEBOOK_PHOTO_ID) + ".jpg");
					
				}
			} while(myCursor.moveToNext());
		}
		myCursor.close();
	}
	
	//walk the directory tree and index images, documents, music and videos
	private void goToDirectory(String path){
		try{
			File f = new File(path);
		    // If path is not a readable directory, listFiles returns null and the exception from
		    // files.length is caught below, skipping that path.
		    File[] files = f.listFiles();
			
			if(files.length == 0){
				return;
			}
			else{
		        for(File fs: files){
		        	if(!fs.isDirectory()){
	        			//check for extension
		        		String fileExtensions;
	    				URI myURI = new URI(Uri.fromFile(fs).toString());
	    				fileExtensions = MimeTypeMap.getFileExtensionFromUrl(myURI.toURL().toString());
	    				if (fileExtensions != null && fileExtensions.equals("")) {
	    					
	    				}
	    				// The value from the MimeTypeMap call is overwritten here, so the text
	    				// after the last dot decides the file type.
	    				fileExtensions = getExtensionFromUri(myURI);
	    				// Files already in localfiles are skipped entirely, so a rescan adds no
	    				// second row or thumbnail for them.
	    				if (!myDatabaseHandler.existsLocally(Uri.fromFile(fs).toString(), "localfiles")) {
	    					for(String extension : UnifiedViewService.imageExtension){
		    					// Case-insensitive match, so "JPG" and "jpg" both count as the
		    					// listed extension.
		    					if(extension.compareToIgnoreCase(fileExtensions)==0 ){
		    						makeThumbnails(fs, extension);
		    					}
		    				}
	    					for (String dextension : UnifiedViewService.docExtension) {
	    						if(dextension.compareToIgnoreCase(fileExtensions)==0 && !myDatabaseHandler.existsLocally(Uri.fromFile(fs).toString(), "documents")){
	    							// Each media list also checks its own table, so a document
	    							// already stored is not added twice. The date is formatted as
	    							// month/day/year with a 24-hour time.
	    							myDatabaseHandler.addDocumentRow(fs.getName(), fs.length() ,new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(fs.lastModified()) + "" , Uri.fromFile(fs).toString() , UnifiedViewService.DEVICENAME , dextension , ServerStarter.ipAddress);
	    							Photo_Constants.sharedFiles.addFile(fs, Uri.fromFile(fs), fs.length() + "", fs.lastModified(), dextension);
	    							Debugger.log(TAG, "Document name: " + fs.getName());
	    						}
							}
	    					for (String dextension : UnifiedViewService.musicExtension) {
	    						if(dextension.compareToIgnoreCase(fileExtensions)==0 && !myDatabaseHandler.existsLocally(Uri.fromFile(fs).toString(), "musics")){
	    							myDatabaseHandler.addMusicRow(fs.getName(), fs.length() ,new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(fs.lastModified()) + "" , Uri.fromFile(fs).toString() , UnifiedViewService.DEVICENAME , dextension , ServerStarter.ipAddress);
	    							Photo_Constants.sharedFiles.addFile(fs, Uri.fromFile(fs), fs.length() + "", fs.lastModified(), dextension);
	    							Debugger.log(TAG, "Audio name: " + fs.getName());
	    						}
							}
	    					for (String dextension : UnifiedViewService.videoExtension) {
	    						if(dextension.compareToIgnoreCase(fileExtensions)==0 && !myDatabaseHandler.existsLocally(Uri.fromFile(fs).toString(), "videos")){
	    							myDatabaseHandler.addVideoRow(fs.getName(), fs.length() ,new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(fs.lastModified()) + "" , Uri.fromFile(fs).toString() , UnifiedViewService.DEVICENAME , dextension , ServerStarter.ipAddress);
	    							Photo_Constants.sharedFiles.addFile(fs, Uri.fromFile(fs), fs.length() + "", fs.lastModified(), dextension);
	    							Debugger.log(TAG, "Video name: " + fs.getName());
	    						}
							}		
	    				}
		        	}
		        	else{
		        		// These folders are not descended into; every other subdirectory is
		        		// scanned recursively, depth first.
		        		if(!fs.getName().equals(".thumbnails") && !fs.getName().equals("TempFiles") && !fs.getPath().equals(Photo_Constants.MEDIA)){
			            	goToDirectory(fs.getPath());
		        		}
		            }
		        }
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
/**
 * Returns the text after the last dot of the URL, e.g. "jpg" for a file named a.b.jpg; with no dot
 * the whole URL comes back, and null if toURL throws.
 */
private String getExtensionFromUri(URI myURI){
	String result = null;
	// Escaped because String.split takes a regular expression, where a bare dot matches any
	// character.
	String dot = "\\.";
	try {
		String imageURI = myURI.toURL().toString();
		String[] splitArray = imageURI.split(dot);
		result = splitArray[splitArray.length-1];
	} catch (Exception e) {
		e.printStackTrace();
	}
	return result;
}

/**
 * Decodes a downsampled image, scales it to a 120x120 PNG under PHOTO_THUMBNAILS, and registers it
 * in the database and the shared Photo_Constants collections.
 */
private void makeThumbnails(File fs, String extension){
	byte[] buffer = new byte[BUFFERSIZE];
	File thumnails = new File(Photo_Constants.PHOTO_THUMBNAILS);
	if(!thumnails.exists()){
		Debugger.log(TAG, "Directory created: " + thumnails.mkdirs());
	}
	try{
		int n;
		Debugger.log(TAG, "File name is: " + fs.getName());
		Debugger.log(TAG, "File size is: " + fs.length());
		FileInputStream fis = new FileInputStream(fs);
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// inSampleSize grows with file size: a 3 MB file gives 3/2 + 4 = 5, a 6 MB file gives 6/2
		// + 10 = 13, 1.5 MB gives 4, and under 1 MB gives 2.
		if(fs.length() >= 2*1024*1024 && fs.length() < 5*1024*1024){
			options.inSampleSize = (int) (fs.length()/(2*1024*1024))+4;
		}
		else if(fs.length() >=5*1024*1024){
			options.inSampleSize = (int) (fs.length()/(2*1024*1024))+10;
		}
		else if(fs.length() >= 1024*1024 && fs.length() < 2*1024*1024){
			options.inSampleSize = 4;
		}
		else{
			options.inSampleSize = 2;
		}
		Debugger.log(TAG, "options: " + options.inSampleSize);
		imageBitmap = BitmapFactory.decodeStream(fis, null, options);
		// Scaling ignores aspect ratio, so every thumbnail is exactly 120x120.
		imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 120, 120, false);

		// Thumbnail name is the source name plus "TH.png", with "%20" and "%2C" turned back into a
		// space and a comma; photo.jpg becomes photo.jpgTH.png.
		String outputFileName = (fs.getName().replace("%20", " ").replace("%2C", ",")) + "TH.png";
		int j=1;
		File outputFile = new File(Photo_Constants.PHOTO_THUMBNAILS+"/"+outputFileName);
		// On a clash the name gets a counter suffix: photo.jpgTH.png(1), then photo.jpgTH.png(2),
		// until a free name is found.
		while(outputFile.exists()){
			outputFile = new File(Photo_Constants.PHOTO_THUMBNAILS+"/"+outputFileName+"("+j+")");
			j++;
		}
		FileOutputStream baos = new FileOutputStream(outputFile);
		imageBitmap.compress(Bitmap.CompressFormat.PNG, THUMBNAILS_QUALITY, baos);
		imageBitmap.recycle();
		while ((n = fis.read(buffer)) > -1){
			baos.write(buffer, 0, n);
		}

		fis.close();
		baos.flush();
		baos.close();
		
		try{
			// split takes a regex, so "UniCopyofphoto.jpg" yields ["", "photo.jpg"] and the stored
			// name is photo.jpg. A name without that marker gives a one-element array, and the
			// catch stores the full name.
			myDatabaseHandler.addNewLocalRow(fs.getName().split("(UniCopyof)")[1], fs.length() , fs.lastModified(), Uri.fromFile(fs).toString(), Uri.fromFile(outputFile).toString(), Photo_grid.getFolder(Uri.fromFile(fs).toString()) , UnifiedViewService.DEVICENAME);
		}
		catch(ArrayIndexOutOfBoundsException e){
			myDatabaseHandler.addNewLocalRow(fs.getName() , fs.length() , fs.lastModified(), Uri.fromFile(fs).toString(), Uri.fromFile(outputFile).toString(), Photo_grid.getFolder(Uri.fromFile(fs).toString()) , UnifiedViewService.DEVICENAME);
		}
		Photo_Constants.addToThumbnailsUri(Uri.fromFile(outputFile));
		// The shared-files entry points at the thumbnail file but keeps the source URI, size and
		// modified time.
		Photo_Constants.sharedFiles.addFile(outputFile, Uri.fromFile(fs), fs.length() + "", fs.lastModified(), extension);

		Photo_Constants.localThumbnailsName.add(outputFile.getName());
		Photo_Constants.THUMBNAILSNAME_FILE.put(outputFile.getName(), fs);
		
		//refresh the grid view every 10 thumbnails
		updateTime++;
		// Broadcasts on the 10th, 20th, ... thumbnail of the run so the grid fills in while the
		// scan continues.
		if(updateTime%10 ==0){
			context.sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.refresh.gridview"));
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	
}

//delete a folder
public void deleteFolder(String path){
	// Deletes children depth first, then the folder itself, since File.delete fails on a non-empty
	// directory. Does nothing if path is missing or is a plain file.
	File deletefolder = new File(path);
	Debugger.log(TAG, deletefolder + "");
	Debugger.log(TAG, "Folder exists: " + deletefolder.exists());
	if(deletefolder.exists() && deletefolder.isDirectory()){
        String[] children = deletefolder.list();
        for (int i = 0; i < children.length; i++) {
        	if(new File(deletefolder, children[i]).isDirectory()){
        		deleteFolder(new File(deletefolder, children[i]).getPath());
        	}	
        	else{
        		new File(deletefolder, children[i]).delete();
        	}
        }
		deletefolder.delete();
		Debugger.log(TAG, "folder deleted");
	}
}

/**
 * Takes effect on the next run() call; a scan already running keeps the value it read.
 */
public void setOnlyTemp(boolean onlyTemp){
	this.onlyTemp = onlyTemp;
}
}
