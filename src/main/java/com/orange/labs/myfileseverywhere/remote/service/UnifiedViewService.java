/*
 * Runs in the background to keep two worker runnables, a reader and a receiver, running on
 * threads, and starts them again on a schedule. onCreate clears the database and the media folder
 * left from an earlier run, loads the saved receiver IP and the file-extension lists, registers
 * one receiver for three actions, and schedules a server check. Each start command starts any
 * worker thread that is not yet running and replaces the ten-minute refresh timer. That timer
 * broadcasts the two refresh actions, which the Refresh receiver turns into new threads. The
 * static timeStarted flag and ReaderThread.isReaderThreadRunning stop two copies of the reader
 * from running at once.
 */
package com.orange.labs.myfileseverywhere.remote.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;

import java.util.Timer;
import java.util.TimerTask;

public class UnifiedViewService extends Service {

    /**
     * Set from Build.MODEL when the class loads; other classes can read it without a service
     * instance.
     */
    public static String DEVICENAME = Build.MODEL;
    private SharedPreferences mySharedPreferences;
    private final String TAG = "UnifiedViewService";
    /**
     * True while a readerStarter polling timer is pending; set by the Refresh receiver and cleared
     * in onCreate and readerStarter.
     */
    private static boolean timeStarted = false;

    private ReaderThread myReaderThread;
    private ReceiverThread myReceiverThread;

    private Thread readerThread;
    private Thread receiverThread;

    private Timer readerStarter;
    private Timer refreshTimer;
    private int refreshCount = 0;

    /**
     * These four arrays are filled from resources in onCreate and stay null until the service has
     * been created once.
     */
    public static String[] imageExtension;
    public static String[] docExtension;
    public static String[] musicExtension;
    public static String[] videoExtension;

    public static String ipAddress = "192.168.1.6";
    public static FileServer server;
    /**
     * Used as both the first delay and the period of refreshTimer, so the first refresh comes ten
     * minutes after a start command.
     */
    private static final long REFRESH_PERIOD = 600000; //every 10 minutes

    private DatabaseHandler myDatabaseHandler;

    private final Refresh myRefreshBroadcastReceiver = new Refresh();

    /**
     * Copied from the "onlyTemp" extra of the latest reader refresh and handed to the reader in
     * readerStarter.
     */
    private boolean onlyTemp = false;

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        server = FileServer.getInstance();
        myDatabaseHandler = DatabaseHandler.getInstance(this);
        myDatabaseHandler.open();
        // Together with the media folder deletion below, this clears the data a previous run left
        // behind.
        myDatabaseHandler.deleteAll();

        //deleting Files that are from previous copy
        Main.deleteFolder(Photo_Constants.MEDIA);
        Main.clearConstants();

        UnifiedViewService.timeStarted = false;

        mySharedPreferences = getSharedPreferences("apprater", 0);
        ipAddress = mySharedPreferences.getString("receiveripaddress", "0.0.0.0");
        imageExtension = getResources().getStringArray(R.array.ImageExtensions);
        docExtension = getResources().getStringArray(R.array.DocumentExtensions);
        musicExtension = getResources().getStringArray(R.array.MusicExtensions);
        videoExtension = getResources().getStringArray(R.array.VideoExtensions);

        //Instantiate the Threads

        myReaderThread = new ReaderThread(this);

        // Built whether or not Wi-Fi is up now, so a start command or refresh after Wi-Fi comes
        // up has a runnable to run.
        myReceiverThread = new ReceiverThread(this, messageHanlder);

        // The same receiver instance is registered for all three actions; Refresh handles only the
        // two refresh actions, so a battery broadcast matches neither branch and does nothing.
        registerReceiver(myRefreshBroadcastReceiver, new IntentFilter("com.orange.labs.photo.refresh.reader"));
        registerReceiver(myRefreshBroadcastReceiver, new IntentFilter("com.orange.labs.photo.refresh.receiver"));
        registerReceiver(myRefreshBroadcastReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));

        serverChecker = new Timer();
        // The first check runs after 5 s and then every 300 s; the start broadcast is sent only
        // when the server is down and Wi-Fi is connected.
        serverChecker.schedule(new TimerTask() {

			@Override
			public void run() {
                checkServer();
			}
			
			private void checkServer() {
				 if (!server.isRunning()) {
					 if(isInternetConnected())
						 sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.start"));
				 }
			}
		}, 5000, 300 * 1000);
    }

    private Timer serverChecker;

    /*
     *
     * This method starts the Reader Thread and Receiver Thread
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Debugger.log(TAG, "oonStartCommand!!!!!!!!!!!!");

        super.onStartCommand(intent, flags, startId);
        // startTheThreads skips any thread already created, so repeated start commands do not
        // duplicate the workers.
        startTheThreads();
        startTimerForRefreshActivity();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debugger.log(TAG, "oonDestroy!!!!!!!!!!!!");
        /*
         * Destroy the threads , killing the threads  and the service itself
		 */

        if (readerThread != null)
            readerThread.interrupt();

        if (receiverThread != null)
            receiverThread.interrupt();

        // These steps share one try, so the first one that throws skips the rest of the block.
        try {
            unregisterReceiver(myRefreshBroadcastReceiver);
            serverChecker.cancel();
            if (readerStarter != null)
                readerStarter.cancel();
        } catch (Exception e) {
        }

        try {
            refreshTimer.cancel();
            myDatabaseHandler = DatabaseHandler.getInstance();
            // The database is reopened if closed so deleteAll can run before the final close.
            if (!myDatabaseHandler.isDatabaseOpen()) {
                myDatabaseHandler.open();
            }
            Debugger.log(TAG, myDatabaseHandler.deleteAll() + "");
            myDatabaseHandler.deleteAll();
            myDatabaseHandler.close();
        } catch (Exception e) {

        }
        stopSelf();
    }

    /*
     * This Method checks whether the Device is connected to a Wi-Fi network or Not
     */
    private boolean isInternetConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // With no active network ni is null, and the exception is caught as false; only a
            // connected Wi-Fi network gives true.
            if (ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }

    }

    private class Refresh extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            // If the reader is busy and no poll is pending, a timer calls readerStarter every 5 s
            // until it starts the reader. If the reader is idle, or a poll is already waiting,
            // readerStarter is called at once.
            if (intentAction.equals("com.orange.labs.photo.refresh.reader")) {
                onlyTemp = intent.getBooleanExtra("onlyTemp", false);
                if (ReaderThread.isReaderThreadRunning && !timeStarted) {
                    timeStarted = true;
                    readerStarter = new Timer("readerStarter");
                    readerStarter.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            readerStarter();
                        }

                    }, 5 * 1000, 5 * 1000);
                } else {
                    readerStarter();
                }
            } else if (intentAction.equals("com.orange.labs.photo.refresh.receiver")) {
                Debugger.log(TAG, "Action received is :com.orange.labs.photo.refresh.receiver");

                // The old thread is interrupted. With newIpAddress, a fresh ReceiverThread runnable
                // is built; otherwise the existing runnable is run again on a new thread.
                if (intent.getBooleanExtra("newIpAddress", false)) {
                    if (receiverThread != null)
                        receiverThread.interrupt();
                    myReceiverThread = new ReceiverThread(UnifiedViewService.this, messageHanlder);
                    receiverThread = new Thread(myReceiverThread);
                    // refreshCount grows with each refresh, giving names such as
                    // RefreshedReceiverThread0 and then RefreshedReceiverThread1.
                    receiverThread.setName("RefreshedReceiverThread" + refreshCount++);
                    receiverThread.start();
                } else {
                    if (receiverThread != null)
                        receiverThread.interrupt();

                    receiverThread = new Thread(myReceiverThread);
                    receiverThread.setName("RefreshedReceiverThread" + refreshCount++);
                    receiverThread.start();
                }
            }
        }
    }

    /*
     * This method start a Timer for Refreshing the Activity so that the data shown by Activity will be up to date
     */
    private void startTimerForRefreshActivity() {
        // A later start command replaces the timer of the one before.
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer("ThreadStarter Timer");
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Debugger.log(TAG, "Timer has been called");
                // Unlike serverChecker, this check does not require Wi-Fi before sending the start
                // broadcast.
                if (!server.isRunning())
                    sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.start"));

                // Both broadcasts come back to the Refresh receiver registered in onCreate.
                UnifiedViewService.this.sendBroadcast(new Intent("com.orange.labs.photo.refresh.reader"));
                UnifiedViewService.this.sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));

            }
        }, REFRESH_PERIOD, REFRESH_PERIOD);
    }

    /*
     * This method will start the Threads
     */
    private void startTheThreads() {
        // With no Wi-Fi at the first start command, the receiver stays unstarted until a later
        // start command or a receiver refresh.
        if (receiverThread == null)
            if (isInternetConnected()) {
                Debugger.log(TAG, "Receiver Thread");
                receiverThread = new Thread(myReceiverThread);
                receiverThread.setName("ReceiverThread");
                receiverThread.start();
            }

        // The reader is started here only when no thread exists yet and the shared flag says no
        // reader is running.
        if (readerThread == null)
            if (!ReaderThread.isReaderThreadRunning) {
                Debugger.log(TAG, "Reader Thread");
                readerThread = new Thread(myReaderThread);
                readerThread.setName("ReaderThread");
                readerThread.start();
            }

    }


    /**
     * Created when the service is constructed, on the main thread, so handleMessage runs there and
     * may show a Toast for messages from the receiver thread.
     */
    private final Handler messageHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                // obj is cast to String, so senders must put text in it.
                Toast.makeText(UnifiedViewService.this, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /*
     * This Method start the ReaderThread If not already running
     */
    private synchronized void readerStarter() {
        // synchronized because the polling timer thread and the main-thread receiver can both call
        // this at the same moment.
        if (readerThread != null && ReaderThread.isReaderThreadRunning) {
            Debugger.log(TAG, "Reader is still running");
        } else {
            Debugger.log(TAG, "Reader is not running");
            myReaderThread.setOnlyTemp(onlyTemp);
            // Marked before the start, so a second refresh arriving before run() begins waits
            // instead of running the same reader twice at once.
            ReaderThread.isReaderThreadRunning = true;
            readerThread = new Thread(myReaderThread);
            readerThread.setName("RefreshedReaderThread");
            readerThread.start();
            // The poll stops once the reader has started, and timeStarted is cleared so a later
            // refresh can schedule a new poll.
            if (readerStarter != null) {
                readerStarter.cancel();
            }
            timeStarted = false;
        }
    }

}
