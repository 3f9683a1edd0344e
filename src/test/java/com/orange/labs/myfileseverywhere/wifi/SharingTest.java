package com.orange.labs.myfileseverywhere.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;

import com.orange.labs.myfileseverywhere.AppLauncher;
import com.orange.labs.myfileseverywhere.AppTestCase;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.Peer;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.client.ClientDetails;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.photo.Duplicate_Activity;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.photo.Photo_grid;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.ReceiverThread;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SharingTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void scannedDeviceFilesShowBesideOwnFiles() throws Exception {
		Peer.shareFolder();
		Main main = Peer.start();
		Peer.connectToSelf(main);

		// Connected to itself, the device records its own two files of each kind as remote, and
		// stores the remote thumbnail under REMOTE_MEDIA/<device name> with "TH.png" appended to
		// the file name.
		assertEquals(2, Peer.rows("remotefiles"));
		assertEquals(2, Peer.rows("documents"));
		assertEquals(2, Peer.rows("musics"));
		assertEquals(2, Peer.rows("videos"));
		assertTrue(new File(Photo_Constants.REMOTE_MEDIA + "/" + UnifiedViewService.DEVICENAME + "/red.pngTH.png").exists());

		Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(2, gridView.getAdapter().getCount());
		// Each photo now has two copies, so a click opens Duplicate_Activity.
		shadowOf(gridView).performItemClick(0);
		Intent duplicates = shadowOf(grid).getNextStartedActivity();
		assertEquals(Duplicate_Activity.class.getName(), duplicates.getComponent().getClassName());
		Duplicate_Activity list = Robolectric.buildActivity(Duplicate_Activity.class, duplicates).setup().get();
		AppLauncher.idleUntil(() -> list.getListAdapter().getCount() == 2, 10000);
	}

	@Test
	public void serverRefusesAWrongCodeAnUnknownSessionAndAFileItDoesNotShare() throws Exception {
		File shared = Peer.file(new File(app.getFilesDir(), "shared.txt"), "shared");
		Photo_Constants.sharedFiles.addFile(shared, Uri.fromFile(shared), "6", shared.lastModified(), "txt");
		File kept = Peer.file(new File(app.getFilesDir(), "kept.txt"), "kept");
		FileServer.getInstance().startServer(Photo_Constants.sharedFiles, null, app);
		// A wrong auth code and an unknown session both get 401; the next request sends the code
		// the server accepts.
		assertEquals(401, post("sendfilenames", "authCode", "123").getResponseCode());
		assertEquals(401, post("send", "sessionId", "no-such-session").getResponseCode());
		assertEquals(200, post("sendfilenames", "authCode", "555555").getResponseCode());
		assertEquals(200, document(shared).getResponseCode());
		// kept.txt exists on disk but was never added to sharedFiles, so the server answers 404.
		assertEquals(404, document(kept).getResponseCode());
	}

	@Test
	public void aSessionHandsOutEachFileOnce() {
		File file = new File(app.getFilesDir(), "one.txt");
		ClientDetails one = new ClientDetails(Collections.singletonList(file));
		// nextFile returns true once per file; with one file the second call returns false, and
		// with no files the first call already returns false.
		assertTrue(one.nextFile());
		assertEquals(file, one.getCurrentFile());
		assertFalse(one.nextFile());
		assertFalse(new ClientDetails(Collections.emptyList()).nextFile());
	}

	@Test
	public void receiverSkipsWhatItCannotTakeAndStillRefreshes() throws Exception {
		useExtensionsAndDatabase();
		AtomicInteger sends = new AtomicInteger();
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		peer.createContext("/sendfilenames", exchange -> {
			exchange.getResponseHeaders().add("sessionId", "1");
			exchange.getResponseHeaders().add("filesnumber", "6");
			// Six entries, each path<size<modified<extension and separated by ":", then the device
			// name "Peer"; the body is URL-encoded like the real server's. notes.xyz has an
			// unknown extension.
			reply(exchange, 200, URLEncoder.encode("/p/notes.xyz<5<0<xyz:/p/a.pngTH.png<3<0<png:/p/b.pngTH.png<3<0<png:"
					+ "/p/c.pngTH.png<3<0<png:/p/d.pngTH.png<3<0<png:/p/e.pngTH.png<3<0<png:Peer", "UTF-8"));
		});
		peer.createContext("/prepareFiles", exchange -> reply(exchange, 200, ""));
		peer.createContext("/send", exchange -> {
			// Answers the thumbnail requests in turn: a succeeds, b gets 500, c succeeds, d is
			// truncated, and e fails because the handler throws.
			switch (sends.incrementAndGet()) {
			case 1: reply(exchange, 200, "aaa"); break;
			case 2: reply(exchange, 500, "error"); break;
			case 3: reply(exchange, 200, "ccc"); break;
			case 4: // declared 3 bytes, the connection ends after 1
				exchange.sendResponseHeaders(200, 3);
				exchange.getResponseBody().write('d');
				exchange.close();
				break;
			default: throw new IOException("connection dropped");
			}
		});
		peer.start();
		try {
			UnifiedViewService.ipAddress = "127.0.0.1";
			Thread receiver = new Thread(new ReceiverThread(app));
			receiver.start();
			// Waits up to 20 s; the receiver must have ended on its own despite the failures.
			receiver.join(20000);
			assertFalse(receiver.isAlive());
		} finally {
			peer.stop(0);
		}
		// Five rows: every png entry is recorded even when its thumbnail failed, and only
		// notes.xyz is left out.
		assertEquals(5, Peer.rows("remotefiles"));
		File received = new File(ServerConstants.REMOTE_THUMBNAILS_PATH, "Peer");
		assertEquals("ccc", new String(java.nio.file.Files.readAllBytes(new File(received, "c.pngTH.png").toPath()), "UTF-8"));
		// Only the two complete transfers leave files; the truncated and failed ones leave
		// nothing.
		assertEquals(new HashSet<>(Arrays.asList("a.pngTH.png", "c.pngTH.png")), new HashSet<>(Arrays.asList(received.list())));
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
				.filter(sent -> "com.orange.labs.photo.refresh.reader".equals(sent.getAction())).count());
		assertEquals(0, ReceiverThread.numberOfReceiverThreads);
	}

	@Test
	public void aSecondStartCommandReplacesTheRefreshTimer() {
		// Two start commands and then destroy; the timer thread must be gone within 5 s, which
		// fails if the first start's timer survives the second.
		Robolectric.buildService(UnifiedViewService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
		AppLauncher.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> "ThreadStarter Timer".equals(thread.getName())), 5000);
	}

	@Test
	public void wifiThatComesUpAfterTheStartStillBringsTheOtherDevicesFiles() throws Exception {
		Peer.shareFolder();
		AppLauncher.launch();
		// The app starts without wifi; waits until the reader has indexed the two local files and
		// finished.
		AppLauncher.idleUntil(() -> Peer.rows("localfiles") == 2 && !ReaderThread.isReaderThreadRunning, 20000);
		listServiceAsRunning(true);
		Peer.wifiUp();
		wifiConnected(true);
		UnifiedViewService.ipAddress = "127.0.0.1";
		// Once wifi is up and the service is listed as running, a receiver refresh must fetch the
		// device's two files as remote.
		app.sendBroadcast(new Intent("com.orange.labs.photo.refresh.receiver"));
		AppLauncher.idleUntil(() -> Peer.rows("remotefiles") == 2 && ReceiverThread.numberOfReceiverThreads == 0, 20000);
	}

	@Test
	public void receiverRecordsEveryFileOfTheList() throws Exception {
		useExtensionsAndDatabase();
		File one = Peer.file(new File(app.getFilesDir(), "one.txt"), "one");
		File two = Peer.file(new File(app.getFilesDir(), "two.pdf"), "two");
		Photo_Constants.sharedFiles.addFile(one, Uri.fromFile(one), "3", one.lastModified(), "txt");
		Photo_Constants.sharedFiles.addFile(two, Uri.fromFile(two), "3", two.lastModified(), "pdf");
		FileServer.getInstance().startServer(Photo_Constants.sharedFiles, null, app);
		UnifiedViewService.ipAddress = "127.0.0.1";

		// Runs the receiver on this thread against the real FileServer; both shared documents must
		// be recorded.
		new ReceiverThread(app).run();

		assertEquals(2, Peer.rows("documents"));
		assertEquals(0, ReceiverThread.numberOfReceiverThreads);
	}

	@Test
	public void readerSharesOnlyTheKnownExtensions() throws Exception {
		// jpg and txt are among the known extensions and xyz is not, so only two files are shared.
		useExtensionsAndDatabase();
		File folder = new File(app.getFilesDir(), "shared");
		Peer.image(new File(folder, "photo.jpg"), 0xff00ff00);
		Peer.file(new File(folder, "notes.txt"), "notes");
		Peer.file(new File(folder, "archive.xyz"), "other");
		ServerConstants.addFolder(new java.util.ArrayList<>(Collections.singletonList(folder.getPath())));

		new ReaderThread(app).run();

		assertEquals(2, Photo_Constants.sharedFiles.getSize());
		assertTrue(Photo_Constants.sharedFiles.toString().contains("notes.txt<"));
		// A photo is shared under its thumbnail name; each entry in toString ends its name with
		// "<".
		assertTrue(Photo_Constants.sharedFiles.toString().contains("photo.jpgTH.png<"));
		assertFalse(Photo_Constants.sharedFiles.toString().contains("archive"));
		assertEquals(1, Peer.rows("localfiles"));
		assertEquals(1, Peer.rows("documents"));
	}

	@Test
	public void serverStarterStartsOnWifiAndExitStopsEverything() {
		Peer.wifiUp();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With wifi up, the start broadcast starts the server and posts one notification.
		app.sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.start"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FileServer.getInstance().isRunning());
		assertEquals(1, shadowOf(notifications).size());

		useExtensionsAndDatabase();
		DatabaseHandler.getInstance().addDocumentRow("a.txt", 1, "", "file:///a.txt", "dev", "txt", "ip");
		// Exit stops the service only when it is listed as running, and it must also clear the
		// documents table and the notification.
		listServiceAsRunning(true);
		app.sendBroadcast(new Intent("com.orange.labs.myfileseverywhere.exit"));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(FileServer.getInstance().isRunning());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, Peer.rows("documents"));
		assertEquals(UnifiedViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void wifiLossAndReturnOfferEachSharedFileOnceWithItsOwnDetails() throws Exception {
		Peer.shareFolder();
		Peer.start();
		listServiceAsRunning(true);
		// Losing wifi stops the service; a new file is added while it is down.
		wifiConnected(false);
		assertEquals(UnifiedViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		AppLauncher.destroyService();
		Peer.file(new File(Peer.shared, "receipt.txt"), "receipt");
		listServiceAsRunning(false);
		wifiConnected(true);
		AppLauncher.startRequestedService();
		// After wifi returns the restarted reader must index six shared files, the five existing
		// ones plus receipt.txt.
		AppLauncher.idleUntil(() -> Photo_Constants.sharedFiles.getSize() == 6 && !ReaderThread.isReaderThreadRunning, 20000);

		HttpURLConnection list = post("sendfilenames", "authCode", "555555");
		String[] parts = URLDecoder.decode(new String(list.getInputStream().readAllBytes(), "UTF-8"), "UTF-8").trim().split(":");
		// Index 6 is the device name, after the six file entries.
		assertEquals(UnifiedViewService.DEVICENAME, parts[6]);
		Set<String> offered = new HashSet<>();
		for (int i = 0; i < 6; i++) {
			String[] file = parts[i].split("<");
			// Strips "TH.png" from thumbnail names to find each original in the shared folder.
			File original = new File(Peer.shared, new File(file[0]).getName().replace("TH.png", ""));
			assertTrue(offered.add(original.getName()));
			// Each entry must carry its own file's size, modification time and extension, and no
			// file may be offered twice.
			assertEquals(original.length() + "<" + original.lastModified(), file[1] + "<" + file[2]);
			assertTrue(original.getName().endsWith("." + file[3]));
		}
	}

	private void wifiConnected(boolean connected) {
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, connected));
		// Idles the main looper so the registered receivers handle the wifi change before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** ActivityManager lists no service in Robolectric; this lists UnifiedViewService, or none. */
	private void listServiceAsRunning(boolean running) {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(app, UnifiedViewService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(running ? Collections.singletonList(service) : Collections.emptyList());
	}

	private void useExtensionsAndDatabase() {
		// The reader and receiver threads read these static extension arrays and the database
		// singleton, which are not set up when no service runs.
		UnifiedViewService.imageExtension = app.getResources().getStringArray(R.array.ImageExtensions);
		UnifiedViewService.docExtension = app.getResources().getStringArray(R.array.DocumentExtensions);
		UnifiedViewService.musicExtension = app.getResources().getStringArray(R.array.MusicExtensions);
		UnifiedViewService.videoExtension = app.getResources().getStringArray(R.array.VideoExtensions);
		DatabaseHandler.getInstance(app).open();
	}

	private static HttpURLConnection document(File file) throws Exception {
		// Asks for one document by its path in thumbnailsName; the server answers 404 unless
		// sharedFiles holds it.
		HttpURLConnection connection = post("singledoeverything", "filetype", "Document");
		connection.setRequestProperty("thumbnailsName", URLEncoder.encode(file.getPath(), "UTF-8"));
		connection.setRequestProperty("clientid", "test");
		return connection;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// The declared length matches the body, so the client reads it completely.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static HttpURLConnection post(String path, String header, String value) throws Exception {
		// The connection is not made until the caller reads the response, so callers can still add
		// headers.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty(header, value);
		return connection;
	}
}
