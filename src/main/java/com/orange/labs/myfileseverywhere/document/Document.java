package com.orange.labs.myfileseverywhere.document;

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

/**
 * This Activity is responsible for showing the available documents on different devices.
 */
public class Document extends ListActivity{

	/**
	 * The Tag
	 */
	private final String TAG = "Document";

	/**
	 * To store the data fetched from the Database Table
	 */
	private ArrayList<Order> m_orders = null;

	/**
	 * Store the Device Name
	 */
	private String deviceName;

	/**
	 * ProgressDialog
	 */
	private ProgressDialog myProgressDialog;

	/**
	 * Instance of the selected order
	 */
	private Order selectedOrder = new Order();

	/**
	 * To store the IP Address of server device
	 */
	private String selectedIpAddress;

	/**
	 * Counter used to build a unique client id for each request
	 */
	private int id = 0;

	/**
	 * To store the file 
	 */
	private File myFile;

	/**
	 * The custom adapter
	 */
	private OrderAdapter m_adapter;

	/**
	 * Instance of DatabaseHandler to get reference of the database
	 */
	private DatabaseHandler myDatabaseHandler;

	/**
	 * Progress Bar shown while the data is being populated
	 */
	private ProgressBar myProgressBar;

	/**
	 * TextView if no file is present
	 */
	private TextView noDoc;

	/**
	 * ListView showing the documents
	 */
	private ListView myListView;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duplicate);

		myDatabaseHandler = DatabaseHandler.getInstance();
		myProgressBar = (ProgressBar)findViewById(R.id.document_progressbar);

		// Create the Custom Adapter in the onCreate method
		noDoc = (TextView) findViewById(R.id.nofile);
		noDoc.setText("No Document");
		this.m_orders = new ArrayList<Order>();
		this.m_adapter = new OrderAdapter(this, R.layout.docrow, m_orders);
		setListAdapter(this.m_adapter);
		myListView = getListView();


		// The database must be open before the background query runs.
		if(!myDatabaseHandler.isDatabaseOpen())
			myDatabaseHandler.open();

		myProgressBar.setVisibility(ProgressBar.VISIBLE);

		// This runs on a background thread and builds a fresh list of its own. returnRes then
		// copies it into the adapter on the UI thread, and onListItemClick reads the adapter.
		viewOrders = new Runnable(){
			@Override
			public void run() {
				ArrayList<Order> orders = new ArrayList<Order>();
				Order order = null;
				Cursor myCursor = myDatabaseHandler.fetchAllFiles("documents");
				if((myCursor != null) && (myCursor.getCount() > 0))
				{
					while((myCursor.moveToNext()) ){
						order = new Order();
						order.setFileName(myCursor.getString(DatabaseConstants.DOCUMENT_NAME));				
						order.setFileSize(myCursor.getString(DatabaseConstants.DOCUMENT_SIZE));				
						order.setModified(myCursor.getString(DatabaseConstants.DOCUMENT_LASTMODIFIED));
						order.setDeviceName(myCursor.getString(DatabaseConstants.DOCUMENT_DEVICE));
						order.setFileExtension(myCursor.getString(DatabaseConstants.DOCUMENT_EXTENSION));
						// Column 0 is not read. The URI in column 4 is what both the local viewer
						// and the remote request use.
						order.setFileUri(Uri.parse(myCursor.getString(DatabaseConstants.DOCUMENT_URI)));
						order.setIpAddress(myCursor.getString(DatabaseConstants.DOCUMENT_IP));
						// Duplicates are dropped only as far as Order.equals recognises them.
						if(!orders.contains(order))
							orders.add(order);
					}
				}
				if(myCursor != null)
					myCursor.close();

				m_orders = orders;
				runOnUiThread(returnRes);    
			}

		};
		Thread thread =  new Thread(null, viewOrders, "Duplicate Background");
		thread.start();

	}

	/**
	 * Method to be overridden so that the MyBroadcastReceiver gets registered 
	 */
	public void onResume(){
		super.onResume();

		// One receiver is registered under two filters. The single unregisterReceiver in onPause
		// removes both registrations.
		registerReceiver(myBroadcastReceiver,
				new IntentFilter("com.orange.labs.myfileseverywhere.refresh.gridview"));
		registerReceiver(myBroadcastReceiver,
				new IntentFilter("com.orange.labs.single.document.received"));

	}

	/**
	 * Method to be overridden so that the MyBroadcastReceiver gets unregistered 
	 */
	public void onPause(){

		super.onPause();

		unregisterReceiver(myBroadcastReceiver);
		
	}

	/**
	 * Callback when the activity is being destroyed
	 */
	public void onDestroy(){

		super.onDestroy();
	
	}

	/**
	 * Callback for an item's click listener. To be overridden
	 * 
	 * @param ListView l
	 * @param View v
	 * @param int position
	 * @param long id
	 */
	public void onListItemClick(ListView l, View v, int position, long id){
		
		Order o = m_adapter.getItem(position);

		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Uri path = o.getFileUri();

		Debugger.log(TAG,""+o.getFileUri());


		// A row counts as local only when both the device name and the IP match this device.
		// Everything else is downloaded first.
		if(o.getDeviceName().equals(UnifiedViewService.DEVICENAME)
				&& o.getIpAddress().equals(ServerStarter.ipAddress))
		{
			if(o.getFileExtension().compareToIgnoreCase("pdf") == 0)
			{

				intent.setDataAndType(path,"application/pdf");

			}
			else if(o.getFileExtension().compareToIgnoreCase("txt") == 0){

				intent.setDataAndType(path,"text/plain");			    				      				    		  

			}
			else if(o.getFileExtension().compareToIgnoreCase("doc") == 0){
				intent.setDataAndType(path,"application/msword");

			}
			else if(o.getFileExtension().compareToIgnoreCase("docx") == 0){
				intent.setDataAndType(path,"application/msword");			    					  

			}

			try{
				// Start the specified activity
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No Application Available to View "
						+ o.getFileExtension(), Toast.LENGTH_SHORT).show();
			}

		}
		else
		{
			new AsyncDownloader().execute(o);
			selectedOrder = o; 			
		} 		
	}

	/**
	 * Post the http request to receive the file from the server one at a time
	 * 
	 * @param hostname
	 * @param fileName
	 * @param nature
	 * @param mOrder
	 * 
	 * @throws Exception
	 */
	private void receiveFile(String hostname, String fileName, String nature,Order mOrder) throws Exception{
		HttpClient httpclient = new DefaultHttpClient();

		try{
			HttpPost httppost = new HttpPost();
			Debugger.log(TAG,"Http post created");
			// Port 8080 also appears in the refused-connection message that onProgressUpdate
			// matches, so both must change together.
			String action = "http://"+hostname+":"+ServerConstants.PORT+"/"+ServerConstants.SINGLEDOEVERYTHING;

			httppost.setURI(new URI(action));

			// fileName here is the remote URI string passed by doInBackground. The local file name
			// comes from mOrder.getFileName() instead.
			httppost.setHeader("thumbnailsName",URLEncoder.encode(fileName));
			httppost.setHeader("filetype",nature);
			String idText = ServerStarter.ipAddress+id++;
			httppost.setHeader("clientid",idText);

			//execute the request
			HttpResponse response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == 200)
			{
				File downloadFolder;
				// The response's filetype header chooses the folder. "Image" goes to the photo
				// directory and any other value goes to the temp folder.
				String fileType = response.getFirstHeader("filetype").getValue();
				if (fileType.equals("Image"))
				{
					downloadFolder = new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
				}
				else
				{
					downloadFolder = new File(Photo_Constants.TEMP_FILES);
				}					

					// getFirstHeader returns null when the header is absent. The resulting
					// exception is rethrown and reaches onProgressUpdate as the toast text.
					long fileSize = Long.parseLong(response.getFirstHeader("fileSize")
							.getValue());

					InputStream myIs = response.getEntity().getContent();

					receiving(myIs,mOrder.getFileName(), fileSize, downloadFolder);

					// Only documents trigger the receiver that dismisses the progress dialog and
					// opens the file. Any other answer is reported, which also dismisses it.
					if (fileType.equals("Document"))
						sendBroadcast(new Intent("com.orange.labs.single.document.received"));
					else
						throw new IOException("Not a document: " + fileType);

			}
			else
				throw new IOException("The file could not be fetched: " + response.getStatusLine());
		} catch (URISyntaxException e){
		}
		catch(Exception e){
			throw e;
		}
		finally{
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Receiving the transferred file one at a time.
	 * 
	 * @param is 
	 * @param fileName 
	 * @param fileSize 
	 * @param downloadFolder 
	 * 
	 * @throws IOException 
	 * @throws Exception
	 * 
	 */
	public boolean receiving(InputStream is, String fileName, long fileSize, File downloadFolder) throws IOException,Exception {

		FileOutputStream fos;
		byte[] buffer = new byte[65536];
		boolean check = false;

		// Ending the base with a separator keeps a sibling folder that shares its prefix, such as
		// "docs2" next to "docs", from passing the startsWith check below.
		String basePath = downloadFolder.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		// A name with "../" segments that resolves outside downloadFolder is rejected before
		// anything is created. The stream is closed first because the caller never closes it.
		String targetPath = new File(downloadFolder +"/" + fileName).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			is.close();
			throw new IOException("Invalid file name: " + fileName);
		}

		try {

			//create folder if not exists
			if (!downloadFolder.exists()) {
				try {
					downloadFolder.mkdirs();
				} catch (SecurityException e) {
					Debugger.log(TAG,"Folder cannot be created");
					return check;
				}
			}

			// create file if not exists
			myFile = new File(downloadFolder +"/" + fileName);
			// An existing copy is replaced, so a file fetched before is fetched afresh. Only when
			// it cannot be deleted is the stream closed and false returned; receiveFile ignores the
			// result, so the "received" broadcast still fires and myFile points at that copy.
			if (!myFile.exists() || myFile.delete()) {
				myFile.createNewFile();
				fos = new FileOutputStream(myFile);

				Debugger.log(TAG,"download starting");
				try {
					//saving received chunk into file
					int currentBytes = -1;
					while ((currentBytes = is.read(buffer)) > -1) {
						fos.write(buffer, 0, currentBytes);
					}
					fos.flush();
				} catch (IOException e) {
					// A copy cut short is removed, so it is never opened as complete.
					fos.close();
					myFile.delete();
					throw e;
				} finally {
					//close file and stop receiving
					fos.close();
					is.close();
				}
				check = true;
			}
			else
			{
				check = false;
				is.close();
				return check;
			}
		}catch(NumberFormatException e){
			Debugger.log(TAG,"NumberFormatException Caught");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Debugger.log(TAG,"IllegalStateException Caught");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Debugger.log(TAG,"FileNotFoundException Caught");
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			throw e;
		}		
		catch(Exception e){
			e.printStackTrace();
			Debugger.log(TAG,"Exception Caught");
			throw e; 
		}
		Debugger.log(TAG,"download completed");
		return true;
	}

	/**
	 * To populate the menu options
	 * 
	 * @param Menu menu
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_options_menu, menu);
		return true;
	}

	/**
	 * Method to specify action to be performed on options menu selection
	 * 
	 * @param MenuItem item
	 * 
	 * @return boolean
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {                                         
		case R.id.refresh:
			sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runnable loading the documents from the database.
	 */
	private Runnable viewOrders;

	/**
	 * Broadcast Receiver to refresh the list and to open a received document
	 */
	private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.orange.labs.myfileseverywhere.refresh.gridview")) 
			{
				// Each refresh starts a new thread running the same viewOrders.
				Thread thread =  new Thread(null, viewOrders, "Duplicate Background");
				thread.start();
			}
			else if (intent.getAction().equals("com.orange.labs.single.document.received")) 
			{
				// myProgressDialog was created in onPreExecute of the download that sent this
				// broadcast.
				myProgressDialog.dismiss();
				Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW);

				// selectedOrder is assigned right after execute() on the UI thread, so it is
				// already set when this receiver runs on the same thread.
				if(selectedOrder.getFileExtension().compareToIgnoreCase("pdf") == 0)
				{
					Log.d(TAG, "pdf");
					intent1.setDataAndType(Uri.fromFile(myFile),"application/pdf");

				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("txt") == 0){

					intent1.setDataAndType(Uri.fromFile(myFile),"text/plain");			    				      				    		  

				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("doc") == 0){
					intent1.setDataAndType(Uri.fromFile(myFile),"application/msword");

				}
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("docx") == 0){
					intent1.setDataAndType(Uri.fromFile(myFile),"application/msword");			    					  

				}

				try{
					startActivity(intent1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Document.this, "No Application Available to View "
							+ selectedOrder.getFileExtension(), Toast.LENGTH_SHORT)
							.show();
				}

			} 		

		}


	};

	/**
	 * Runnable to populate the adapter with the new information
	 */
	private final Runnable returnRes = new Runnable(){
		@Override
		public void run(){
			// Clearing first means an empty query leaves the list empty rather than showing stale
			// rows.
			m_adapter.clear();
			if(m_orders != null && m_orders.size() > 0)
			{
				m_adapter.notifyDataSetChanged();
				for(int i=0;i<m_orders.size();i++)
					m_adapter.add(m_orders.get(i));
			}

			m_adapter.notifyDataSetChanged();
			noDoc.setVisibility(m_adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			// The progress bar stays visible while a reader thread or any receiver thread is still
			// active, even after the list is filled.
			if(!ReaderThread.isReaderThreadRunning && ReceiverThread.numberOfReceiverThreads == 0)			
				myProgressBar.setVisibility(ProgressBar.GONE);

			myListView.invalidateViews();
		}
	};

	/**
	 * AsyncTask in order to display ProgressBar while waiting to download the file
	 *
	 */
	private class AsyncDownloader extends AsyncTask<Order, String, Void> {

		/**
		 * Instance of the Order to fetch the selected information
		 */
		private Order myOrder;

		/**
		 * Method called before the background task starts
		 */
		@Override
		protected void onPreExecute()
		{
			myProgressDialog = ProgressDialog.show(Document.this, "",getString(R.string.wait_title_string));
		}

		/**
		 * Method performing the main task in the background
		 * 
		 * @param Order... params
		 * 
		 * @return Void
		 */
		@Override
		protected Void doInBackground(Order... params) {                        
			try 
			{
				myOrder = params[0];
				selectedIpAddress = myOrder.getIpAddress();
				deviceName = myOrder.getDeviceName();
				receiveFile(myOrder.getIpAddress(), myOrder.getFileUri().toString(), "Document", myOrder);
				Log.w(TAG, "File Received");

			} catch (Exception e) {
				// Errors travel to the UI thread through publishProgress, which dismisses the
				// dialog. On success the dialog is dismissed by the "received" broadcast instead,
				// since onPostExecute does nothing.
				publishProgress(e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Additional methods to update the status if required 
		 * @param 
		 * String... values
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			myProgressDialog.dismiss();
			// The exception text is compared exactly. Any other wording falls through to the
			// generic long toast.
			if(("Connection to http://"+selectedIpAddress+":8080 refused").equals(values[0]))
				Toast.makeText(Document.this, values[0] + ". Please check if the server is running on "+deviceName, Toast.LENGTH_SHORT).show();
			else if("Operation time out".equals(values[0]))
				Toast.makeText(Document.this, values[0] + ". Please try again", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Document.this, values[0], Toast.LENGTH_LONG).show();

		}

		/**
		 * Method called at the end of the background task 
		 * @param
		 * Void v 
		 */
		@Override
		protected void onPostExecute(Void v) {

		}

	}

	/**
	 * The custom adapter class for the list. 
	 *
	 */
	private class OrderAdapter extends ArrayAdapter<Order> {        
		/**
		 * Store the items information
		 */
		private final ArrayList<Order> items;

		/**
		 * Constructor to save the current state of the current items
		 * @param Context context
		 * @param int textViewResourceId
		 * @param ArrayList<Order> items
		 */
		public OrderAdapter(Context context,int textViewResourceId, ArrayList<Order> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;    

			final TypedArray styledAttributes = obtainStyledAttributes(
					R.styleable.Gallery1);		

			styledAttributes.recycle();                 
		}

		/**
		 * Method to be overridden for the implementation of the adapter. It creates the Views and bind them to the layout.
		 * 
		 * @param int position
		 * @param View convertView
		 * @param ViewGroup parent
		 * 
		 * @return View
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are. Every field is set on each call, so no old
			// values remain.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.docrow, null);
			}
			Order o = items.get(position);
			if (o != null) {
				TextView filename = (TextView) v.findViewById(R.id.filename);
				TextView filesize = (TextView) v.findViewById(R.id.filesize);
				TextView devicename = (TextView) v.findViewById(R.id.devicename);
				TextView lastmodified = (TextView) v.findViewById(R.id.lastmodified);
				ImageView mt = (ImageView)v.findViewById(R.id.row_icon);

				if(filename != null)
				{
					// Strips the thumbnail suffix and the encoded space and comma. For example,
					// "My%20Notes%2C1.pdf" shows as "My Notes1.pdf".
					filename.setText("Name: "+o.getFileName().replace("TH.png", "").replace("%20", " ").replace("%2C",""));
				}

				if(filesize != null){
					// The size is stored as a byte count in text form. For example, "2048" is
					// shown as roughly 2 KB.
					filesize.setText("Size: "+ Formatter.formatFileSize(Document.this,Long.parseLong(o.getFileSize())));                            

				}

				if(devicename != null)
					devicename.setText("Device: "+o.getDeviceName());

				if(lastmodified != null)
					lastmodified.setText("Last Modified: "+o.getLastModified());

				if(mt != null){

					// Any extension other than pdf, doc or docx gets the text icon.
					if(o.getFileExtension().compareToIgnoreCase("pdf") == 0)
						mt.setImageResource(R.drawable.pdf);
					else if(o.getFileExtension().compareToIgnoreCase("docx") == 0)
						mt.setImageResource(R.drawable.doc_file);			    								    						  
					else if(o.getFileExtension().compareToIgnoreCase("doc") == 0)
						mt.setImageResource(R.drawable.doc_file);
					else
						mt.setImageResource(R.drawable.text);
				}
			}
			return v;
		}
	}
}
