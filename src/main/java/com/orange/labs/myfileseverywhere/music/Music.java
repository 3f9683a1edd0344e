package com.orange.labs.myfileseverywhere.music;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.database.DatabaseConstants;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Order;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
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

public class Music extends ListActivity {

	private DatabaseHandler myDatabaseHandler;
	private ProgressDialog myProgressDialog;
	private OrderAdapter m_adapter; //custom adapter
	private ArrayList<Order> m_orders; //ArrayList to store info about all the files that were retrieved
	private ListView myListView;
	private TextView noMusic;
	private ProgressBar myProgressBar;
	private Runnable viewOrders;
	private File myFile;
	private Order selectedOrder;
	private String deviceName;
	private String selectedIpAddress;
	private final String TAG = "Music";
	private int id = 0;

	/**
	 * This method is called when the activity is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duplicate);
		
		myDatabaseHandler = DatabaseHandler.getInstance(); //get the databasehandler instance
		myProgressBar =  (ProgressBar) findViewById(R.id.document_progressbar);
		noMusic =  (TextView) findViewById(R.id.nofile);
		noMusic.setText("No Music");
		
		m_orders = new ArrayList<Order>();
		this.m_adapter = new OrderAdapter(this, R.layout.docrow, m_orders); //to modify the listview in the layout
		setListAdapter(m_adapter);
		myListView = getListView();
		
			if(!myDatabaseHandler.isDatabaseOpen()){
				myDatabaseHandler.open();
			}
		
		myProgressBar.setVisibility(View.VISIBLE);
		//To display all the music files stored in the database
		viewOrders = new Runnable() {
			public void run() {
				// This runs off the UI thread. A fresh list of its own is built and returnRes later
				// copies it into the adapter on the UI thread.
				ArrayList<Order> orders = new ArrayList<Order>(); 
				Cursor myCursor = myDatabaseHandler.fetchAllFiles("musics");
	
				if (myCursor != null && myCursor.getCount() > 0) { //check if atleast one file is available
					while (myCursor.moveToNext()) {
						Order o = new Order();
						o.setFileName(myCursor.getString(DatabaseConstants.MUSIC_NAME));
						o.setFileSize(myCursor.getString(DatabaseConstants.MUSIC_SIZE));
						o.setModified(myCursor.getString(DatabaseConstants.MUSIC_LASTMODIFIED));
						o.setDeviceName(myCursor.getString(DatabaseConstants.MUSIC_DEVICE));
						o.setFileExtension(myCursor.getString(DatabaseConstants.MUSIC_EXTENSION));
						o.setFileUri(Uri.parse(myCursor.getString(DatabaseConstants.MUSIC_URI)));
						o.setIpAddress(myCursor.getString(DatabaseConstants.MUSIC_IP));
	
						// Rows equal by Order.equals are listed once.
						if (!orders.contains(o))
							orders.add(o);
					}
				}
				if (myCursor != null)
					myCursor.close();
				
				m_orders = orders;
				runOnUiThread(returnRes); //to update the list
			}
		};

		Thread thread = new Thread(null, viewOrders, "Duplicate Background");
		
		thread.start();
	}
	/**
	 * This method is called when the activity is resumed
	 */
	@Override
	public void onResume() {
		super.onResume();
		//Objects are created that helps this activity to get notified
		registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.myfileseverywhere.refresh.gridview"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.single.music.received"));

	}


	/**
	 * This method is called when the activity is paused
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * To get notified of any updates in the application
	 */
	private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {


		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					"com.orange.labs.myfileseverywhere.refresh.gridview")) {
				Thread thread = new Thread(null, viewOrders, "Duplicate Background");

				thread.start();
			}
			else if (intent.getAction().equals("com.orange.labs.single.music.received") ) {
				
				// This action depends on the dialog, selectedOrder and myFile. These are set by a
				// click on a remote file and by receiving.
				myProgressDialog.dismiss();

				Intent dintent = new Intent(android.content.Intent.ACTION_VIEW);
				// For an extension outside this list the intent carries no data or type.
				if(selectedOrder.getFileExtension().compareToIgnoreCase("mp3") == 0){
					Log.d(TAG, "pdf");
					dintent.setDataAndType(Uri.fromFile(myFile), "audio/mp3");
				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("wav") == 0){
					dintent.setDataAndType(Uri.fromFile(myFile), "audio/wav");
				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("mid") == 0){
					dintent.setDataAndType(Uri.fromFile(myFile), "audio/mid");
				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("ogg") == 0)
				{
					dintent.setDataAndType(Uri.fromFile(myFile), "audio/ogg");
				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("imy") == 0)
				{
					dintent.setDataAndType(Uri.fromFile(myFile), "audio/imy");
				}

				try {
					startActivity(dintent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Music.this,
							"No Application Available to View " + selectedOrder.getFileExtension(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * This method is called to update the listview
	 */
	private final Runnable returnRes = new Runnable() {
		public void run() {
			// The adapter still wraps the list created in onCreate. It is emptied and refilled in
			// the same order as m_orders; clicks read the adapter.
			m_adapter.clear();
			if (m_orders != null && m_orders.size() > 0) {
				m_adapter.notifyDataSetChanged(); //to update the adapter
				for (int i = 0; i < m_orders.size(); i++) //to add files one by one
					  m_adapter.add(m_orders.get(i));
			}
			m_adapter.notifyDataSetChanged(); //to update the adapter
			noMusic.setVisibility(m_adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			
			// The spinner stays while any reader or receiver thread is still bringing in files.
			if(ReaderThread.isReaderThreadRunning == false && ReceiverThread.numberOfReceiverThreads==0)
				myProgressBar.setVisibility(View.GONE);
		}
	};
	private class OrderAdapter extends ArrayAdapter<Order> {
		private ArrayList<Order> items;

		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<Order> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);

			a.recycle();

		}

		@Override
		//used to control the layout
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) Music.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.docrow, null);

			}
			Order o = items.get(position); //get the details of the file on the position selected
			if (o != null) {
				//all the textviews and imageview in the layout
				TextView filename = (TextView) v.findViewById(R.id.filename);
				TextView filesize = (TextView) v.findViewById(R.id.filesize);
				TextView devicename = (TextView) v.findViewById(R.id.devicename);
				TextView lastmodified = (TextView) v.findViewById(R.id.lastmodified);
				ImageView mt = (ImageView) v.findViewById(R.id.row_icon);
				if (filename != null) { //update the filename
					// Thumbnail suffixes are stripped, "%20" is shown as a space and "%2C" is
					// dropped.
					filename.setText("Name: " + o.getFileName().replace("TH.png", "").replace("%20"," ").replace("%2C",""));
				}
				if (filesize != null) { //update the filesize
			
					// The size is stored as a byte count in text, and parseLong throws if it is
					// not numeric.
					filesize.setText("Size: " + Formatter.formatFileSize(Music.this, Long.parseLong(o.getFileSize())));
				}
				if (devicename != null) { //update the devicename
					devicename.setText("Device: " + o.getDeviceName());
				}
				if (lastmodified != null) { //update the last modified date of the file

					lastmodified.setText("Last Modified: "+ o.getLastModified());
				}
				
				if (mt != null) { //update the icon of the file based on its file extension
					// mid and ogg have their own icons. imy and anything else get the generic
					// audio icon.
					if (o.getFileExtension().compareToIgnoreCase("mp3") == 0) {

						mt.setImageResource(R.drawable.mp3icon);
					} else if (o.getFileExtension().compareToIgnoreCase("wav") == 0) {

						mt.setImageResource(R.drawable.wavicon);
					}
					else if (o.getFileExtension().compareToIgnoreCase("ogg") == 0) {

						mt.setImageResource(R.drawable.oggicon);
					}
					else if (o.getFileExtension().compareToIgnoreCase("mid") == 0) {

						mt.setImageResource(R.drawable.midicon);
					}
					else
						mt.setImageResource(R.drawable.audio);
				}

			}
			return v;
		}
	}

	/**
	 * This method is called when a file on the listview is clicked
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		Order o = m_adapter.getItem(position); //get the details of the file on the position selected
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Uri path = o.getFileUri();

		Debugger.log(TAG, o.getFileUri()+"");

		// Files held on this device open straight from their stored URI. Any other device's file
		// is downloaded first.
		if (o.getDeviceName().equals(UnifiedViewService.DEVICENAME)) { //check whether the device on which the file is stored is this device or remote device
			if (o.getFileExtension().compareToIgnoreCase("mp3") == 0) {
				intent.setDataAndType(path, "audio/mp3");
				
			} else if (o.getFileExtension().compareToIgnoreCase("wav") == 0) {
				intent.setDataAndType(path, "audio/wav");

			} else if (o.getFileExtension().compareToIgnoreCase("mid") == 0) {
				intent.setDataAndType(path, "audio/mid");

			} else if (o.getFileExtension().compareToIgnoreCase("ogg") == 0) {
				intent.setDataAndType(path, "audio/ogg");

			}
			else if (o.getFileExtension().compareToIgnoreCase("imy") == 0) {

				intent.setDataAndType(path, "audio/imy");

			}
			try {
				startActivity(intent); //send the intent to the android framework to select a suitable application
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,
						"No Application Available to View " + o.getFileExtension(),
						Toast.LENGTH_SHORT).show();
			}
		} else		{
			new AsyncDownloader().execute(o); //call the asynctask for the selected file to download the file
			// This is set after execute, but the received broadcast is handled on the main thread.
			// It can only run after this method returns, so selectedOrder is in place by then.
			selectedOrder = o;
		}

	}

	/**
	 * To receive the file
	 */
	private void receiveFile(String ipAddress, String fileName, String myType, Order mOrder) throws Exception{


		HttpClient client = new DefaultHttpClient();
		try{

			HttpPost connectionRequest = new HttpPost();
			Debugger.log(TAG, "Http post created");

			// The peer serves files on port 8080 at the path "singledoeverything". The requested
			// name travels URL-encoded in the thumbnailsName header.
			connectionRequest.setURI(new URI("http://"+ipAddress+":"+ServerConstants.PORT+"/"+ServerConstants.SINGLEDOEVERYTHING));
			connectionRequest.setHeader("thumbnailsName", URLEncoder.encode(fileName));
			connectionRequest.setHeader("filetype", myType);
			// The client id is this device's address followed by a counter, which grows by one per
			// request from this activity.
			connectionRequest.setHeader("clientid", ServerStarter.ipAddress+(id++));

			HttpResponse generalResponse = client.execute(connectionRequest);


			// Any other status is reported, which also dismisses the progress dialog.
			if (generalResponse.getStatusLine().getStatusCode() == 200) {

				String fileType = generalResponse.getFirstHeader("filetype").getValue();

				File downloadDir = new File(Photo_Constants.TEMP_FILES);

				long fileSize = Long.parseLong(generalResponse.getFirstHeader("fileSize").getValue());

				InputStream in = generalResponse.getEntity().getContent();
				receiving(in, mOrder.getFileName(), fileSize, downloadDir);
				
				// Only a "Music" reply raises the broadcast that myBroadcastReceiver turns into a
				// viewer intent.
				if (fileType.equals("Music")) {	//inform the activity	
					sendBroadcast(new Intent("com.orange.labs.single.music.received"));
				}
				else
					throw new IOException("Not a music file: " + fileType);
			}
			else
				throw new IOException("The file could not be fetched: " + generalResponse.getStatusLine());
		}
		catch (URISyntaxException e1) {		}
		catch (Exception e1) {
			throw e1;
		}
		finally {
			client.getConnectionManager().shutdown();
		}


	}

	/**
	 * To receive the file
	 */
	public boolean receiving(InputStream in, String fileName, long fileSize, File downloadDir) throws IOException,
	Exception {

		// Rejects names that resolve outside the download directory, such as ones containing
		// "../". The stream is closed before throwing, because the caller does not close it.
		if (!isWithinDirectory(downloadDir, new File(downloadDir + "/" + fileName))) {
			in.close();
			throw new IOException("Invalid file name: " + fileName);
		}

		try{
			Debugger.log(TAG, "The directory is: "+downloadDir.toString());

			if (!downloadDir.exists()) {

				try {
					downloadDir.mkdirs();//download directory is created
				}
				catch(SecurityException e) {
					Debugger.log(TAG, "Folder cannot be created");
					return false;
				}
			}

			Debugger.log(TAG, "downloadDir exists: "+downloadDir.exists());

			myFile = new File(downloadDir+"/"+fileName);

				
				// An existing copy is replaced, so a file fetched before is fetched afresh. Only when
				// it cannot be deleted is the stream just closed; the method still returns true and
				// the caller's broadcast opens that copy.
				if (!myFile.exists() || myFile.delete()) {
					myFile.createNewFile();
					Debugger.log(TAG, "file created: "+Uri.fromFile(myFile));

					int bytesRead;
					byte buffer[] = new byte[64 * 1024];
					FileOutputStream fos = new FileOutputStream(myFile);//the output stream is created to store the file on the phone
					Debugger.log(TAG, "download starting");
					try {
						// read returns -1 only at end of stream. Only the bytesRead bytes filled in
						// each 64 KB pass are written.
						while ((bytesRead = in.read(buffer)) > -1) {

							fos.write(buffer, 0, bytesRead);
						}
						fos.flush();
					} catch (IOException e) {
						// A copy cut short is removed, so it is never played as complete.
						fos.close();
						myFile.delete();
						throw e;
					} finally {
						fos.close();
						in.close();
					}
					
					return true;
				}
				else
					in.close();
			}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return true;
	}

	/**
	 * Checks that the given file lies inside the given directory
	 */
	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links, so the prefix test compares
		// real locations.
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling from matching. For example, "/tmp/abc" would
		// otherwise be a prefix of "/tmp/abcd/x". The directory itself is also rejected, since its
		// own path lacks the separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * To download the selected file
	 */
	private class AsyncDownloader extends AsyncTask<Order, String, Void> {//this async task is used to download the file

		private Order myOrder;

		protected void onPreExecute() {
			//show the progress dialog indicating that the file is being downloaded
			myProgressDialog = ProgressDialog.show(Music.this, "",
					getString(R.string.wait_title_string));

		}

		protected Void doInBackground(Order... params) {
			try {
				myOrder = params[0];

				deviceName = myOrder.getDeviceName();
				selectedIpAddress = myOrder.getIpAddress();

				// The stored file URI is what the peer is asked for. The local copy is saved under
				// the order's file name instead.
				receiveFile(myOrder.getIpAddress(), myOrder.getFileUri().toString(), "Music", myOrder); //call receiveFile to download the file
				
			
				Debugger.log(TAG, "File Received");
			

			} catch (Exception e) {
				// The exception message is handed to the UI thread. onProgressUpdate matches it
				// against exact HttpClient message texts.
				publishProgress(e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		protected void onProgressUpdate(String... values) {
			myProgressDialog.dismiss();

			if (("Connection to http://" + selectedIpAddress
							+ ":8080 refused").equals(values[0])) {
				Toast.makeText(
						Music.this,
						values[0]
								+ ". Please check if the server is running on "
								+ deviceName, Toast.LENGTH_SHORT).show();
			}
			else if("Operation time out".equals(values[0]))
				Toast.makeText(
						Music.this,
						values[0]
								+ ". Please try again", Toast.LENGTH_SHORT).show();
				else
				Toast.makeText(
						Music.this,
						values[0], Toast.LENGTH_LONG).show();

		}

		protected void onPostExecute(Void v) {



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
	        switch (item.getItemId()) {     
	        case R.id.refresh:     
	        	sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
	            break;   
	      
	        
	        }
	        
	        return super.onOptionsItemSelected(item);  
	
	 }    
}
