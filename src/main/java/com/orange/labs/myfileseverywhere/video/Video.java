package com.orange.labs.myfileseverywhere.video;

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
import com.orange.labs.myfileseverywhere.cloud.UserPass;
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
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An Activity class that starts a background thread which is responsible for fetching and displaying Videos in a listView
 * When a video is clicked, it plays the video in an external media player
 * This activity is also responsible for receiving videos from other devices and launching them in an external media player
 */


public class Video extends ListActivity {
	private ListView myListView;
	private Order selectedOrder;
	private TextView noVideo;
	private Runnable viewOrders;
	private ProgressBar myProgressBar;
	private ProgressDialog myProgressDialog;
	private File myFile;
	private DatabaseHandler myDatabaseHandler;
	private String deviceName;
	private String selectedIpAddress;
	private final String TAG="Video";
	private int id=0;
	private ArrayList<Order> m_orders;
	private OrderAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duplicate);
		myDatabaseHandler=DatabaseHandler.getInstance();
		myProgressBar=(ProgressBar)findViewById(R.id.document_progressbar);
		noVideo = (TextView)findViewById(R.id.nofile);
		noVideo.setText("No Video");
		m_orders = new ArrayList<Order>();
		this.m_adapter = new OrderAdapter(this, R.layout.docrow, m_orders);
		setListAdapter(this.m_adapter);
		myListView = this.getListView();
		//open connection with database
		if(!myDatabaseHandler.isDatabaseOpen()){
			myDatabaseHandler.open();
		}
		//show the progress bar while the videos are being loaded
		myProgressBar.setVisibility(ProgressBar.VISIBLE);

		/*Code where everything kicks off, displays all the videos in the videos table of database*/
		viewOrders = new Runnable(){
			@Override
			public void run() {
				// Cursor columns: 1 name, 2 size, 3 modified, 4 uri, 5 device, 6 extension, 7 ip
				// address.
				ArrayList<Order> orders = new ArrayList<Order>();
				orders.clear();
				Cursor myCursor= myDatabaseHandler.fetchAllFiles("videos");
				if(myCursor!=null && myCursor.getCount()>0){
					while(myCursor.moveToNext()){
						Order o=new Order();
						o.setFileName(myCursor.getString(1));
						o.setDeviceName(myCursor.getString(5));
						o.setFileSize(myCursor.getString(2));
						o.setModified(myCursor.getString(3));
						o.setFileExtension(myCursor.getString(6));
						o.setFileUri(Uri.parse(myCursor.getString(4)));
						o.setIpAddress(myCursor.getString(7));
						// Rows equal by Order.equals are added once, so repeated database entries
						// show a single list row.
						if(!orders.contains(o)){
							orders.add(o);
						}
					}
				}
				if(myCursor!=null){
					myCursor.close();
				}
				// Adapter and view changes must happen on the UI thread, so the loaded list is
				// handed over through returnRes.
				m_orders = orders;
				runOnUiThread(returnRes);
			}
		};
		/*Load the videos from the database in the background and then display them in the list */
		Thread thread=new Thread(null,viewOrders,"Duplicate Background");
		thread.start();

	}

	/*This runnable is responsible for updating UI.
	 * update the list view with the loaded videos
	 * and hide the progress bar when all the files are downloaded or there are no files to be downloaded
	 */
	private final Runnable returnRes = new Runnable() {
		@Override
		public void run() {
			// The adapter is rebuilt from m_orders on every load, so a reload replaces the list
			// rather than appending to it.
			m_adapter.clear();
			if(m_orders != null && m_orders.size() > 0){
				for(int i=0;i<m_orders.size();i++)
					m_adapter.add(m_orders.get(i));
			}
			m_adapter.notifyDataSetChanged();
			noVideo.setVisibility(m_adapter.getCount()>0 ? View.GONE : View.VISIBLE);
			/*
			 * This variable numberOfReceiverThreads keeps the count of number of threads that are fetching the files from unified service
			 * If its zero then there is no other thread receiving files from unified service and thus this myProgressBar can be gone*/
			if(!ReaderThread.isReaderThreadRunning && ReceiverThread.numberOfReceiverThreads==0 && !UserPass.somethinIsDownloading){
				myProgressBar.setVisibility(ProgressBar.GONE);
			}
		}
	};


	private class OrderAdapter extends ArrayAdapter<Order> {

		private final ArrayList<Order> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			final TypedArray styledAttributes=obtainStyledAttributes(R.styleable.Gallery1);
			/*recycle() releases the TypedArray so that it can be reused.*/
			styledAttributes.recycle();     
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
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
				ImageView mt = (ImageView) v.findViewById(R.id.row_icon);
				if (filename != null) {
					// Display only. "my%20clip%2C1.mp4" shows as "my clip1.mp4", and a trailing
					// "TH.png" is dropped.
					filename.setText("Name: "+o.getFileName().replace("TH.png", "").replace("%20", " ").replace("%2C", ""));                           
				}
				if(devicename!=null){
					devicename.setText("Device: "+o.getDeviceName());
				}
				if (filesize != null) {
					/*If device name is facebook, then don't display the size, else display the size*/
					if(o.getDeviceName().compareToIgnoreCase("facebook")==0){
						filesize.setVisibility(TextView.GONE);
					}else{
						long bytes=Long.parseLong((o.getFileSize()));
						String size=Formatter.formatFileSize(Video.this,bytes);
						filesize.setText("Size: "+size);
					}
				}
				if (lastmodified != null) {
					lastmodified.setText("Last Modified: "+o.getLastModified());
				}
				if(mt!=null){
					if(o.getFileExtension().compareToIgnoreCase("mp4")==0){
						mt.setImageResource(R.drawable.video);
					}
					else if(o.getFileExtension().compareToIgnoreCase("3gp")==0){
						mt.setImageResource(R.drawable.video);
					}
					else if(o.getFileExtension().compareToIgnoreCase("webm")==0){
						mt.setImageResource(R.drawable.video);
					}
				}                       
			}
			return v;
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// One receiver serves both actions. onReceive tells them apart by the action string.
		registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.myfileseverywhere.refresh.gridview"));
		registerReceiver(myBroadcastReceiver, new IntentFilter("com.orange.labs.single.video.received")); 
	}
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(myBroadcastReceiver);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// onPause has normally unregistered already, and a second unregisterReceiver throws
			// IllegalArgumentException, hence the catch.
			unregisterReceiver(myBroadcastReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Order o=m_adapter.getItem(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// An extension other than mp4, webm or 3gp leaves the intent with no data or type.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Uri path=o.getFileUri();
		Debugger.log(TAG,""+o.getFileUri());
		// Files on this device open straight from their stored URI. Files from any other device
		// are first fetched over HTTP into Photo_Constants.TEMP_FILES.
		if(o.getDeviceName().equals(UnifiedViewService.DEVICENAME)){
			if(o.getFileExtension().compareToIgnoreCase("mp4")==0)
				intent.setDataAndType(path, "video/mp4");
			else if(o.getFileExtension().compareToIgnoreCase("webm")==0)
				intent.setDataAndType(path, "application/webm");
			else if(o.getFileExtension().compareToIgnoreCase("3gp")==0)
				intent.setDataAndType(path, "video/3gp");
			try{
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(Video.this,"No Application Available to View "+o.getFileExtension(), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			AsyncDownloader t=new AsyncDownloader();
			t.execute(o);
			// The receiver reads selectedOrder. This assignment runs in the same UI-thread message
			// as the click, so it is set before any broadcast from this download can reach
			// onReceive.
			selectedOrder=o;
		}
	}   
	private class AsyncDownloader extends AsyncTask<Order,String,Void>{
		private Order myOrder;
		/* The "progress dialog" is a modal window that prevents the user from interacting with the application until the operation is finished*/
		@Override
		protected void onPreExecute(){
			myProgressDialog = ProgressDialog.show(Video.this, "", getString(R.string.wait_title_string));
		}

		@Override
		protected Void doInBackground(Order... params) {
			try{
				myOrder=params[0];
				// These are set before receiveFile so that onProgressUpdate can name the device
				// and rebuild the refused-connection message for comparison.
				deviceName=myOrder.getDeviceName();
				selectedIpAddress=myOrder.getIpAddress();
				receiveFile(myOrder.getIpAddress(), myOrder.getFileUri().toString(), "Video", myOrder);
				Debugger.log(TAG,"File Received");
			}
			catch(Exception e){
				// Errors reach the UI thread only this way. onProgressUpdate dismisses the dialog
				// here. On success the dialog is dismissed by the "video.received" receiver
				// instead.
				publishProgress(e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values){
			myProgressDialog.dismiss();
			if(("Connection to http://"+selectedIpAddress+":8080 refused").equals(values[0]))
				Toast.makeText(Video.this, values[0]+". Please check if the server is running on "+deviceName, Toast.LENGTH_SHORT).show();
			else if("Operation time out".equals(values[0]))
				Toast.makeText(Video.this, values[0]+". Please try again", Toast.LENGTH_SHORT).show();
			else{
				Toast.makeText(Video.this, values[0], Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPostExecute(Void result){

		}
	}
	/*
	 * this function is used to send request to a particular instance of server running on a particular devices
	 */
	private void receiveFile(String ipAddress,String fileNameorpath,String type,Order mOrder) throws Exception{
		HttpClient client=new DefaultHttpClient();
		try{
			HttpPost connectionRequest = new HttpPost();
			Debugger.log(TAG,"Http post created");
			/*set URI*/
			connectionRequest.setURI(new URI("http://"+ipAddress+":"+ServerConstants.PORT+"/"+ServerConstants.SINGLEDOEVERYTHING));

			/*set header fields*/
			connectionRequest.setHeader("thumbnailsName", URLEncoder.encode(fileNameorpath));
			connectionRequest.setHeader("filetype", type);
			// The counter is post-incremented, so the first request from this activity gets suffix
			// 0, the next 1, and so on.
			String idText=ServerStarter.ipAddress+id++;		
			connectionRequest.setHeader("clientid", idText);

			/*http post*/
			HttpResponse generalResponse = client.execute(connectionRequest);
			// Only a 200 response is read; any other is reported. That response must carry both
			// "filetype" and "fileSize" headers, and fileSize must parse as a long.
			if(generalResponse.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
				String fileType=generalResponse.getFirstHeader("filetype").getValue();
				File downloadDir = new File(Photo_Constants.TEMP_FILES);
				long fileSize=Long.parseLong(generalResponse.getFirstHeader("fileSize").getValue());
				InputStream in=generalResponse.getEntity().getContent();
				receiving(in,mOrder.getFileName(),fileSize,downloadDir);
				//notify that the video has been received so that it can be played
				if(fileType.equals("Video")){
					sendBroadcast(new Intent("com.orange.labs.single.video.received"));
				}
				else{
					throw new IOException("Not a video: "+fileType);
				}
			}
			else{
				throw new IOException("The file could not be fetched: "+generalResponse.getStatusLine());
			}
		}
		catch (URISyntaxException e) {}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			client.getConnectionManager().shutdown();
		}
	}
	/*
	 * function to receive the file from inputstream
	 */
	public boolean receiving(InputStream in,String fileName,long fileSize,File downloadDir) throws IOException,Exception{
		try{
			boolean result=false;

			Debugger.log(TAG,"The directory is: "+downloadDir.toString());
			/*check if folder exists, if not then create folders*/
			if(!downloadDir.exists()){
				try{
					// mkdirs needs no prior check of parent folders. A SecurityException ends the
					// download with false.
					downloadDir.mkdirs();
				}catch(SecurityException se){
					Debugger.log(TAG,"Folder cannot be created");
					return result;
				}
			}
			Debugger.log(TAG,"downloadDir exists: " +downloadDir.exists());
			/*create the individual file*/
			File targetFile = new File(downloadDir+"/"+fileName);
			// The name comes from the remote list, so the canonical target must sit inside
			// downloadDir. Appending File.separator stops a sibling such as "/tmp/vids2/x" from
			// passing for "/tmp/vids". The stream is closed before throwing.
			if(!targetFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath()+File.separator)){
				in.close();
				throw new SecurityException("Invalid file name: "+fileName);
			}
			myFile = targetFile;
			// An existing copy is replaced, so a file fetched before is fetched afresh. Only when it
			// cannot be deleted is false returned; myFile still points to it, so the
			// "video.received" broadcast then plays that copy.
			if(!myFile.exists() || myFile.delete()){
				myFile.createNewFile();
				Debugger.log(TAG,"file created: " +Uri.fromFile(myFile));
				byte[] buffer=new byte[65536];
				/* if file is not present, the file is downloaded*/
				FileOutputStream fos = new FileOutputStream(myFile);
				int read=0;
				Debugger.log(TAG,"download starting");
				// read() returns -1 only at end of stream. Each chunk is written with its actual
				// length, up to 64 KiB.
				try{
					while((read=in.read(buffer))>-1){
						fos.write(buffer, 0, read);
					}
					fos.flush();
				}catch(IOException e){
					// A copy cut short is removed, so it is never played as complete.
					fos.close();
					myFile.delete();
					throw e;
				}finally{
					fos.close();
					in.close();
				}
				return true;
			}
			else{
				in.close();
				return false;
			}

		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		} 
		catch(IllegalStateException e1){
			e1.printStackTrace();
		}
		catch (FileNotFoundException e2) {
			e2.printStackTrace();
			throw e2;
		}
		catch(IOException e3){
			throw e3;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return true;

	}

	private final BroadcastReceiver myBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.orange.labs.myfileseverywhere.refresh.gridview")){
				// A refresh reruns the same load on a new background thread.
				Thread t=new Thread(null,viewOrders,"Duplicate Background");
				t.start(); 
			}
			else if(intent.getAction().equals("com.orange.labs.single.video.received")){
				myProgressDialog.dismiss();
				Intent dintent = new Intent(Intent.ACTION_VIEW);
				// myFile is the file set by the last receiving() call. The MIME type follows the
				// clicked order's extension.
				if(selectedOrder.getFileExtension().compareToIgnoreCase("mp4")==0)
					dintent.setDataAndType(Uri.fromFile(myFile), "video/mp4");
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("3gp")==0)
					dintent.setDataAndType(Uri.fromFile(myFile), "video/3gp");
				else if(selectedOrder.getFileExtension().compareToIgnoreCase("webm")==0)
					dintent.setDataAndType(Uri.fromFile(myFile), "application/webm");
				try{
					startActivity(dintent);
				}catch(ActivityNotFoundException e){
					Toast.makeText(Video.this,"No Application Available to View "+selectedOrder.getFileExtension(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.photo_options_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.refresh:
			// Refresh is only broadcast here. The list itself reloads when the "refresh.gridview"
			// action arrives.
			sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
