package com.orange.labs.myfileseverywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app as its own peer on loopback: files made in a shared folder, Wi-Fi up, the app started
 * from SplashScreen and, when asked, connected to itself by the scan result "127.0.0.1".
 */
public final class Peer {

	public static File shared;

	private Peer() {
	}

	public static void wifiUp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static File image(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	public static File file(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** A shared folder as FileBrowser saves it, holding two images, a pdf, an mp3 and an mp4. */
	public static void shareFolder() throws IOException {
		shared = new File(Environment.getExternalStorageDirectory(), "Shared");
		image(new File(shared, "red.png"), 0xffff0000);
		image(new File(shared, "blue.png"), 0xff0000ff);
		file(new File(shared, "report.pdf"), "%PDF-1.4 report");
		file(new File(shared, "song.mp3"), "ID3 song");
		file(new File(shared, "clip.mp4"), "ftyp clip");
		RuntimeEnvironment.getApplication().getSharedPreferences("Shared_Folders_Prefrences", 0).edit()
				.putString("Shared_Folders_Paths", shared.getPath() + "/\n").commit();
	}

	/** Starts the app with Wi-Fi up and waits until its reader has indexed the shared folder. */
	public static Main start() {
		return start(2);
	}

	public static Main start(int localImages) {
		wifiUp();
		Main main = AppLauncher.launch();
		AppLauncher.idleUntil(() -> rows("localfiles") >= localImages && !ReaderThread.isReaderThreadRunning, 20000);
		return main;
	}

	/** Asks the running service's reader to index again and waits until it is done. */
	public static void refreshReader(boolean onlyTemp) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.orange.labs.photo.refresh.reader").putExtra("onlyTemp", onlyTemp));
		AppLauncher.idleUntil(() -> !ReaderThread.isReaderThreadRunning, 20000);
	}

	/** The activity that the given one started last, once it has asked for one. */
	public static Intent nextStarted(Activity activity, long timeoutMillis) {
		Intent[] next = new Intent[1];
		AppLauncher.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMillis);
		return next[0];
	}

	/** Scans "127.0.0.1" from Main and waits until the remote files are recorded and merged. */
	public static void connectToSelf(Main main) {
		shadowOf(main).clickMenuItem(R.id.scan);
		Intent scan = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "127.0.0.1"));
		AppLauncher.idleUntil(() -> rows("remotefiles") >= 2 && ReceiverThread.numberOfReceiverThreads == 0
				&& !ReaderThread.isReaderThreadRunning, 30000);
	}

	/** As connectToSelf, with the serving side named as another device would be. */
	public static void connectToOtherDevice(Main main) {
		UnifiedViewService.DEVICENAME = "OtherPhone";
		try {
			connectToSelf(main);
		} finally {
			UnifiedViewService.DEVICENAME = android.os.Build.MODEL;
		}
	}

	/** A transfer that breaks off after its first bytes. */
	public static InputStream cutShort() {
		return new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		});
	}

	public static int rows(String table) {
		DatabaseHandler handler = DatabaseHandler.getInstance();
		if (handler == null) {
			return 0;
		}
		if (!handler.isDatabaseOpen()) {
			handler.open();
		}
		Cursor cursor = handler.fetchAllFiles(table);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}
}
