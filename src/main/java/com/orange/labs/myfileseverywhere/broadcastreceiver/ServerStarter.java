/*
 * Starts and stops the shared FileServer singleton in response to broadcasts: the app's own start
 * and exit actions, Wi-Fi supplicant connection and state changes, and an IP address update. Each
 * onReceive stores the context and notification manager in fields first, because the helpers below
 * read them instead of taking parameters. The server is started with the device's Wi-Fi IP, and an
 * ongoing notification with ID 1 tracks it; stopping the server also cancels that notification.
 * The static server, ipAddress and myNotificationManager fields are shared with other code, and
 * closeNotification depends on an earlier onReceive having set the manager.
 */
package com.orange.labs.myfileseverywhere.broadcastreceiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;

/**
 * @description: Receiver that starts and stops the file server for the transfer of information between the
 * client and the server. 
 * ***NOTE: This class has several different actions to deal with so please check each. 
 *
 */

public class ServerStarter extends BroadcastReceiver {
	private WifiManager myWifiManager;
	private Context receiverContext;
	/**
	 * Last Wi-Fi address in dotted form, refreshed each time the server is (re)started from this
	 * receiver.
	 */
	public static String ipAddress;
	public static FileServer server;
	public static NotificationManager myNotificationManager;
	private final String TAG = "ServiceStarter";
	/**
	 * Holds the EXTRA_SUPPLICANT_CONNECTED value of the most recent connection-change broadcast.
	 */
	private boolean CONNECTION;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Must be assigned before any helper call, since getIPAddress, showNotification and
		// isInternetConnected all read receiverContext.
		receiverContext = context;
		Bundle extra = intent.getExtras();
		server = FileServer.getInstance();
		myNotificationManager = (NotificationManager) receiverContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Debugger.log(TAG, "The action is; " + intent.getAction());

		// When the application starts it will broadcast a start so this will start the server
		if (intent.getAction().equals("com.orange.labs.myfileseverywhere.start")) {
			// On the start action the server runs only when the active network is connected Wi-Fi;
			// on mobile data nothing starts and no notification is shown.
			if (isInternetConnected()) {
				server = FileServer.getInstance();
				ipAddress = getIPAddress();
				// Guards against a second start when the start broadcast arrives while a server is
				// already running.
				if (!server.isRunning()) {
					server.startServer(Photo_Constants.sharedFiles, ipAddress, receiverContext);
					showNotification();
				}
			}
			// When application Exit, it will broadcast a exit to close some data
		} else if (intent.getAction().equals("com.orange.labs.myfileseverywhere.exit")) {
			// A single try covers the whole exit sequence, so an exception in any step skips the
			// steps after it and is only printed.
			try {
				closeNotification();
				if (server.isRunning()) {
					stopServer();
				}
				// The database is opened if needed so that deleteAll can clear every stored row on
				// exit.
				DatabaseHandler myDatabaseHandler = DatabaseHandler.getInstance();
				if (!myDatabaseHandler.isDatabaseOpen())
					myDatabaseHandler.open();
				myDatabaseHandler.deleteAll();
				if (isMyServiceRunning(context)) {
					context.stopService(new Intent(context, UnifiedViewService.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When WIFI Connection changes
		} else if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
			/*
			 * Checks on the current WIFI network state (ON/OFF) and either start or stop the server
			 */
			CONNECTION = extra.getBoolean(WifiManager.EXTRA_SUPPLICANT_CONNECTED);
			Debugger.log(TAG, "Extra is: " + CONNECTION);

			// The notification is posted even when the server is already running; reusing ID 1
			// replaces the existing one rather than adding a second.
			if (CONNECTION) {
				showNotification();
				server = FileServer.getInstance();
				ipAddress = getIPAddress();
				if (!server.isRunning()) {
					server.startServer(Photo_Constants.sharedFiles, ipAddress, receiverContext);
				}
				// Start the unified view service if it isn't running yet.
				if (!isMyServiceRunning(context))
					context.startService(new Intent(context, UnifiedViewService.class));
			} else {
				// Losing the supplicant connection both stops the server and cancels its
				// notification through stopServer.
				stopServer();
				if (isMyServiceRunning(context)) {
					context.stopService(new Intent(context, UnifiedViewService.class));
				}
			}
		} else if (intent.getAction().equals("com.orange.labs.myfileseverywhere.server.ipaddress")) {
			/*
			 * Gets the new IP Address of the Device:
			 */
			Debugger.log(TAG, "The ip Address is: " + intent.getStringExtra("ipAddress"));
			// The new address is stored directly in the service's static field, and the refresh
			// broadcast is sent only while Wi-Fi is connected.
			UnifiedViewService.ipAddress = intent.getStringExtra("ipAddress");
			if (isInternetConnected())
				receiverContext.sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver").putExtra("newIpAddress", true));
		} else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) && Main.launchedFromIcon) {
			// Handled only when Main.launchedFromIcon is true; any state other than DISCONNECTED
			// or COMPLETED is ignored.
			SupplicantState sState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (sState == SupplicantState.DISCONNECTED) {
				stopServer();
			} else if (sState == SupplicantState.COMPLETED) {
				showNotification();
				server = FileServer.getInstance();
				ipAddress = getIPAddress();
				if (!server.isRunning()) {
					server.startServer(Photo_Constants.sharedFiles, ipAddress, receiverContext);
				}

			}

		}

	}

	/**
	 * Method: to stop the server
	 */
	private void stopServer() {
		// The exception is caught here, so the "Server Stopped" log line is written even when
		// stopping fails.
		try {
			if (server.isRunning()) {
				server.stopServer();
			}

			closeNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Debugger.log(TAG, "Server Stopped");
	}

	// Cancel the notification of the running server
	public static void closeNotification() {
		try {
			// ID 1 matches the ID used by showNotification. If no onReceive has run yet, the
			// manager is null and the resulting exception is caught and printed.
			myNotificationManager.cancel(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @description: show notification that the server has started
	 */
	private void showNotification() {
		int icon = R.drawable.server;
		CharSequence tickerText = receiverContext.getResources().getString(R.string.app_name) + " Server Started";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		Context context = receiverContext;
		CharSequence contentTitle = receiverContext.getResources().getString(R.string.app_name);
		CharSequence contentText = "Click to start the Main Activity";
		Intent notificationIntent = new Intent(receiverContext, Main.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
		// copy on top of it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(receiverContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// With NO_CLEAR and ONGOING_EVENT the user cannot dismiss it, so it stays until cancel(1)
		// runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.sound = Uri.parse("android.resource://com.orange.labs.myfileseverywhere/raw/serverstarter");
		int Notification_ID = 1;
		myNotificationManager.notify(Notification_ID, notification);
	}

	private String getIPAddress() {
		myWifiManager = (WifiManager) receiverContext.getSystemService(Context.WIFI_SERVICE);
		int ip = myWifiManager.getConnectionInfo().getIpAddress();
		return Formatter.formatIpAddress(ip);
	}

	/**
	 * Check if the service is running
	 */
	private boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service, and each one's class name is compared
		// with the UnifiedViewService name string.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @description: checks if connected to a WIFI network
	 */
	private boolean isInternetConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A null NetworkInfo when no network is active throws here, and the catch turns that
			// into false.
			if (!ni.isConnected() || ni.getType() != ConnectivityManager.TYPE_WIFI) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
