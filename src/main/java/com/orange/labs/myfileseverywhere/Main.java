/*
 * Home screen activity: four tiles open the photo, video, music and document screens, and an
 * options menu reaches cloud providers, help, settings, instructions and QR-code pairing. One
 * "apprater" preferences file and its single editor hold the launch count, the rate-dialog flag,
 * the instructions flag and a scanned receiver address. Generating a QR code encodes this device's
 * Wi-Fi IP address through an external barcode app; scanning one stores the scanned text and
 * broadcasts it. Leaving, by Back or the exit item, runs the Exit task, which broadcasts an exit
 * intent, clears shared photo lists, interrupts the worker threads, wipes the database and media
 * folder, then ends the process.
 */
package com.orange.labs.myfileseverywhere;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.cloud.CloudListActivity;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.document.Document;
import com.orange.labs.myfileseverywhere.filebrowser.FileBrowser;
import com.orange.labs.myfileseverywhere.music.Music;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.photo.Photo_grid;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.video.Video;

import java.io.File;

public class Main extends Activity implements View.OnClickListener{

	// Photos
	private LinearLayout photoLinear;

	// Video
	private LinearLayout videoLinear;

	// Audio
	private LinearLayout musicLinear;

	// Document
	private LinearLayout documentLinear;

	// Choose Cloud Provider Request Code
	private final int CLOUD_PROVIDERS = 1;

	// Generate QR code Request Code
	private final int REQUEST_CODE_GEN = 2;

	/*
	 * Request Code Scan
	 */
	private final int REQUEST_CODE_SCAN = 4;

	// Progress Dialog
	private ProgressDialog myProgressDialog;

	// Intent
	private final Intent exit = new Intent(
			"com.orange.labs.myfileseverywhere.exit");

	// DatabaseHandler
	private DatabaseHandler myDatabaseHandler;	

	// Wi-Fi Mangaer
	private WifiManager myWifiManager;	

	// Application rater
	private SharedPreferences mySharedPreferences;
	/**
	 * Single editor handed to AppRater, to every instructions dialog and to the scan handler, so
	 * pending edits from any of them are written by whichever commit comes next.
	 */
	private SharedPreferences.Editor mEditor;

	/**
	 * CustomizedDialog writes the same literal key, so the two strings must stay identical.
	 */
	private final String NO_INSTRUCTIONS = "No_Instructions";
	/**
	 * Set true in onCreate and false by the Exit task's background step; being public static, any
	 * class can read it.
	 */
	public static boolean launchedFromIcon = false;
	private Button okInstructionsButton;
	private CheckBox noInstructionCheckBox;

	/**
	 * No code in this class assigns these; Exit interrupts whichever are non-null.
	 */
	public Thread receiverThread;
	public Thread readerThread;

	// Reader Thread
	public static ReaderThread myReaderThread;

	// Receiver Thread
	public static ReceiverThread myReceiverThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Each tile sends its click to onClick, which picks the screen by view id.
		photoLinear = (LinearLayout) findViewById(R.id.image);
		photoLinear.setOnClickListener(this);

		videoLinear = (LinearLayout) findViewById(R.id.video);
		videoLinear.setOnClickListener(this);

		musicLinear = (LinearLayout) findViewById(R.id.music);
		musicLinear.setOnClickListener(this);

		documentLinear = (LinearLayout) findViewById(R.id.document);
		documentLinear.setOnClickListener(this);

		/*
		 * Application rater
		 */
		mySharedPreferences = this.getSharedPreferences("apprater",
				Context.MODE_PRIVATE);
		mEditor = mySharedPreferences.edit();

		launchedFromIcon = true;

		Debugger.log("Main", String.valueOf(mySharedPreferences.getLong("launch_count", 0)));
		// Example: with launch_count 5 and dontshowagain unset the rate dialog appears; at 4 or
		// below, or once dontshowagain is true, it does not.
		if (mySharedPreferences.getLong("launch_count", 0) > 4
				&& !mySharedPreferences.getBoolean("dontshowagain", false)) {
			AppRater.showRateDialog(this, mEditor);
		}

		/*
		 * Show the instruction screen for first time
		 */
		if (!mySharedPreferences.getBoolean(NO_INSTRUCTIONS, false)) {
			// The flag defaults to false, so the instructions show on every start until the box is
			// ticked and saved by OK or Back; this may open together with the rate dialog.
			showInstructionsDialog();
		}

	}

	@Override
	public void onClick(View v) {
		// Ids other than the four tiles match no case and start nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.image:
			intent.setClass(Main.this, Photo_grid.class);
			startActivity(intent);
			break;

		case R.id.document:
			intent.setClass(Main.this, Document.class);
			startActivity(intent);
			break;

		case R.id.video:
			intent.setClass(Main.this, Video.class);
			startActivity(intent);
			break;

		case R.id.music:
			intent.setClass(Main.this, Music.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * Select any options item to do stuff.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the exit item returns true directly; every other case, including unknown ids, falls
		// through to the superclass result.
		switch (item.getItemId()) {
		case R.id.exit:			
			Exit myExitItem = new Exit();
			// Same shutdown path as Back; the process ends once the task finishes.
			myExitItem.execute();
			return true;

		case R.id.refresh:
			sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
			break;

		case R.id.cloud:
			// The result for CLOUD_PROVIDERS is ignored in onActivityResult.
			startActivityForResult(new Intent(Main.this,
					CloudListActivity.class), CLOUD_PROVIDERS);
			break;

		case R.id.generate:
			// A connected Wi-Fi network is required because the QR code carries the Wi-Fi address.
			if (!isInternetConnected()) {
				Toast.makeText(Main.this, "No Wi-Fi connection",
						Toast.LENGTH_LONG).show();
			} else {
				generateQR();
			}
			break;

		case R.id.scan:
			scanQRcode();
			break;

		case R.id.help:
			showHelpDialog();
			break;
		case R.id.settings:
			startActivity(new Intent(Main.this, FileBrowser.class));
			break;

		case R.id.instructions_menu:
			showInstructionsDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Show instructions for first time
	 */
	private void showInstructionsDialog() {
		// A new dialog is built on each call, so opening from onCreate and from the menu gives
		// separate instances.
		final CustomizedDialog instructionsdialog = new CustomizedDialog(Main.this);
		instructionsdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		instructionsdialog.setContentView(R.layout.instruction);
		// These fields are overwritten on each call and point at the latest dialog's views.
		okInstructionsButton = (Button) instructionsdialog.findViewById(R.id.ok_instructons);
		noInstructionCheckBox = (CheckBox) instructionsdialog.findViewById(R.id.noinstructions);
		// Pre-ticks the box when the user already opted out, so the menu shows the saved choice.
		if (mySharedPreferences.getBoolean(NO_INSTRUCTIONS, false)) {				
			noInstructionCheckBox.setChecked(true);
		}
		instructionsdialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		instructionsdialog.setCancelable(true);		
		instructionsdialog.setEditor(mEditor);
		// Passing the views and editor lets Back save the check box the same way the OK button
		// below does.
		instructionsdialog.setButtonAndCheckBox(noInstructionCheckBox, okInstructionsButton);
		instructionsdialog.show();
		okInstructionsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The check box state is written and committed before dismissing, so the choice
				// persists even if the process is killed later.
				if(noInstructionCheckBox.isChecked()){
					mEditor.putBoolean(NO_INSTRUCTIONS, true);
				}
				else{
					mEditor.putBoolean(NO_INSTRUCTIONS, false);
				}
				mEditor.commit();

				instructionsdialog.dismiss();

			}
		});

	}

	/*
	 * Generate a QR code containing the device IP address.
	 */
	private void generateQR() {
		try {
			// If no app handles this action, startActivityForResult throws
			// ActivityNotFoundException and the toast is shown instead.
			Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			// The encoded text is the dotted Wi-Fi address alone, with no port added.
			intent.putExtra("ENCODE_DATA", getIPAddress());
			startActivityForResult(intent, REQUEST_CODE_GEN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					Main.this,
					"Please download a barcode scanner application from Android market",
					Toast.LENGTH_LONG).show();
		}
	}

	private void scanQRcode() {

		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// Limits the external scanner to QR codes; its text returns in onActivityResult under
			// SCAN_RESULT.
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, REQUEST_CODE_SCAN);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					Main.this,
					"Please download a barcode scanner application from Android market",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Class for deleting the files and folder.
	 */
	private class Exit extends AsyncTask<Void, Void, Void> {
		/**
		 * Before starting background thread Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the broadcast, clearing and database
			// wipe all finish before folder deletion starts.
			myProgressDialog = ProgressDialog.show(Main.this,
					getString(R.string.exit_string),
					getString(R.string.wait_title_string));

			myDatabaseHandler = DatabaseHandler.getInstance();
			sendBroadcast(exit);
			Main.clearConstants();
			try {
				if (readerThread != null) {
					// Interrupt only requests a stop; the threads are not joined before the
					// process exits.
					readerThread.interrupt();
				}

				if (receiverThread != null) {
					receiverThread.interrupt();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Any exception from the database wipe is swallowed so the exit continues.
				myDatabaseHandler.deleteAll();
			} catch (Exception e) {
				// ignored
			}
		}

		/**
		 * Delete the downloaded media folder
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread because recursive deletion of the media folder can take a
			// while.
			Main.deleteFolder(Photo_Constants.MEDIA);
			Main.launchedFromIcon = false;
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and
		 * close the application
		 * **/
		protected void onPostExecute(final Void file_url) {
			try {
				// Any exception from dismissing is ignored so finish and the process exit still
				// run.
				myProgressDialog.dismiss();
			} catch (Exception e) {
				// ignored
			}
			finish();
			// Ends the whole process with status 1 after finishing the activity, so static state
			// and running threads end with it.
			System.exit(1);
		}
	}

	/**
	 * Delete the folder if exist
	 * 
	 */
	public static void deleteFolder(String Folder) {

		// Depth-first: files are deleted, subfolders recursed into, then the emptied folder
		// itself. Example: MEDIA holding a.jpg and sub/b.jpg deletes a.jpg, recurses to delete
		// b.jpg then sub, and finally MEDIA. A missing path or a plain file does nothing.
		File deletefolder = new File(Folder);
		if (deletefolder.exists() && deletefolder.isDirectory()) {
			String[] children = deletefolder.list();

			for (int i = 0; i < children.length; i++) {
				if (new File(deletefolder, children[i]).isDirectory()) {
					deleteFolder(new File(deletefolder, children[i]).getPath());
				} else {
					new File(deletefolder, children[i]).delete();
				}
			}

			deletefolder.delete();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Super is not called, so Back never simply closes the activity; it always runs the full
		// Exit shutdown.
		myEixtItem = new Exit();
		myEixtItem.execute();
	}

	private Exit myEixtItem;

	/**
	 * clear data.
	 */
	public static void clearConstants() {
		// Empties static lists held on Photo_Constants; Exit calls this before the process ends.
		Photo_Constants.thumbnail_downloadedfile.clear();
		Photo_Constants.thumbnailsUris.clear();
		Photo_Constants.THUMBNAILSNAME_FILE.clear();

		Photo_Constants.duplicateRemoteUri.clear();
		Photo_Constants.REMOTE_DUPLICATE_EXIST.clear();
		Photo_Constants.remoteDuplicateUris.clear();

		Photo_Constants.facebookUris.clear();
	}

	/**
	 * Check the Wi-Fi connection
	 */
	private boolean isInternetConnected() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active; the resulting exception
			// is caught and reported as false.
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo.isConnected()) {
				// Only a connected Wi-Fi network counts; mobile data returns false.
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// Cloud and encode results need no handling here.
		case CLOUD_PROVIDERS:
			break;
		case REQUEST_CODE_GEN:
			break;

			/*
			 * Scan and auto connect
			 */
		case REQUEST_CODE_SCAN:
			// A cancelled scan changes nothing.
			if (resultCode == RESULT_OK) {
				// The scanned text is stored and broadcast unchanged, with no parsing into address
				// and port.
				String iPAdress_Port = data
						.getStringExtra("SCAN_RESULT");
				if (iPAdress_Port != null) {
					// Saved under receiveripaddress so the value survives after the process ends.
					mEditor.putString("receiveripaddress", iPAdress_Port);
					mEditor.commit();
				}
				if (iPAdress_Port != null) {
					// Carries the same text under ipAddress to whatever receives this action.
					sendBroadcast(new Intent(
							"com.orange.labs.myfileseverywhere.server.ipaddress")
							.putExtra("ipAddress", iPAdress_Port));
				}
			}
			break;
		}
	}

	/**
	 * Get the IP Address
	 */
	private String getIPAddress() {
		myWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		// formatIpAddress gives dotted form; with no Wi-Fi connection the address is 0, giving
		// 0.0.0.0.
		return Formatter.formatIpAddress(myWifiInfo.getIpAddress());
	}

	/*
	 * Help dialog for My files everywhere.
	 */
	public void showHelpDialog() {
		// Full-screen untitled dialog that holds no state and is rebuilt on each call.
		Dialog helpdialog = new Dialog(Main.this);
		helpdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		helpdialog.setContentView(R.layout.help_dialog);
		helpdialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		helpdialog.setCancelable(true);

		helpdialog.show();
	}

}
