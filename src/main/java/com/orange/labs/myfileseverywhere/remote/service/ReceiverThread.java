/*
 * Pulls files from another device over HTTP and records what that device offers in the local
 * database. run builds one thread-safe Apache HttpClient and, unless the target address is this
 * device's own server address, calls connect, selectFiles and receiveFiles in that order. connect
 * fetches and parses the remote list, which fills sessionId, downloadList, fileMap, deviceName and
 * selectedFiles; the two later steps read those fields. selectFiles posts the chosen names back,
 * and download then executes one request per listed image, with receiving writing each response
 * into a per-device folder. Static fields let other code see how many receivers exist and whether
 * one is active.
 */
package com.orange.labs.myfileseverywhere.remote.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.broadcastreceiver.ServerStarter;
import com.orange.labs.myfileseverywhere.client.ClientDetails;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ReceiverThread implements Runnable {

	/**
	 * Built in run and shared by connect and download; selectFiles uses its own commons-httpclient
	 * instance instead.
	 */
	private HttpClient client;
	private HttpParams myHttpParams;
	private ClientConnectionManager myClientConnectionManager;
	/**
	 * Taken from connect's 200 response and sent with the prepare and send requests; it stays null
	 * if connect never saw a 200.
	 */
	private String sessionId;
	/**
	 * Image paths from the last successful connect, in server order; download pairs the n-th
	 * successful response with the n-th entry, so the order must not change.
	 */
	private ArrayList<String> downloadList = new ArrayList<String>();
	/**
	 * Created over downloadList by receiveFiles and advanced by download, one step per response.
	 */
	private transient Iterator<String> downloads;
	/**
	 * Set by download to the thumbnails path plus the device name; receiving writes every file
	 * here.
	 */
	private File downloadDir;
	private String ipAddress;
	private ClientDetails iTransferData;
	/**
	 * Colon-joined paths built by displayFiles, then URL-encoded in place by selectFiles before
	 * posting.
	 */
	private String selectedFiles;
	private String deviceName;
	private Handler receiverHandler = new Handler();
	private final Context context;
	/**
	 * Changed only inside a lock on the class, since ++ and -- on a volatile are not atomic.
	 */
	public static volatile int numberOfReceiverThreads = 0;
	/**
	 * Set true in run; cleared when download finishes, hits an IOException or rejects the device
	 * name, and when run catches a SocketException.
	 */
	public static boolean isReceiverThreadRunning = false;
	private final String TAG = "ReceiverThread";

	int SOCKET_EXCEPTION = 0;

	/**
	 * File name to size for every listed entry of any type; entries with the same name in
	 * different folders overwrite one another.
	 */
	private final Map<String, Long> fileMap = new HashMap<String, Long>();
	/**
	 * Grows on every displayFiles call and is handed to ClientDetails.
	 */
	private ArrayList<File> selected = new ArrayList<File>();

	public ReceiverThread(Context context) {

		this.context = context;

	}

	/**
	 * The handler receives the text of any SocketException raised by connect.
	 */
	public ReceiverThread(Context context, Handler receiverHandler) {

		this.context = context;
		this.receiverHandler = receiverHandler;
	}

	@Override
	public void run() {

		// Counted under the class lock so concurrent receivers do not lose updates.
		synchronized (ReceiverThread.class) {
			numberOfReceiverThreads++;
		}
		
		Debugger.log(TAG,"Current thread is:" + Thread.currentThread().getName());
		Debugger.log(TAG,"run!!!");
		

		ipAddress = UnifiedViewService.ipAddress;

		myHttpParams = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		myClientConnectionManager = new ThreadSafeClientConnManager(
				myHttpParams, schemeRegistry);
		client = new DefaultHttpClient(myClientConnectionManager, myHttpParams);
		
		isReceiverThreadRunning = true;

		// No transfer is attempted when the chosen address is the local server's own.
		if (!ipAddress.equals(ServerStarter.ipAddress)) {
			try {
				// The order matters: selectFiles and receiveFiles rely on the session id, list and
				// device name that connect stores.
				connect(ipAddress);
				Debugger.log(TAG,"Connect");
				selectFiles();
				Debugger.log(TAG,"selectFiles");
				receiveFiles(context);
				Debugger.log(TAG,"receiveFiles");

			} catch (SocketException e) {

				// Only connect rethrows SocketException; every message except the one refusal text
				// is forwarded to the handler, then the flag is cleared and a grid refresh is
				// broadcast.
				Message myMessage = new Message();
				myMessage.obj = e.getMessage();
				
				if (!myMessage.obj.equals("Connection to http://0.0.0.0:8080 refused")) {
					receiverHandler.sendMessage(myMessage);
				} 
				isReceiverThreadRunning = false;
				
				Intent intentpm = new Intent(
						"com.orange.labs.myfileseverywhere.refresh.gridview");
				context.sendBroadcast(intentpm);
				

			}
		}
		synchronized (ReceiverThread.class) {
			numberOfReceiverThreads--;
		}
	}

	public void connect(String Ip) throws SocketException {

		HttpResponse generalResponse;
		HttpPost connectionRequest;
		try {

			ipAddress = Ip;
			connectionRequest = new HttpPost();
			connectionRequest
					.setURI(new URI("http://" + ipAddress
							+ ":" + ServerConstants.PORT + "/"
							+ ServerConstants.SENDFILENAMES));

			connectionRequest.setHeader("authCode",
					String.valueOf(ServerConstants.AUTHENTICATIONCODE));

			generalResponse = client.execute(connectionRequest);
			if (generalResponse.getStatusLine().getStatusCode() == 200) {

				// If the header is missing, getFirstHeader returns null and the resulting
				// exception lands in the last catch, so nothing below runs.
				sessionId = generalResponse
						.getFirstHeader("sessionId").getValue();
				generalResponse
						.getFirstHeader("filesnumber").getValue();

				// The body is the whole list as one URL-encoded string, entries separated by ":",
				// with the device name last.
				InputStream in = generalResponse.getEntity().getContent();
				StringWriter writer = new StringWriter();
				IOUtils.copy(in, writer);
				String files = writer.toString();

				// decode files name string
				files = URLDecoder.decode(files);

				// The old list is emptied first, so if parsing throws, downloadList stays empty
				// and nothing is downloaded.
				if (!(downloadList.isEmpty())) {
					downloadList.clear();
				}
				// Transform files (string) to ArrayList elements
				downloadList = stringToStrings(files);
				displayFiles();

			} else if (generalResponse.getStatusLine().getStatusCode() == 401) {
				// On 401 only the header is removed; no retry happens, and the session id and list
				// are left unchanged.
				connectionRequest.removeHeaders("authCode");
			}
		}catch (SocketException se) {
			se.printStackTrace();
	    	throw se;
	    }
		catch (ClientProtocolException e) {
			Debugger.log(TAG,"ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Debugger.log(TAG,"IOException: "+e.getMessage());

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the received file list, registers new files in the database and
	 * returns the paths of the new images.
	 */
	private ArrayList<String> stringToStrings(String string) {

		ArrayList<String> tempFileName = new ArrayList<String>();
		DatabaseHandler myDatabaseHandler = DatabaseHandler.getInstance();
		// Example: "/p/a.jpg<1200<5000<jpg:Phone\n" splits into one entry and "Phone\n", giving
		// device name "Phone" and the fields path, size 1200, time 5000 and extension jpg.
		String[] parts = string.split(":");
		

		// the last part is the device name
		deviceName = (parts[parts.length - 1]).replace("\n", "");
		Debugger.log(TAG,"Device name issssssssssssssssss: "+parts[parts.length - 1]);

		for (int i = 0; i < parts.length - 1; i++) {

			// fields: path < size < date < extension
			String[] fields = parts[i].split("<");

			// The database is opened lazily, checked once per entry.
			if (!myDatabaseHandler.isDatabaseOpen()) {

				myDatabaseHandler.open();
			}
			// Images are looked up by name, size and sender address; a new one gets a row whose
			// thumbnail path matches where download will write it, and is the only kind added to
			// the returned list, so only images are downloaded. Example: "x/IMG%201.jpgTH.png"
			// yields the name "IMG 1.jpg".
			if (!myDatabaseHandler.existsRemotely(
					fileNamefromPath(fields[0]), fields[1], ipAddress)
					&& ("Image".equals(returnTypeOfExtension(fields[3])))) {

				myDatabaseHandler.addNewRemoteRow(
						fileNamefromPath(
								fields[0].split("TH.png")[0]
										.replace("%20",
												" ")
										.replace("%2C",
												",")),
						Long.parseLong(fields[1]),
						Long.parseLong(fields[2]),
						fileNamefromPath(fields[0]),

						ServerConstants.REMOTE_THUMBNAILS_PATH + "/" + deviceName + "/"
								+ fileNamefromPath(fields[0]), deviceName,
						UnifiedViewService.ipAddress);
				
				tempFileName.add(fields[0]);
				Debugger.log(TAG,"Photo name is: "+fields[0]);

			} else if (!myDatabaseHandler.existsLocally(fields[0],
					"documents")
					&& ("Document".equals(returnTypeOfExtension(fields[3])))) {

				myDatabaseHandler.addDocumentRow(fileNamefromPath(
						fields[0].split("TH.png")[0]
								.replace("%20",
										" ")
								.replace("%2C",
										",")),
						Long.parseLong(fields[1]),
						new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
								.format(Long.parseLong(fields[2])),
						fields[0], deviceName, fields[3],
						UnifiedViewService.ipAddress);
				Debugger.log(TAG,"Text name is: "+fields[0]);

			} else if (!myDatabaseHandler.existsLocally(fields[0],
					"musics")
					&& ("Audio".equals(returnTypeOfExtension(fields[3])))) {

				myDatabaseHandler.addMusicRow(fileNamefromPath(
						fields[0].split("TH.png")[0]
								.replace("%20",
										" ")
								.replace("%2C",
										",")),
						Long.parseLong(fields[1]),
						new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
								.format(Long.parseLong(fields[2])),
						fields[0], deviceName, fields[3],
						UnifiedViewService.ipAddress);
				Debugger.log(TAG,"Music name is: "+fields[0]);

			} else if (!myDatabaseHandler.existsLocally(fields[0],
					"videos")
					&& ("Video".equals(returnTypeOfExtension(fields[3])))) {

				myDatabaseHandler.addVideoRow(fileNamefromPath(
						fields[0].split("TH.png")[0]
								.replace("%20",
										" ")
								.replace("%2C",
										",")),
						Long.parseLong(fields[1]),
						new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
								.format(Long.parseLong(fields[2])),
						fields[0], deviceName, fields[3],
						UnifiedViewService.ipAddress);
				Debugger.log(TAG,"Video name is: "+fields[0]);
			}

			// Filled for every entry, new or already known, so download can find the size of any
			// listed name.
			fileMap.put(filePathToFileName(fields[0]),
					Long.parseLong(fields[1]));

		}

		// A malformed size or time throws out of this method after rows for earlier entries were
		// already added.
		return tempFileName;
	}

	/**
	 * Receives a filepath of a file and returns the filename
	 */
	public static String fileNamefromPath(String string) {

		// Returns the text after the last "/": "a/b/c.jpg" gives "c.jpg"; a string with no "/"
		// comes back whole.
		String sep = "/";
		String[] parts = string.split(sep);
		return parts[parts.length - 1];
	}

	/**
	 * Receives a file extension and returns its type i.e. image, document,
	 * audio or video, or null if the extension is unknown
	 */
	private String returnTypeOfExtension(String b) {

		// Lists are checked in the order image, document, music, video, with case ignored, so an
		// extension in two lists takes the earlier type. A null result matches no branch in
		// stringToStrings, and the entry only enters fileMap.
		for (String temp : UnifiedViewService.imageExtension) {
			if (temp.compareToIgnoreCase(b) == 0) {
				return "Image";
			}
		}

		for (String temp : UnifiedViewService.docExtension) {
			if (temp.compareToIgnoreCase(b) == 0) {
				return "Document";
			}
		}

		for (String temp : UnifiedViewService.musicExtension) {
			if (temp.compareToIgnoreCase(b) == 0) {
				return "Audio";
			}
		}

		for (String temp : UnifiedViewService.videoExtension) {
			if (temp.compareToIgnoreCase(b) == 0) {
				return "Video";
			}
		}

		return null;
	}

	/**
	 * Receives a filepath of a file and returns the filename
	 */
	private String filePathToFileName(String string) {

		// Same logic as fileNamefromPath.
		String sep = "/";
		String[] parts = string.split(sep);
		return parts[parts.length - 1];
	}

	public void receiveFiles(Context c) {

		HttpPost sendRequest;
		try {
			sendRequest = new HttpPost();
			// download executes this one request once per list entry and pairs each response with
			// the next entry by position.
			downloads = downloadList.iterator();

			sendRequest.setURI(new URI("http://" + ipAddress
					+ ":" + ServerConstants.PORT + "/"
					+ ServerConstants.SEND));
			sendRequest.setHeader("sessionId", sessionId);
			download(sendRequest);
			Debugger.log(TAG,"end receive");

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void displayFiles() {
		// This local iterator shadows the field, so the one download uses is untouched.
		Iterator<String> downloads = downloadList.iterator();

		File file;
		selectedFiles = "";
		// Example: entries "a.jpg" and "b.jpg" give "a.jpg:b.jpg".
		while (downloads.hasNext()) {

			file = new File(downloads.next());
			if (selectedFiles != "")
				selectedFiles = selectedFiles + ":"
						+ file;
			else
				selectedFiles += file;
			selected.add(file);
		}

		iTransferData = new ClientDetails(selected);

	}

	// Method to send the selected files
	public void selectFiles() {

		try {

			// apache commons HTTP client used for the post
			org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
			// Posts the colon-joined list, URL-encoded, with auth and session headers; any failure
			// is only logged and the download step runs anyway.
			PostMethod post = new PostMethod("http://"
					+ ipAddress + ":" + ServerConstants.PORT
					+ "/" + ServerConstants.PREPAREFILES
					+ "/");
			post.setRequestHeader("authCode",
					String.valueOf(ServerConstants.AUTHENTICATIONCODE));
			post.setRequestHeader("sessionId", sessionId);

			selectedFiles = URLEncoder.encode(selectedFiles);
			ByteArrayInputStream body = new ByteArrayInputStream(
					selectedFiles.getBytes());
			RequestEntity re = new InputStreamRequestEntity(body);
			post.setRequestEntity(re);

			// post the file names to URI

			int result = client.executeMethod(post);
			if (result == 200) {
				Debugger.log(TAG,"File names sent OK");
			} else {
				Debugger.log(TAG,"Http message: " + result);
			}

		} catch (Exception e) {

			Debugger.log(TAG,"+++++++++++++++ unable to send a message");
			e.printStackTrace();
		}
	}

	public void download(HttpPost post) {
		HttpResponse sendRequestResponse;
		String fileName;
		InputStream in;
		long fileSize;
		try {
			// The device name comes from the remote list, so the folder is checked to stay under
			// the thumbnails path; a name such as "../x" resolves outside it and ends the thread
			// with no files written.
			downloadDir = new File(ServerConstants.REMOTE_THUMBNAILS_PATH
					+ "/" + deviceName);
			if (!isInsideDirectory(new File(ServerConstants.REMOTE_THUMBNAILS_PATH), downloadDir)) {
				Debugger.log(TAG,"Invalid device name: " + deviceName);
				isReceiverThreadRunning = false;
				return;
			}
			boolean isConnected = true;
			int count = 0;

			while (isConnected && downloads.hasNext()) {

				Debugger.log(TAG,"hasnext");

				// Fires when count is 0, 6, 12 and so on; count only grows on a successful
				// receive, so failures at such a count repeat the broadcast each pass.
				if ((count % 6) == 0) {
					Intent intentpm = new Intent(
							"com.orange.labs.photo.refresh.reader");
					context.sendBroadcast(intentpm);

				}

				iTransferData.nextFile();
				sendRequestResponse = client.execute(post);

				if (sendRequestResponse.getStatusLine().getStatusCode() == 200) {

					// filePath
					Debugger.log(TAG,"filePath");
					fileName = downloads.next();
					fileName = filePathToFileName(fileName);
					in = sendRequestResponse.getEntity().getContent();
					fileSize = fileMap.get(fileName);

					Debugger.log(TAG,"Size of file" + fileSize);

					// A failed file is dropped and the loop moves on; receiving has already
					// deleted its partial copy.
					try {
						receiving(in, fileName, fileSize);
						count++;
					} catch (IOException e) {

					}

					Debugger.log(TAG,"Downloader next=  " + downloads.hasNext());
				} else {
					// The server could not send this file: its answer is read off and the file is
					// skipped, as the server has moved on to the next one.
					Debugger.log(TAG,"error "+sendRequestResponse.getStatusLine());
					EntityUtils.consume(sendRequestResponse.getEntity());
					downloads.next();
					Thread.sleep(1000);
				}
			}
			
				
			// One last refresh covers the files received since the last multiple of six.
			Debugger.log(TAG,"end receive");
			Intent intentsr = new Intent(
					"com.orange.labs.photo.refresh.reader");
			context.sendBroadcast(intentsr);
			isReceiverThreadRunning = false;
			Debugger.log(TAG,"end of downloader");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			isReceiverThreadRunning = false;
			context.sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader"));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so that "/base2/x" is not taken as inside "/base".
	 */
	private static boolean isInsideDirectory(File base, File dir) throws IOException {
		String basePath = base.getCanonicalPath();
		String dirPath = dir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return dirPath.equals(basePath) || dirPath.startsWith(prefix);
	}

	/**
	 * Returns false when the file is skipped, the folder cannot be created or the output file
	 * cannot be opened, and true otherwise; other IOExceptions are rethrown to download.
	 */
	public boolean receiving(InputStream in, String fileName, long fileSize) throws IOException {

		boolean blResult = false;
		byte buffer[];
		File myFile;
		FileOutputStream fos;
		int bytesRead;

		try {
			
			Debugger.log(TAG,"new Download");

			Debugger.log(TAG,"file to be dowloaded " + fileName);

			// Check if dir exists
			Debugger.log(TAG,"The directory is: " + downloadDir.toString());
			Debugger.log(TAG,"The directory is: " + downloadDir);
			if (!downloadDir.exists()) {
				try {
					downloadDir.mkdirs();
				} catch (SecurityException e) {
					Debugger.log(TAG,"Folder cannot be created");
					return blResult;
				}

			}

			Debugger.log(TAG,"downloadDir exists: " + downloadDir.exists());

			// skip thumbnails and files already received
			myFile = new File(downloadDir + "/" + fileName);
			// Skipped files still have their stream closed, which consumes the response so the
			// next request on the shared client can go ahead.
			if (Photo_Constants.thumbnailsName.contains(fileName)
					|| myFile.exists()) {
				in.close();
				return blResult;
			}

			myFile = new File(downloadDir + "/" + fileName);
			// Creates the file in the file system
			myFile.createNewFile();
			Debugger.log(TAG,"file created");
			// Copies in 64 KiB chunks until read returns -1.
			buffer = new byte[65536];
			fos = new FileOutputStream(myFile);
			Debugger.log(TAG,"download starting");

			try {
				while ((bytesRead = in.read(buffer)) > -1) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.flush();
			} catch (IOException e) {
				// A copy cut short is removed, so that it is fetched again next time.
				fos.close();
				myFile.delete();
				throw e;
			} finally {
				fos.close();
				in.close();
			}
		}

		catch (NumberFormatException e) {
			Debugger.log(TAG,"NumberFormatException Caught");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Debugger.log(TAG,"IllegalStateException Caught");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Debugger.log(TAG,"FileNotFoundException Caught");
			e.printStackTrace();
			in.close();
			return blResult;
		} catch (IOException e) {
			Debugger.log(TAG,"IOException Caught "+e.getMessage());
			Debugger.log(TAG,"in= " + in.toString());
			Debugger.log(TAG,"Downloader next=  " + downloads.hasNext());
			Debugger.log(TAG,"Downloader=  " + downloads.toString());

			// Every other IOException, including the one rethrown after deleting a partial file,
			// reaches download as a new IOException with no message.
			throw new IOException();
		} catch (Exception e) {
			e.printStackTrace();
			Debugger.log(TAG,"Exception Caught");
		}

		Debugger.log(TAG,"download completed");
		return true;
	}

}
