/*
 * Shows every stored copy of one photo, matched by name and size, across remote devices, the local
 * database and Facebook, and opens the copy the user picks full screen. On each resume a
 * background thread runs getOrders, which fills m_orders from up to three tables and posts
 * returnRes to the UI thread to refill the adapter and close the wait dialog. A click on a remote
 * copy fetches the full file over HTTP through receiveFile and receiving, and this activity's own
 * broadcast receiver then opens the saved file. Facebook copies are fetched by FacebookDownloader,
 * and local copies open at once. Errors from the download thread reach the UI as toasts through
 * messageHanlder.
 */
package com.orange.labs.myfileseverywhere.photo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.cloud.facebook.HttpFetch;
import com.orange.labs.myfileseverywhere.database.DatabaseConstants;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The fields below are shared between the UI thread, the background query thread and the download
 * thread.
 */
public class Duplicate_Activity extends ListActivity{
	
	private final String TAG = "Duplicate_Activity";
	private DatabaseHandler myDatabaseHandler;
	
	/**
	 * Shown by onResume while the query runs and dismissed by returnRes.
	 */
	private ProgressDialog m_ProgressDialog = null; 
    private OrderAdapter m_adapter;
    private Runnable viewOrders;
    
    /**
     * Rebuilt by getOrders on each resume; onListItemClick indexes it by row position, which works
     * because returnRes adds its items to the adapter in the same order.
     */
    private ArrayList<Order> m_orders = null;
    
    /**
     * Name and size from the launching intent are the match keys of every query; size stays a
     * string because it is passed as a query argument.
     */
    private String duplicateName;
    private String duplicateSize;
    /**
     * Set on each list click and read later by the download thread and by the error handler.
     */
    private Uri selectedPhotoUri;
    private String selectedIpAddress;
    /**
     * Download dialog, closed by messageHanlder on error or by the broadcast receiver on success.
     */
    private ProgressDialog myProgressDialog;
    /**
     * Last file chosen by receiving; the broadcast receiver opens it.
     */
    private File myFile;
    private int id=0;
    /**
     * Passed to Fullscreen_Image; cleared on every resume and set only when the receiver opens a
     * downloaded remote file.
     */
    private boolean isRemoteDuplicate;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duplicate);
		
		myDatabaseHandler = DatabaseHandler.getInstance();

		// The launching intent must carry extras, since getExtras returns null when there are
		// none.
		duplicateName = getIntent().getExtras().getString("DuplicateName");
		duplicateSize = getIntent().getExtras().getString("Size");
		
		Debugger.log(TAG, "file size is: " + duplicateSize);
		Debugger.log(TAG, "file name is: " + duplicateName);
		
		m_orders = new ArrayList<Order>();

        // The adapter is built over this first list; getOrders later assigns a new list, which is
        // why returnRes copies items into the adapter one by one.
        this.m_adapter = new OrderAdapter(this, R.layout.row, m_orders);
        setListAdapter(this.m_adapter);
        
      //register for receiving following action from server
      			registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.myfileseverywhere.single.image.received"));
      			// One receiver handles both actions; it is registered here and unregistered in
      			// onDestroy, so it stays active while the activity is paused.
      			registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.myfileseverywhere.no.duplicate.activity"));
	}
    
    /**
     * Runs on the UI thread after getOrders; the list is cleared before refilling so rows from an
     * earlier resume are not repeated.
     */
    private final Runnable returnRes = new Runnable() {
        	
        @Override
        public void run() {  
            m_adapter.clear();
            if(m_orders != null && m_orders.size() > 0){
                for(int i=0;i<m_orders.size();i++)
                m_adapter.add(m_orders.get(i));
            }
            m_ProgressDialog.dismiss();
            m_adapter.notifyDataSetChanged();
        }
    };
	
	/**
	 * Runs on the background thread. The thumbnail suffix is cut off to get the stored name, so
	 * "beach.jpgTH.png" is looked up as "beach.jpg". An exception stops the gathering early, but
	 * the rows found so far are still shown.
	 */
	private void getOrders(String dName, String dSize){
		Cursor myCursor;
		try{
			if(!myDatabaseHandler.isDatabaseOpen())
			 	 myDatabaseHandler.open();
			 // Passing null columns returns every column, so the DatabaseConstants indexes refer
			 // to the table's full column order.
			 myCursor =myDatabaseHandler.getDatabase().query("remotefiles", null, "Name=? AND Size=?",
																										new String [] {dName.split("TH.png")[0],dSize},
																										null, null, null);
			 // A fresh list is assigned here rather than the old one cleared, because the adapter
			 // still holds that old list.
			 m_orders = new ArrayList<Order>();
			 
			 if(myCursor != null){
				 Debugger.log(TAG, "Cursour count: " + myCursor.getCount());
				 while(myCursor.moveToNext()){
					 Order o1 = new Order();
					 o1.setThumbnailsUri(Uri.parse(myCursor.getString(DatabaseConstants.REMOTE_THUMBNAILS_URI)));
					 o1.setFileUri(Uri.parse(myCursor.getString(DatabaseConstants.REMOTE_THUMBNAILS_URI)));
					 o1.setFileName(myCursor.getString(DatabaseConstants.REMOTE_FILE_NAME));
					 o1.setFileSize(myCursor.getString(DatabaseConstants.REMOTE_FILE_SIZE));
					 o1.setDeviceName(myCursor.getString(DatabaseConstants.REMOTE_DEVICE_NAME));
					 // Only remote rows carry an IP address, and onListItemClick uses it to reach
					 // the device's server.
					 o1.setIpAddress(myCursor.getString(DatabaseConstants.REMOTE_IP_ADDRESS));
					 m_orders.add(o1);
				 }
			 }
			 myCursor.close();
			 
			 // Same keys against the local table; these rows get no IP address.
			 myCursor =myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM localfiles WHERE Name=? AND Size=?",
					 new String[]{dName.split("TH.png")[0],dSize});

			 
			 if(myCursor != null){
				 while(myCursor.moveToNext()){
					 Debugger.log(TAG, "myCursor.getString(DatabaseConstants.LOCAL_FILE_SIZE)= " + myCursor.getString(DatabaseConstants.LOCAL_FILE_SIZE));
					 Order o1 = new Order();
					 o1.setFileUri(Uri.parse(myCursor.getString(DatabaseConstants.LOCAL_FILE_URI)));
					 o1.setFileName(myCursor.getString(DatabaseConstants.LOCAL_FILE_NAME));
					 o1.setFileSize(myCursor.getString(DatabaseConstants.LOCAL_FILE_SIZE));
					 o1.setDeviceName(myCursor.getString(DatabaseConstants.LOCAL_DEVICE_NAME));
					 o1.setThumbnailsUri(Uri.parse(myCursor.getString(DatabaseConstants.LOCAL_THUMBNAILS_URI)));
					 
					 m_orders.add(o1);
				 }
			 }
			 myCursor.close();
			 
			 //retrieve facebook files
			 if(dName.contains("facebookIMG")){
				 
				 // The Facebook id is the text after the last "facebookIMG", minus ".jpg":
				 // "facebookIMG12345.jpg" splits into "" and "12345.jpg" and becomes "12345".
				 String [] split = dName.split("facebookIMG");
				 
				 myCursor =myDatabaseHandler.getDatabase().rawQuery("SELECT * FROM facebook WHERE Facebook_Id=?", 
						 new String[]{split[split.length-1].replace(".jpg", "")});

				 
				 if(myCursor != null){
					 while(myCursor.moveToNext()){
						 Order o1 = new Order();
						 o1.setFileUri(Uri.parse(myCursor.getString(DatabaseConstants.FACEBOOK_FILE_URL)));
						 o1.setThumbnailsUri(Uri.parse(myCursor.getString(DatabaseConstants.FACEBOOK_THUMBNAILS_URI)));
						 o1.setFileName(dName);
						 // "Unknown" is the marker getView checks to skip number formatting.
						 o1.setFileSize("Unknown");
						 o1.setDeviceName("Facebook");
						 o1.setThumbnailsUri(Uri.parse(myCursor.getString(DatabaseConstants.FACEBOOK_THUMBNAILS_URI)));
						 
						 m_orders.add(o1);
					 }
				 }
				 myCursor.close();
				 
				 
			 }
		}
	      catch (Exception e) {
	    	  e.printStackTrace();
			Debugger.log("BACKGROUND_PROC", e.getMessage());
	      }
	      // Posted outside the try block so the wait dialog closes even when a query fails.
	      runOnUiThread(returnRes);
	}
	
	/**
	 * Returns the last segment after "/": "/sdcard/a/b.png" gives "b.png"; a path without a slash
	 * is returned whole.
	 */
	public static String fileNamefromPath(String path){
		
       	String slash = "/";
       	String [] temp = path.split(slash);

       	return temp[temp.length-1];
       	
	}
	
	/**
	 * Picks how to open a row from the folders in its thumbnail URI: a grandparent folder
	 * "RemoteThumbnails" means a remote fetch, a parent folder "facebook" means a Facebook
	 * download, and anything else opens the row's file URI directly.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    selectedPhotoUri = m_orders.get(position).getThumbnailsUri();
	    selectedIpAddress = m_orders.get(position).getIpAddress();
	    Debugger.log(TAG,selectedPhotoUri.toString());
	    
	    if(getParentFolder(selectedPhotoUri.toString()).equals("RemoteThumbnails")){
	    	Debugger.log(TAG,"1");
	    	//this folder is remote
	    	//check if it is already in the map
	    	if(Photo_Constants.thumbnail_downloadedfile.containsKey(selectedPhotoUri)){
	    		//the file is already down loaded. 
	    		//just show it
	    		openMyImage(Uri.fromFile(Photo_Constants.thumbnail_downloadedfile.get(selectedPhotoUri)));
	    	}
	    	else{
	    		//download the file from the remote device
	    		myProgressDialog = ProgressDialog.show(this, "", getString(R.string.wait_title_string));
				myProgressDialog.setCancelable(true);
				// The network call runs off the UI thread; any failure is sent to messageHanlder
				// with what set to 0.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Only the thumbnail's file name is sent; the remote server finds the
							// full file from it.
							receiveFile(selectedIpAddress, fileNamefromPath(selectedPhotoUri.toString()), "Image");
						} catch (Exception e) {
							Message myMessage = new Message();
							myMessage.obj = e.getMessage();
							myMessage.what = 0;
							messageHanlder.sendMessage(myMessage);
						}
					}
				}).start();
	    	}
	    }
	    else if(getFolder(selectedPhotoUri.toString()).equals("facebook")){
	    	Debugger.log(TAG, "2");

	    	// The thumbnail URI is the key FacebookDownloader uses to find the photo's row.
	    	new FacebookDownloader(m_orders.get(position).getThumbnailsUri()).execute();
	    	
	    }
	    else{
	    	Debugger.log(TAG, "3");

	    	openMyImage( m_orders.get(position).getFileUri());
	    }
	    
	}
	
	/**
	 * Returns the second segment from the end: "/a/facebook/x.jpg" gives "facebook". A path with
	 * no slash has too few segments and the index goes out of bounds.
	 */
	public static String getFolder(String path){
		
		String slash = "/";
       	String [] temp = path.split(slash);
       
       	return temp[temp.length-2];
	}
	
	/**
	 * Returns the third segment from the end: "/s/RemoteThumbnails/dev/x.png" gives
	 * "RemoteThumbnails".
	 */
	public static String getParentFolder(String path){
		
		String slash = "/";
       	String [] temp = path.split(slash);
       
       	return temp[temp.length-3];
		
	}
	
	private void openMyImage(Uri myFileUri){
		Intent myGoToFullScreenIntent = new Intent(Duplicate_Activity.this, Fullscreen_Image.class);
		myGoToFullScreenIntent.putExtra("isRemoteDuplicate", isRemoteDuplicate);
		// The URI travels as a Parcelable extra under "PhotoPath".
		myGoToFullScreenIntent.putExtra("PhotoPath", myFileUri);
		startActivity(myGoToFullScreenIntent);
	}
	
	private class OrderAdapter extends ArrayAdapter<Order> {

        private final ArrayList<Order> items;
 
        public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            TypedArray styledAttributes = obtainStyledAttributes(R.styleable.Gallery1);
    		styledAttributes.recycle();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row view and inflates the row layout only when none is
                // given.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row, null);
                }
                Order o = items.get(position);
                if (o != null) {
                        TextView filename = (TextView) v.findViewById(R.id.filename);
                        TextView filesize = (TextView) v.findViewById(R.id.filesize);
                        TextView devicename = (TextView) v.findViewById(R.id.devicename);
                        ImageView mt = (ImageView) v.findViewById(R.id.row_icon);
                        
                        if(filename != null)
                        {
                        	// Shows the name without the thumbnail suffix and with two URL escapes
                        	// undone: "My%20trip%2C1TH.png" shows as "My trip1".
                        	filename.setText("Name: " + o.getFileName().replace("TH.png", "").replace("%20", " ").replace("%2C", ""));
                        }
                        if(filesize != null){
                        	// Any value other than "Unknown" must parse as a byte count, which
                        	// Formatter turns into a human-readable unit.
                        	if(!o.getFileSize().equals("Unknown"))
                        		filesize.setText("Size: " + Formatter.formatFileSize(Duplicate_Activity.this, Long.parseLong(o.getFileSize())));
                        	else
                        		filesize.setText("Size: Unknown");
                        }
                        if(devicename != null){
                        	devicename.setText("Device: " + o.getDeviceName());
                        }
                        if(mt != null){
                        	// The thumbnail is decoded from its URI on the UI thread.
                        	mt.setImageURI(items.get(position).getThumbnailsUri());
                        }
                }
                return v;
        }
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	// Matches the registration made in onCreate.
    	unregisterReceiver(myBroadcastReceiver);
    }
	
	@Override
    public void onResume(){
    	// The query runs again on every resume, so the list reflects database changes made while
    	// another screen was open.
    	super.onResume();
    	
    	isRemoteDuplicate = false;
    	viewOrders = new Runnable(){
            @Override
            public void run() {
                    getOrders(duplicateName, duplicateSize);
            }
    };
	
	
	Thread thread =  new Thread(null, viewOrders, "Duplicate Background");
	thread.start();
 
	// Shown after the thread starts; returnRes dismisses it when the rows are ready.
	m_ProgressDialog = ProgressDialog.show(this,    
	      "", getString(R.string.wait_title_string), true);
    }
	
	/**
	 * Posts to the device's server with headers naming the thumbnail, the file type and a client
	 * id. Only a 200 answer whose clientid header echoes that id is accepted; the body is then
	 * saved under PHOTOSAVING_DIRECTORY/deviceName through receiving. The connection manager is
	 * shut down in the finally block on every path.
	 */
	private void receiveFile(String ipAddress, String fileNameorpath, String type) throws Exception{
		
        HttpClient client = new DefaultHttpClient();
        try {
			HttpPost connectionRequest = new HttpPost();
			connectionRequest.setURI(new URI("http://" + ipAddress + ":" + ServerConstants.PORT + "/" + ServerConstants.SINGLEDOEVERYTHING));
			
			// The name is URL-encoded so spaces and commas fit in a header value.
			connectionRequest.setHeader("thumbnailsName", URLEncoder.encode(fileNameorpath));
			connectionRequest.setHeader("filetype", type);
			String idText = ServerStarter.ipAddress + id++;
			connectionRequest.setHeader("clientid", idText);

        	HttpResponse generalResponse = client.execute(connectionRequest);
        	
        	int statusCode = generalResponse.getStatusLine().getStatusCode();

			// The echoed client id ties this response to this request.
			if(statusCode == 200 && generalResponse.getFirstHeader("clientid").getValue().equals(idText))
			{
				String fileType = generalResponse.getFirstHeader("filetype").getValue();
				
				String deviceName = generalResponse.getFirstHeader("deviceName").getValue();
				File downloadDir = new  File(Photo_Constants.PHOTOSAVING_DIRECTORY + "/" + deviceName);
				// deviceName comes from the response, so a value such as "../x" that resolves
				// outside the photo directory is refused; the body is consumed before throwing.
				if(!isWithinDirectory(new File(Photo_Constants.PHOTOSAVING_DIRECTORY), downloadDir))
				{
					generalResponse.getEntity().consumeContent();
					throw new IOException("Invalid device name: " + deviceName);
				}
				
				// A value that is not a number throws here, and the error reaches messageHanlder
				// as a toast.
				long fileSize= Long.parseLong(generalResponse.getFirstHeader("fileSize").getValue());
				
				InputStream in =generalResponse.getEntity().getContent();
				// The file is saved under the name without the thumbnail suffix.
				receiving (in, fileNameorpath.replace("TH.png", ""), fileSize, downloadDir);
				//send intent to mediareader.
				sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader")
				.putExtra("onlyTemp", true));
				
				// Only the "Image" type sends the broadcast that makes the receiver open the file.
				if(fileType.equals("Image"))
					sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.single.image.received"));
			}
			else
			{
				// Any other answer is reported, which also ends the wait dialog.
				throw new IOException("The file could not be fetched: " + generalResponse.getStatusLine());
			}
        } catch (URISyntaxException e) {

		}
        catch(Exception e){
			throw e;
		}
        finally {
        	client.getConnectionManager().shutdown();
        }
	}
	
	/**
	 * Returns false when the folder cannot be created, when the target would fall outside the
	 * folder, or when the file already exists. It returns true after a full copy.
	 */
	public boolean receiving(InputStream in, String fileName, long fileSize, File downloadDir ) throws IOException , Exception{
		
		try {
			if(!downloadDir.exists())
			{
				try{
					downloadDir.mkdirs();
				}
				catch(SecurityException se)
				{
					Debugger.log(TAG, "Folder cannot be created");
					return false;
				}
			}
			
			File targetFile = new File(downloadDir + "/" + fileName);
			if(!isWithinDirectory(downloadDir, targetFile))
			{
				in.close();
				return false;
			}
			// Set before the existence check, so a file already on disk is still the one the
			// receiver opens.
			myFile = targetFile;
			
			if(!myFile.exists() )
			{
				myFile.createNewFile();
				
				byte[] buffer = new byte[65536];
				
 	            FileOutputStream fos = new FileOutputStream(myFile);
 	            
				try {
					while (true) {
						int read = in.read(buffer);

						// read returns -1 at the end of the stream, which ends the copy.
						if (read <= -1)
							break;
						fos.write(buffer, 0, read);
					}
					fos.flush();
				} catch (IOException e) {
					// A copy cut short is removed, so that the next click fetches it again.
					fos.close();
					myFile.delete();
					throw e;
				} finally {
					fos.close();
					in.close();
				}
			}
			else
			{
				in.close();
				return false;
			}
		} 
		catch (NumberFormatException | IllegalStateException ioe) 
		{
			return true;
		}
		catch( IOException io)
		{
			throw io;
		}
		catch(Exception e)
		{
			throw e;
		}
		return true;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so "base/../other" fails the check. The separator is
	 * appended so that "/photos2" does not count as inside "/photos".
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
/**
 * Created as a field on the UI thread, so handleMessage runs there; it closes the download dialog
 * before showing the toast.
 */
private final Handler messageHanlder = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(myProgressDialog.isShowing())
			{
				myProgressDialog.dismiss();
			}
			
			if (msg.what == 0){//0 error message
				if(msg.obj!= null){
					// Two known error texts get an extra hint; any other non-null message is shown
					// as it is.
					if( msg.obj.equals("Connection to http://" + selectedIpAddress + ":8080 refused"))
						Toast.makeText(Duplicate_Activity.this, msg.obj + ". Please check if the server is running on the other device", Toast.LENGTH_SHORT).show();
					else if(msg.obj.equals("Operation time out"))
						Toast.makeText(Duplicate_Activity.this, msg.obj + ". Please try again", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(Duplicate_Activity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();

				}
			}
		}
	};

	//receiver to open the full screen for the file received from the device having the file. 
	private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Sent by receiveFile after an image download; the media reader is refreshed before
			// the file opens.
			if(intent.getAction().equals("com.orange.labs.myfileseverywhere.single.image.received"))
			{
				//notify medialreader
				sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader")
				.putExtra("onlyTemp", true));
				
				// Null until a download has chosen a file, in which case only the dialog is
				// closed.
				if(myFile!=null)
				{
					isRemoteDuplicate = true;
					openMyImage(Uri.fromFile(myFile));
				}
				myProgressDialog.dismiss();
			}
			else if(intent.getAction().equals("com.orange.labs.myfileseverywhere.no.duplicate.activity")){
				// Other components can close this screen by sending this action.
				Duplicate_Activity.this.finish();
			}
		}
	};
	
	/**
	 * Fetches the full Facebook photo for a thumbnail URI into PHOTOSAVING_DIRECTORY as
	 * "facebookIMG" plus the photo id plus ".jpg", and reuses that file when it already exists.
	 */
	private class FacebookDownloader extends AsyncTask <String, String, Uri>{
		
		private ProgressDialog facebookProgressDialog ;
		private Uri thumbnailsUri;
		
		public FacebookDownloader(Uri thumbnailsUri){
			this.thumbnailsUri = thumbnailsUri;
		}
		
		@Override
		protected void onPreExecute(){
			facebookProgressDialog = ProgressDialog.show(Duplicate_Activity.this, "", Duplicate_Activity.this.getString(R.string.wait_title_string));
		}

		@Override
		protected Uri doInBackground(String... params) {
			
			Debugger.log(TAG, "thumbnails url= " + thumbnailsUri.toString());
			
			// The photo's row is found by the thumbnail URI string.
			Cursor cur = myDatabaseHandler.fetchFacebookPhoto(thumbnailsUri.toString());
			Debugger.log(TAG, "corusor length= " + cur.getColumnCount());
			Debugger.log(TAG, "corusor length= " + cur.getCount());
			
			String fileUrl = cur.getString(DatabaseConstants.FACEBOOK_FILE_URL);
			String photoId = cur.getString(DatabaseConstants.FACEBOOK_PHOTO_ID);
			cur.close();
			
			File facebookDir = new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
			
			if(!facebookDir.exists())
			{
				facebookDir.mkdirs();
			}
			// The name uses the same "facebookIMG" prefix that getOrders looks for in photo names.
			File file = new File(Photo_Constants.PHOTOSAVING_DIRECTORY + "/" + "facebookIMG" + photoId + ".jpg");
			
			if(!file.exists())
			{
				try {
					file.createNewFile();
					byte[] buffer = new byte[65536];
					FileOutputStream fos = new FileOutputStream(file);
					InputStream fin = HttpFetch.fetch(fileUrl);
					
					
					while (true) 
					{
						int read = fin.read(buffer);
						
						if (read <= -1)
							break;
						fos.write(buffer, 0, read);
					}
					
					fin.close();
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// A copy cut short is removed, so that the next click fetches it again.
					file.delete();
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
					cancel(true);
					e.printStackTrace();
					return null;
				}
			}
			
			return Uri.fromFile(file);
		}
		
		@Override
        protected void onPostExecute(Uri result) 
		{
			// The media reader is refreshed before the downloaded file opens.
			sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader")
			.putExtra("onlyTemp", true));
			
			openMyImage(result);
			
			if(facebookProgressDialog != null && facebookProgressDialog.isShowing())
			{
				facebookProgressDialog.dismiss();
			}
        }
		
		@Override
		protected void onCancelled (){
			// Closes the wait dialog and tells the user the fetch stopped.
			if(facebookProgressDialog.isShowing())
				facebookProgressDialog.dismiss();
			
			Toast.makeText(Duplicate_Activity.this, "Operation cancelled", Toast.LENGTH_SHORT).show();
		}
		
	}
}
