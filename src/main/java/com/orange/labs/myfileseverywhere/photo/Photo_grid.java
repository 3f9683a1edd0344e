/*
 * Shows a grid of photo thumbnails taken from Photo_Constants.thumbnailsUris and, on a tap, opens
 * the full photo in one of three ways. Local photos are looked up in the localfiles table and
 * opened at once. Remote ones are fetched over HTTP from the device that holds them, on a worker
 * thread. Thumbnails in a facebook folder are downloaded by an AsyncTask, and thumbnails flagged
 * in DUPLICATE_EXISTANCE go to a duplicate screen instead. Background work reports back through
 * broadcasts, which the receiver registered between onResume and onPause turns into grid
 * refreshes, progress-bar changes or the opening of a just-received image, and through a Handler
 * that shows errors as toasts.
 */
package com.orange.labs.myfileseverywhere.photo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.cloud.UserPass;
import com.orange.labs.myfileseverywhere.cloud.facebook.HttpFetch;
import com.orange.labs.myfileseverywhere.database.DatabaseConstants;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;
import com.webtrends.mobile.android.WebtrendsActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo_grid extends WebtrendsActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DatabaseConstants{//
	
	/**
	 * Public and static, so the adapter from the latest onCreate can be reached without an
	 * instance. It reads thumbnailsUris directly, so changes to that list appear after
	 * invalidateViews.
	 */
	public static ImageAdapter myImageAdapter;
	private final String TAG="Photo_gridview";
	private Bitmap bm;
	private ImageView largePhoto;
	private Uri selectedPhotoUri;
	private TextView noPhoto;	
	private String selectedIpAddress;
	private int id=0;//a unique Id for each request
	/**
	 * Set by receiving to the chosen download target, even when that file already exists and
	 * nothing is copied. The receiver opens it when the single-image broadcast arrives.
	 */
	private File myFile;
	/**
	 * Shown only for remote taps, but the Handler and the receiver dismiss it, so both rely on a
	 * remote fetch having created it first.
	 */
	private ProgressDialog myProgressDialog;
	private ProgressBar myProgressBar;
	private DatabaseHandler myDatabaseHandler;
	private GridView myGridView;
	
	//Broadcast receivers
	private final BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Debugger.log(TAG,"Action is: " + intent.getAction());
			// Sent by receiveFile after a remote image is saved. With no target file chosen, only
			// the dialog is dismissed.
			if(intent.getAction().equals("com.orange.labs.myfileseverywhere.single.image.received")){
				if(myFile!=null){
					final Uri received=Uri.fromFile(myFile);
					// Polls once a second until ReaderThread finishes, so the image opens only
					// after the reader pass. The poll runs on its own thread, so the main thread
					// is not blocked; the image then opens on the main thread.
					new Thread(new Runnable(){
						public void run(){
							while(ReaderThread.isReaderThreadRunning){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							runOnUiThread(new Runnable(){
								public void run(){
									openMyImage(received);
									myProgressDialog.dismiss();
								}
							});
						}
					}).start();
					// Returning here leaves the dialog for the UI runnable to dismiss once the
					// image has opened.
					return;
				}
				myProgressDialog.dismiss();
			}
			else if(intent.getAction().equals("com.orange.labs.myfileseverywhere.refresh.gridview")){
				// The bar hides only when no receiver thread, reader thread or download is active.
				// Otherwise it keeps its current state.
				if((ReceiverThread.numberOfReceiverThreads==0)&&!(ReaderThread.isReaderThreadRunning)&&!(UserPass.somethinIsDownloading)){
					myProgressBar.setVisibility(View.GONE);
				}
				
				// The no-photo label is only hidden here. Showing it again is done by onResume.
				if(myGridView.getCount()>0){
					noPhoto.setVisibility(View.GONE);
				}
				// Redraws the visible cells, so getView reloads thumbnails from the current list.
				myGridView.invalidateViews();
			}
			else if(intent.getAction().equals("com.orange.labs.photo.refresh.receiver")){
				// Sent by the refresh menu item. The bar stays up until a later grid refresh finds
				// all background work finished.
				myProgressBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	//Handler ----------------------------------------------------**
	private final Handler messageHanlder=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Any message first dismisses the dialog, so a failed remote fetch does not leave it
			// spinning.
			if(myProgressDialog.isShowing()){
				myProgressDialog.dismiss();
			}
			// What 0 with a text carries an exception message from the worker thread. The two
			// known texts get a hint, e.g. "Operation time out" becomes "Operation time out.
			// Please try again".
			if(msg.what==0&&msg.obj!=null){
				// Matches only the refused-connection text for the selected device on port 8080.
				// Any other refusal text gets the plain toast.
				if(msg.obj.equals("Connection to http://"+selectedIpAddress+":8080 refused")){
					Toast.makeText(Photo_grid.this,"" +msg.obj+". Please check if the server is running on the other device", Toast.LENGTH_SHORT).show();
				}
				else if(msg.obj.equals("Operation time out")){
					Toast.makeText(Photo_grid.this,"" +msg.obj+". Please try again", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(Photo_grid.this,""+msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	//End of Handler---------------------------------------------**
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout_gridview);
		myProgressBar=(ProgressBar)findViewById(R.id.photo_progressbar);
		
		// The adapter reads the Gallery1 style attributes in its constructor and is attached to
		// the grid after the views are looked up.
		myImageAdapter = new ImageAdapter(this);
		noPhoto=(TextView)findViewById(R.id.nophoto);
		myGridView=(GridView)findViewById(R.id.gridview);
		myGridView.setOnItemClickListener(this);
		myGridView.setAdapter(myImageAdapter);
	}

	@Override
	public void onResume(){//register broadcast
		super.onResume();
		// One receiver serves three actions. The single unregisterReceiver call in onPause removes
		// all three registrations.
		registerReceiver(myBroadcastReceiver,new IntentFilter("com.orange.labs.myfileseverywhere.single.image.received"));
		registerReceiver(myBroadcastReceiver,new IntentFilter("com.orange.labs.myfileseverywhere.refresh.gridview"));
		registerReceiver(myBroadcastReceiver,new IntentFilter("com.orange.labs.photo.refresh.receiver"));
		// The attributes are obtained and recycled at once, with no value read.
		TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
		ta.recycle();
		// Restores the bar from the shared flags, because broadcasts sent while the activity was
		// paused were not received.
		if((ReceiverThread.numberOfReceiverThreads==0)&&!(ReaderThread.isReaderThreadRunning)&&!(UserPass.somethinIsDownloading)){
			myProgressBar.setVisibility(View.GONE);
		}
		else{
			myProgressBar.setVisibility(View.VISIBLE);
		}
		myGridView.invalidateViews();
		// The count is the size of thumbnailsUris, as reported by the adapter.
		if(myGridView.getCount()==0){
			noPhoto.setVisibility(View.VISIBLE);
		}
		else{
			noPhoto.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(myBroadcastReceiver);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// The position indexes thumbnailsUris directly, since the adapter's items and ids are the
		// positions themselves.
		Uri aUri=Photo_Constants.thumbnailsUris.get(position);
		
		// Turns the thumbnail's last path segment into the key used by DUPLICATE_EXISTANCE. For
		// example, "My%20Photo%2C1.jpgTH.png" becomes "My Photo,1.jpg"; only spaces and commas are
		// unescaped.
		String aUriEscapeString=Photo_grid.fileNamefromPath(aUri.toString());
		aUriEscapeString=aUriEscapeString.replace("TH.png", "").replace("%20", " ").replace("%2C", ",");
		// The shared handler may be closed, so it is opened before any query.
		myDatabaseHandler=DatabaseHandler.getInstance();
		if(!myDatabaseHandler.isDatabaseOpen()){
			myDatabaseHandler.open();
		}
		// A duplicate entry takes precedence over the folder-based cases below. Size and name come
		// from localfiles first, and from remotefiles only when no local row has this thumbnail.
		// With no row in either table, the unescaped key is sent as the name and no size is
		// passed.
		if(Photo_Constants.DUPLICATE_EXISTANCE.get(aUriEscapeString)!=null){
			Debugger.log(TAG,"thumnails: " +aUri);
			Intent duplicateIntent=new Intent(this, Duplicate_Activity.class);
			Cursor myCursor = myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM localfiles WHERE Thumbnails_Uri=?", new String[]{aUri.toString()});
			if(myCursor.getCount()>0){
				myCursor.moveToFirst();
				String fileSize=myCursor.getString(LOCAL_FILE_SIZE);
				duplicateIntent.putExtra("Size", fileSize);
				aUriEscapeString=myCursor.getString(LOCAL_FILE_NAME);
			}
			else{
				myCursor.close();
				myCursor = myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM remotefiles WHERE Thumbnails_Uri=?", new String[]{aUri.toString()});
				if(myCursor.getCount()>0){
					myCursor.moveToFirst();
					String fileSize=myCursor.getString(REMOTE_FILE_SIZE);
					duplicateIntent.putExtra("Size", fileSize);
					aUriEscapeString=myCursor.getString(REMOTE_FILE_NAME);
				}
			}
			duplicateIntent.putExtra("DuplicateName",aUriEscapeString);
			startActivity(duplicateIntent);
			myCursor.close();
		}
		else if(Photo_grid.getFolder(aUri.toString()).equals("LocalThumbnails")){
			Cursor myCursor = myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM localfiles WHERE Thumbnails_Uri=?", new String[]{aUri.toString()});
			if(myCursor!=null){
				myCursor.moveToFirst();
				selectedPhotoUri =Uri.parse(myCursor.getString(LOCAL_FILE_URI));
			}
			
			openMyImage(selectedPhotoUri);
			
			myCursor.close();
		}
		else if(Photo_grid.getParentFolder(aUri.toString()).equals("RemoteThumbnails")){
			Cursor myCursor = myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM remotefiles WHERE Thumbnails_Uri=?", new String[]{aUri.toString()});
			if(myCursor!=null){
				myCursor.moveToFirst();
				selectedPhotoUri =Uri.parse(myCursor.getString(REMOTE_THUMBNAILS_URI));
				selectedIpAddress=myCursor.getString(REMOTE_IP_ADDRESS);
			}
			// Shown before the thread starts, so it exists by the time the worker reports back
			// through the receiver or the Handler.
			myProgressDialog=ProgressDialog.show(this, "", getString(R.string.wait_title_string));
			myProgressDialog.setCancelable(true);
			// Network I/O runs off the main thread. Any failure, including a wrong status or
			// clientid, becomes a what-0 message whose text the Handler shows.
			new Thread(new Runnable(){
				
				public void run(){
					try{
						receiveFile(selectedIpAddress,Photo_grid.fileNamefromPath(selectedPhotoUri.toString()),"Image");
					}catch(Exception e){
						Message myMessage=new Message();
						myMessage.obj=e.getMessage();	
						myMessage.what=0;
						messageHanlder.sendMessage(myMessage);
					}
				}
			}).start();
			myCursor.close();
		}
		else if(Photo_grid.getFolder(aUri.toString()).equals("facebook")){
			// FacebookDownloader shows its own dialog, downloads the photo and opens it.
			new FacebookDownloader(aUri).execute();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A dialog that is already showing is shown again when the configuration changes.
		if(myProgressDialog!=null&&myProgressDialog.isShowing()){
			myProgressDialog.show();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public void onClick(View v) {

		if(v!=null){
			Intent intent=new Intent();
			final MimeTypeMap mime=MimeTypeMap.getSingleton();
			// The MIME type is guessed from the file extension. With an unknown extension nothing
			// is started.
			String type=mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(selectedPhotoUri.getPath()));
			if (type != null) { 
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(selectedPhotoUri, type);
				startActivityForResult(intent,1);
			}
		}
		else{
			Toast.makeText(this, "No image has been selected", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openMyImage(Uri myFileUri) {
		Intent intent=new Intent(this, Fullscreen_Image.class);
		// The URI is passed as a Parcelable extra named PhotoPath.
		intent.putExtra("PhotoPath", myFileUri);
		startActivity(intent);
	}

	
	/**
	 * Returns the second-to-last '/'-separated segment, e.g. "/a/LocalThumbnails/x.png" gives
	 * "LocalThumbnails". A path with a single segment throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFolder(String path){
		String slash="/";
		String[] parts=path.split(slash);
		return parts[parts.length-2];
	}
	/**
	 * Returns the third-to-last segment, used to match the grandparent folder of remote
	 * thumbnails.
	 */
	public static String getParentFolder(String path){
		String slash="/";
		String[] parts=path.split(slash);
		return parts[parts.length-3];
	}
	/**
	 * Returns the last segment. Because split drops trailing empty strings, "/a/b/" yields "b".
	 */
	public static String fileNamefromPath(String path){
		String slash="/";
		String[] parts=path.split(slash);
		return parts[parts.length-1];
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sets selectedPhotoUri for onClick, then decodes the file at a quarter of its width and
	 * height (inSampleSize 4) to limit memory. Read errors are only logged.
	 */
	public void setMyImage(File imageFile) {
		selectedPhotoUri = Uri.fromFile(imageFile);
		try { 
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize = 4;
			FileInputStream in = new FileInputStream(imageFile);
			BufferedInputStream buf = new BufferedInputStream(in);
			bm = BitmapFactory.decodeStream(buf, null, options);
			largePhoto.setImageBitmap(bm);
			largePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
			in.close();
			buf.close();
		} catch (Exception e) {
			Debugger.log("Error reading file", e.toString());
		}
	}
	
	/**
	 * Serves one ImageView per entry of thumbnailsUris and decodes the thumbnail file on every
	 * getView call, with no cache.
	 */
	public class ImageAdapter extends BaseAdapter {
		int imageBackground;
		private final Context ctx;
		public ImageAdapter(Context c) {
			ctx = c;

			TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
			// The resource id of the first Gallery1 attribute, or 1 when it is not set.
			imageBackground = ta.getResourceId(0, 1);
			ta.recycle();
		}
		@Override
		public int getCount() {
			return Photo_Constants.thumbnailsUris.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The URI's string form is used as a file path only to read the file's length.
			File temFile=new File(Photo_Constants.thumbnailsUris.get(position).toString());
			ImageView iv;
			// Recycled cells are reused as they are. New ones get an 85x85 pixel cell with 8
			// pixels of padding, cropped to fill.
			if (convertView == null) {
				iv = new ImageView(ctx);
				iv.setLayoutParams(new AbsListView.LayoutParams(85, 85));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(8,8,8,8);
			} else {
				iv = (ImageView) convertView;
			}
			
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Files over 2048000 bytes are decoded at half width and height, e.g. a 1600x1200
			// image becomes 800x600.
			if(temFile.length()>2048000){
				options.inSampleSize=2;
			}
			else{
				options.inSampleSize=1;
			}
			
			// bm is the activity's shared field, so it ends up holding the last decoded thumbnail.
			bm=BitmapFactory.decodeFile(Photo_Constants.thumbnailsUris.get(position).getPath(),options);
			iv.setImageBitmap(bm);
			return iv;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	// Only broadcasts; this activity's receiver reacts by showing the progress bar.
	    	sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
	        break;
	    default:
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Posts one request to the peer's SINGLEDOEVERYTHING path, naming the wanted file in a
	 * URL-encoded thumbnailsName header, and saves the body under
	 * PHOTOSAVING_DIRECTORY/deviceName. A malformed URI returns without a request or broadcast,
	 * and other errors reach the caller.
	 */
	private void receiveFile(String ipAddress,String fileNameorpath,String type) throws Exception{
		HttpClient client=new DefaultHttpClient();
		try{
		HttpPost connectionRequest=new HttpPost();
		connectionRequest.setURI(new URI("http://"+ipAddress+":"+ServerConstants.PORT+"/"+ServerConstants.SINGLEDOEVERYTHING));
		connectionRequest.setHeader("thumbnailsName", URLEncoder.encode(fileNameorpath));
		connectionRequest.setHeader("filetype",type);
		
		// The first request of an instance uses id 0.
		String idText=ServerStarter.ipAddress+(id++);
		connectionRequest.setHeader("clientid", idText);
		
		HttpResponse generalResponse = client.execute(connectionRequest);
		// Only a 200 whose echoed clientid equals the one sent is processed; any other response is
		// reported as an error.
		if(generalResponse.getStatusLine().getStatusCode()==200&&generalResponse.getFirstHeader("clientid").getValue().equals(idText)){
			// The reply must carry filetype, deviceName and fileSize headers. getFirstHeader
			// returns null for an absent one, so getValue fails and the error reaches the Handler.
			String fileType = generalResponse.getFirstHeader("filetype").getValue();
			String deviceName=generalResponse.getFirstHeader("deviceName").getValue();
			File downloadDir = new File(Photo_Constants.PHOTOSAVING_DIRECTORY+"/"+deviceName);
			// deviceName comes from the peer. A value that resolves outside the photo directory,
			// such as "../x", is refused before anything is written.
			if(!isInsideFolder(new File(Photo_Constants.PHOTOSAVING_DIRECTORY), downloadDir)){
				throw new IOException("Invalid device name: "+deviceName);
			}
			// A non-numeric fileSize throws NumberFormatException before any bytes are read.
			long fileSize=Long.parseLong(generalResponse.getFirstHeader("fileSize").getValue());
			InputStream in =generalResponse.getEntity().getContent();
			// The TH.png suffix is stripped so the saved name matches the full file, e.g.
			// "a.jpgTH.png" is saved as "a.jpg".
			receiving(in,fileNameorpath.replace("TH.png", ""),fileSize,downloadDir);
			// Asks readers to rescan, with onlyTemp set, before the image broadcast. The receiver
			// then waits for ReaderThread before opening the file.
			sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader").putExtra("onlyTemp", true));			
			if(fileType.equals("Image")){
				sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.single.image.received"));
			}
		}
		else{
			throw new IOException("The file could not be fetched: "+generalResponse.getStatusLine());
		}
		
		}catch(URISyntaxException e){
			//Ignore
		}catch(Exception e){
			throw e;	
		}finally{
			// Runs in finally, so the connection is released on success and on failure alike.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The added separator stops a sibling such as /photos2 from passing as inside /photos.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException{
		String basePath=base.getCanonicalPath();
		String targetPath=target.getCanonicalPath();
		String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
		return targetPath.equals(basePath)||targetPath.startsWith(prefix);
	}
	
	/**
	 * Returns false when the folder cannot be created, the name leaves downloadDir, or the file
	 * already exists. An existing file is never overwritten. It returns true after the
	 * number-format and state exceptions it catches, and IOExceptions are rethrown; a copy cut
	 * short is removed first.
	 */
	public boolean receiving(InputStream in,String fileName,long fileSize,File downloadDir)throws IOException{
		try{
		boolean result = false;
			Debugger.log(TAG,"The directory is: " + downloadDir.toString());
			// Only a SecurityException makes this return false. If mkdirs fails in another way,
			// createNewFile below throws an IOException to the caller.
			if(!downloadDir.exists()){
			try{
				downloadDir.mkdirs();
			}catch(SecurityException e){
				Debugger.log(TAG,"Folder cannot be created");
				return result;
			}
			}
			Debugger.log(TAG,"downloadDir exists: "+ downloadDir.exists());
			File targetFile= new File(downloadDir + "/" + fileName);
			// Rejects a fileName whose separators or ".." would place the file outside
			// downloadDir. The stream is closed before returning.
			if(!isInsideFolder(downloadDir, targetFile)){
				Debugger.log(TAG,"Invalid file name: "+fileName);
				in.close();
				return result;
			}
			myFile= targetFile;
		
			if(!myFile.exists()){
				myFile.createNewFile();
				Debugger.log(TAG,"file created: "+Uri.fromFile(myFile));			
				
				// Copies in 64 KB chunks until read returns -1, so the whole body is written
				// whatever size was announced.
				byte[] buffer = new byte[1024 * 64];
				int bytesRead;
				FileOutputStream fos = new FileOutputStream(myFile);
				Debugger.log(TAG,"download starting");
				try{
					while((bytesRead = in.read(buffer)) > -1) {
						fos.write(buffer, 0, bytesRead);
					}
					fos.flush();
				}catch(IOException e){
					// A copy cut short is removed, so that the next tap fetches it again.
					fos.close();
					myFile.delete();
					throw e;
				}finally{
					// Runs on success too. Closing fos a second time after a failure has no
					// further effect.
					fos.close();
					in.close();
				}
			}else{
				//File already there, nothing to download
				in.close();
				return result;
			}
		}catch(NumberFormatException e){
			Debugger.log(TAG,"NumberFormatException Caught");
			e.printStackTrace();
		}catch(IllegalStateException e){
			Debugger.log(TAG,"IllegalStateException Caught");
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			Debugger.log(TAG,"FileNotFoundException Caught");
			e.printStackTrace();
			throw e;
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			Debugger.log(TAG,"Exception Caught");
		}
		
		Debugger.log(TAG,"download completed");
		return true;
	}
	
	/**
	 * The lookup and download run on a background thread between the dialog shown in onPreExecute
	 * and the one dismissed in onPostExecute or onCancelled.
	 */
	private class FacebookDownloader extends AsyncTask<String, String, Uri>{
		private Uri thumbnailsUri;
		private ProgressDialog facebookProgressDialog;
		public FacebookDownloader(Uri thumbnailsUri){
			this.thumbnailsUri=thumbnailsUri;
		}
		@Override
		protected void onPreExecute() {
			facebookProgressDialog=ProgressDialog.show(Photo_grid.this, "", Photo_grid.this.getString(R.string.wait_title_string));
		}
		@Override
		protected  Uri doInBackground(String... params) {
			// myDatabaseHandler is assigned in onItemClick before this task is started.
			Cursor cursor=myDatabaseHandler.fetchFacebookPhoto(thumbnailsUri.toString());
			String fileUrl=cursor.getString(FACEBOOK_FILE_URL);
			String photoId=cursor.getString(FACEBOOK_PHOTO_ID);
			cursor.close();
			File facebookDir=new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
			if(!facebookDir.exists()){
				facebookDir.mkdirs();
			}
			// The name is built from the photo id, so a photo already saved is opened without
			// downloading it again.
			File file=new File(Photo_Constants.PHOTOSAVING_DIRECTORY+"/"+"facebookIMG"+photoId+".jpg");
			if(!file.exists()){
				try {
					file.createNewFile();
					FileOutputStream fos=new FileOutputStream(file);
					InputStream fin=HttpFetch.fetch(fileUrl);
					byte [] buffer=new byte[1024*64];
					int downloadedBytes=0;
					while((downloadedBytes=fin.read(buffer))>-1){
						fos.write(buffer,0,downloadedBytes);
					}
					fin.close();
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// A copy cut short is removed, so that the next tap fetches it again.
					file.delete();
					// Cancelling makes onCancelled run instead of onPostExecute, which dismisses
					// the dialog and shows a toast; the null return is not delivered.
					cancel(true);
					e.printStackTrace();
					return null;
					}
			}
			return Uri.fromFile(file);
			
		}
		@Override
		protected void onPostExecute(Uri result) {
			// The same rescan request as after a remote download, sent before the viewer opens.
			Photo_grid.this.sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader").putExtra("onlyTemp", true));
			Photo_grid.this.openMyImage(result);
			if(facebookProgressDialog!=null&&facebookProgressDialog.isShowing()){
				facebookProgressDialog.dismiss();
			}
		}
		@Override
		protected void onCancelled() {
			if (facebookProgressDialog.isShowing()) {
				facebookProgressDialog.dismiss();
			}
			Toast.makeText(Photo_grid.this, "Operation cancelled" , Toast.LENGTH_SHORT).show();
		}
	}
	
}
