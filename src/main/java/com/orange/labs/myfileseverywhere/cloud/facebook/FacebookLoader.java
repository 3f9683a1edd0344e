/*
 * Background task that copies a signed-in user's Facebook pictures to local storage and records
 * them. doInBackground clears the shared Cloud_Constants.photos, fills it with the user's own
 * photos, appends the photos of each album, then for each entry saves the image under the media
 * facebook folder, adds a database row and registers the file Uri with Photo_Constants,
 * broadcasting a refresh every 15 stored pictures. onPreExecute raises
 * UserPass.somethinIsDownloading; onPostExecute or onCancelled lowers it, and onPostExecute sends
 * a final refresh broadcast.
 */
package com.orange.labs.myfileseverywhere.cloud.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.android.Facebook;
import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.cloud.Cloud_Constants;
import com.orange.labs.myfileseverywhere.cloud.UserPass;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class FacebookLoader extends AsyncTask<String, String, String> {
	private String accessToken;
	private Activity callingActivity;
	private Facebook myFacebook;
	private final String TAG="LoadAlbums"; 

	public FacebookLoader (String accessToken, Activity callingActivity, Facebook globalFacebook) {
		this.accessToken = accessToken;
		this.callingActivity = callingActivity;
		this.myFacebook = globalFacebook;
	}

	@Override
	protected void onPreExecute() {
		UserPass.somethinIsDownloading = true;
	}
	
	@Override
	public String doInBackground(String... params) {
		long startTime, endTime;
		String photos;
		//get ids of albums
		startTime = System.currentTimeMillis();
		// Each load lists the session's photos afresh, so a later sign-in does not add them twice.
		Cloud_Constants.photos.clear();
		// This first request has its own try, so a failure listing the user's own photos still
		// lets the album pass run.
		try {
			Debugger.log(TAG, "Do in the background");
			photos = myFacebook.request("me/photos");
			ArrayList<PhotoDetails> myPhotos = FacebookJSONParser.parsePhotos(photos);
			Cloud_Constants.photos.addAll(myPhotos);
			Debugger.log(TAG, "photos are: "+myPhotos);
		} catch (JSONException e) {
			Debugger.log(TAG, e.getMessage());
		}catch (IOException e) {
			Debugger.log(TAG, e.getMessage());
		}
		try {
			photos = myFacebook.request("me/albums");
			endTime = System.currentTimeMillis();
			Debugger.log(TAG, "Time to download albums="+(endTime-startTime)+"ms");
			//parser
			ArrayList<AlbumDetails> myAlbums = FacebookJSONParser.parseAlbums(photos);
			Debugger.log(TAG, "Time to parse albums="+(endTime-startTime)+"ms");
			for (AlbumDetails album: myAlbums){
				//i can now go and get pictures
				photos = myFacebook.request("[ALBUMID]/photos".replace("[ALBUMID]", album.getId()));
				Debugger.log(TAG, "Time to download photos="+(endTime-startTime)+"ms");
				startTime = endTime;

				ArrayList<PhotoDetails> myPhotos = FacebookJSONParser.parsePhotos(photos);
				Cloud_Constants.photos.addAll(myPhotos);
				// addAll copied the references into the shared list, so clearing the local list
				// leaves the shared one intact.
				myPhotos.clear();

			}
			int counter = 0;
			DatabaseHandler myDatabase = DatabaseHandler.getInstance();
			// The shared database handler is opened only when not already open.
			if(!myDatabase.isDatabaseOpen()){
				myDatabase.open();
			}
			for(PhotoDetails p: Cloud_Constants.photos){
				// Signing out cancels the loader; no more pictures are fetched after that.
				if (isCancelled())
					break;
				Debugger.log(TAG, p.getPictureUrl());

				Debugger.log(TAG, "DownloadImageTask.doInBackground");
				String imageUrl = p.getPictureUrl();
				Debugger.log(TAG, "DownloadImageTask.doInBackground, imageUrl="+imageUrl);

				File facebookDirectory = new File(Photo_Constants.FACEBOOKDIR); //directory, where images will be stored
				if(!facebookDirectory.exists()){
					facebookDirectory.mkdirs();
				}
				
				// Files are named by photo id, so loading the same photo again overwrites the same
				// file.
				File actualImage = new File(Photo_Constants.MEDIA+"/facebook/"+"facebookIMG"+p.getPhotoId()+".jpg");
				if(!actualImage.exists()){
					actualImage.createNewFile();
				}
				try {
					FileOutputStream fos = new FileOutputStream(actualImage);
					InputStream fin = HttpFetch.fetch(imageUrl);
					// Copies in 64 KB chunks until read returns -1 at end of stream.
					byte data[] = new byte[65536];
					int nread = 0;
					while ((nread = fin.read(data)) > -1) {
						fos.write(data,0,nread);
					}
					fin.close();
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// A picture that cannot be fetched is skipped; the others still load.
					Debugger.log(TAG, "Picture skipped: " + e.getMessage());
					// Skipping here also skips the database row, the Uri registration and the
					// counter, so counter counts only stored pictures.
					continue;
				}
					
					myDatabase.addNewFacebookRow(p.getSourceUrl(), Uri.fromFile(actualImage).toString(), p.getPhotoId());
					Photo_Constants.addToFacebookUri(Uri.fromFile(actualImage));
				
				Debugger.log(TAG, "DownloadEpisodeLogoTask.doInBackground, "+"Time to fetch bitmap="+(endTime-startTime)+"ms");
				// counter starts at 0, so refreshes go out after the 1st, 16th, 31st stored
				// picture (counter 0, 15, 30).
				if(counter%15 == 0){
					callingActivity.sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader"));
				}
				counter++;
			}
			String latestStatusMessage = "";
			Debugger.log(TAG, "Time to parse latest status="+(endTime-startTime)+"ms");
			// An empty string means the loop finished; null is returned after a caught exception,
			// though onPostExecute ignores the result either way.
			return latestStatusMessage;
		} catch (Exception e) {
			Debugger.log(TAG, e.getMessage());
			e.printStackTrace();
		}
		return null;

	}

	@Override
	protected void onCancelled() {
		UserPass.somethinIsDownloading = false;
	}

	@Override
	public void onPostExecute(String result) {
		UserPass.somethinIsDownloading = false;
		callingActivity.sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader"));
	}
}
