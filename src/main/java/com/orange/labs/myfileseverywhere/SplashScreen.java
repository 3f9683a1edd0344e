package com.orange.labs.myfileseverywhere;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.orange.labs.myfileseverywhere.cloud.Cloud_Constants;
import com.orange.labs.myfileseverywhere.cloud.facebook.FacebookLoader;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description: It is the first screen that will appear after starting the application. 
 * It stays on screen for at least 5 seconds. Meanwhile the Splash Player, an Asynchronous Task, starts the Services
 * that will run for the whole life cycle of the Application and loads the shared folders, then opens the main activity.
 */
public class SplashScreen extends Activity {

	private TextView t1, t2, t3;
	private splashPlayer mysplashPlayer;
	private static final int TIME_BEFORE_NEXT_ACTIVITY = 5000;
	private volatile boolean isItTimeYet = false;
	private Timer launchNextActivityTimer;
	private SharedPreferences mySharedPref;
	private Facebook myFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	public static FileServer server;
	public static NotificationManager myNotificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Debugger.log("+++++++++++++++", "34534545454545454545454545454545454543");
		t1 = (TextView) findViewById(R.id.textView1);
		t2 = (TextView) findViewById(R.id.textView2);
		t3 = (TextView) findViewById(R.id.textView3);
		// The special Font-Type for the Application is set here.
		Typeface face = Typeface.createFromAsset(getAssets(), "ARIAL.TTF");
		t1.setTypeface(face);
		t2.setTypeface(face);
		t3.setTypeface(face);
		mySharedPref = getSharedPreferences("apprater", 0);
		mysplashPlayer = new splashPlayer();
		mysplashPlayer.execute();
	}

	/**
	 * @description: This method is responsible for setting the timer that allows the next activity after 5 seconds.
	 * 
	 */
	private void startTimerForNextActivity() {
		launchNextActivityTimer = new Timer();
		launchNextActivityTimer.schedule(new TimerTask() {
			public void run() {
				goAhead();
			}

			private void goAhead() {
				isItTimeYet = true;
			}

		}, TIME_BEFORE_NEXT_ACTIVITY);
	}

	/**
	 * This class is responsible for starting the Services and for collecting the shared folders that the user shared.
	 */
	public class splashPlayer extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			startTimerForNextActivity();
		}

		/**
		 * Method to start the Services and
		 * load the shared folders:
		 */
		@Override
		protected Void doInBackground(Void... params) {

			Intent serviceStarter = new Intent("com.orange.labs.myfileseverywhere.start");
			sendBroadcast(serviceStarter);

			// Start the unified view service if it isn't running yet.
			if (!isMyServiceRunning())
				startService(new Intent(SplashScreen.this, UnifiedViewService.class));
			SharedPreferences sharedPreferences = getSharedPreferences("Shared_Folders_Prefrences", MODE_PRIVATE);
			String sharedFolderPath = sharedPreferences.getString("Shared_Folders_Paths", "");
			ServerConstants.stringToFolder(sharedFolderPath);
			// LOAD FB INFORMATION:
			if (Cloud_Constants.globalFacebook.isSessionValid())

			{
				FacebookLoader facebookLoader = new FacebookLoader(Cloud_Constants.globalFacebook.getAccessToken(), SplashScreen.this, Cloud_Constants.globalFacebook);
				facebookLoader.execute();
			}
			// Wait until the timer allows the next activity.
			while (!isItTimeYet)
				;

			return null;
		}

		// THIS Will run when the background is over:
		@Override
		protected void onPostExecute(Void result) {

			Intent intentOne = new Intent(SplashScreen.this, Main.class);
			startActivity(intentOne);
			launchNextActivityTimer.cancel();
			SplashScreen.this.finish();

		}

		// A cancelled task skips onPostExecute, so its timer is cancelled here.
		@Override
		protected void onCancelled() {
			launchNextActivityTimer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mysplashPlayer.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mysplashPlayer.cancel(true);
		}
		SplashScreen.this.finish();
	}

	/**
	 * Check if the service is running
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
