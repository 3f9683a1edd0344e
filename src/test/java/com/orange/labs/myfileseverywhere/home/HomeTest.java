/*
 * Tests Main's home screen from a reset state: the tiles, the refresh, help, QR code, scan,
 * instructions, settings and exit menu items, and FileBrowser's choice of shared folders. home()
 * builds Main directly with No_Instructions saved beforehand, skipping SplashScreen and the
 * service; Peer.start runs the full launch where the server, the reader or the notification is
 * needed. exitStatus catches the app's System.exit through a SecurityManager, so the test JVM
 * keeps running and the exit code can be checked. The settings test ends by stopping everything
 * and launching again, to show the saved folders come back from preferences.
 */
package com.orange.labs.myfileseverywhere.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.orange.labs.myfileseverywhere.AppLauncher;
import com.orange.labs.myfileseverywhere.AppTestCase;
import com.orange.labs.myfileseverywhere.CustomizedDialog;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.Peer;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.document.Document;
import com.orange.labs.myfileseverywhere.filebrowser.FileBrowser;
import com.orange.labs.myfileseverywhere.filebrowser.FolderRow;
import com.orange.labs.myfileseverywhere.music.Music;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.photo.Photo_grid;
import com.orange.labs.myfileseverywhere.video.Video;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tilesOpenTheirScreens() {
		// home(true) keeps the instructions dialog from opening over the tiles.
		Main main = home(true);
		Class<?>[] screens = {Photo_grid.class, Video.class, Music.class, Document.class};
		int[] tiles = {R.id.image, R.id.video, R.id.music, R.id.document};
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity its own tile started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void refreshAndHelp() {
		Main main = home(true);
		shadowOf(main).clickMenuItem(R.id.refresh);
		// Refresh only sends a broadcast; the last broadcast sent must be that refresh.
		assertEquals("com.orange.labs.photo.refresh.receiver", Peer.lastBroadcast().getAction());

		shadowOf(main).clickMenuItem(R.id.help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// Back must close the help dialog.
		help.onBackPressed();
		assertFalse(help.isShowing());
	}

	@Test
	public void qrCodeCarriesTheWifiAddressAndAScanConnects() throws Exception {
		Main main = home(true);
		shadowOf(main).clickMenuItem(R.id.generate);
		// No network is active yet, so the QR code cannot be made and no activity starts.
		assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		Peer.wifiUp();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		// The address is set on the WifiInfo and that object handed back to the manager, so the
		// app's next getConnectionInfo returns it.
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(main).clickMenuItem(R.id.generate);
		Intent encode = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
		// The QR code encodes the Wi-Fi address as dotted text.
		assertEquals("192.168.1.20", encode.getStringExtra("ENCODE_DATA"));

		shadowOf(main).clickMenuItem(R.id.scan);
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		// A cancelled scan must send no broadcast and save no peer address.
		shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		assertFalse(prefs().contains("receiveripaddress"));
		// An accepted scan saves the address under "receiveripaddress" in "apprater" and
		// broadcasts it to the server side.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "127.0.0.1"));
		assertEquals("127.0.0.1", prefs().getString("receiveripaddress", null));
		Intent connect = Peer.lastBroadcast();
		assertEquals("com.orange.labs.myfileseverywhere.server.ipaddress", connect.getAction());
		assertEquals("127.0.0.1", connect.getStringExtra("ipAddress"));

		// With activity checking on, an intent that no installed activity resolves fails, so there
		// is no scanner and the app must show its download message.
		shadowOf(app).checkActivities(true);
		shadowOf(main).clickMenuItem(R.id.generate);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please download a barcode scanner application"));
	}

	@Test
	public void instructionsKeepTheChoiceSavedByOkOrBack() {
		// home(false) lets the instructions dialog open at start.
		Main main = home(false);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		((CheckBox) first.findViewById(R.id.noinstructions)).setChecked(true);
		first.findViewById(R.id.ok_instructons).performClick();
		assertFalse(first.isShowing());
		// A ticked box confirmed with OK saves true.
		assertTrue(prefs().getBoolean("No_Instructions", false));

		shadowOf(main).clickMenuItem(R.id.instructions_menu);
		CustomizedDialog again = (CustomizedDialog) ShadowDialog.getLatestDialog();
		CheckBox box = (CheckBox) again.findViewById(R.id.noinstructions);
		// The reopened dialog shows the saved choice.
		assertTrue(box.isChecked());
		box.setChecked(false);
		again.onBackPressed();
		assertFalse(again.isShowing());
		// Back saves the choice as OK does; the default of true means a false here was really
		// stored.
		assertFalse(prefs().getBoolean("No_Instructions", true));
	}

	@Test
	public void exitStopsEverythingAndEndsTheProcess() throws Exception {
		Peer.shareFolder();
		// Peer.start() waits for the two shared images to be indexed, so the server, reader and
		// notification are up.
		Main main = Peer.start();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		assertTrue(new File(Photo_Constants.MEDIA).exists());

		// Exit ends the process with status 1 once it has stopped the server, removed the
		// notification, emptied the tables and deleted MEDIA.
		assertEquals(Integer.valueOf(1), exitStatus(() -> shadowOf(main).clickMenuItem(R.id.exit)));
		assertTrue(main.isFinishing());
		assertFalse(FileServer.getInstance().isRunning());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, Peer.rows("localfiles") + Peer.rows("documents"));
		assertFalse(new File(Photo_Constants.MEDIA).exists());
		assertTrue(Photo_Constants.thumbnailsUris.isEmpty());
		assertFalse(Main.launchedFromIcon);

		Main other = home(true);
		// Back on the home screen exits with the same status.
		assertEquals(Integer.valueOf(1), exitStatus(other::onBackPressed));
		assertTrue(other.isFinishing());
	}

	@Test
	public void settingsShareTheTickedFoldersUntilTheNextStart() throws Exception {
		File base = Environment.getExternalStorageDirectory();
		File pics = new File(base, "Pics");
		Peer.file(new File(pics, "notes.txt"), "notes");
		// An empty folder, to check the browser's no-folder message.
		new File(base, "Docs/Empty").mkdirs();
		// MEDIA exists on disk so the test can check the browser leaves it out of the list.
		new File(Photo_Constants.MEDIA).mkdirs();
		// No shared folder is saved yet, so the start expects no local images.
		Main main = Peer.start(0);

		shadowOf(main).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, settings).setup().get();
		ListView folders = (ListView) browser.findViewById(R.id.folderlist);
		View first = folders.getAdapter().getView(0, null, folders);
		assertEquals(R.drawable.folder, shadowOf(((ImageView) first.findViewById(R.id.folderimage)).getDrawable()).getCreatedFromResId());
		assertTrue(first.findViewById(R.id.checkBox1) instanceof CheckBox);
		// The browser starts from the root, so each path component is opened in turn to reach
		// external storage.
		for (String name : base.getPath().substring(1).split("/")) {
			open(browser, name);
		}
		// -1 means the Media folder is not offered for sharing.
		assertEquals(-1, row(folders, "Media"));

		CheckBox tick = (CheckBox) folders.getAdapter().getView(row(folders, "Pics"), null, folders).findViewById(R.id.checkBox1);
		tick.performClick();
		open(browser, "Docs");
		open(browser, "Empty");
		// The nofolder message appears in a folder with no subfolders.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.nofolder).getVisibility());
		browser.onBackPressed();
		// Going up happens off the click, so the test waits for the current directory to change.
		AppLauncher.idleUntil(() -> browser.getCurrentDirectory().getName().equals("Docs"), 10000);
		browser.onBackPressed();
		AppLauncher.idleUntil(() -> browser.getCurrentDirectory().equals(base), 10000);
		View picsRow = folders.getAdapter().getView(row(folders, "Pics"), null, folders);
		// The tick on Pics survives leaving and coming back to its parent folder.
		assertTrue(((CheckBox) picsRow.findViewById(R.id.checkBox1)).isChecked());

		browser.findViewById(R.id.ok_button).performClick();
		AppLauncher.idleUntil(browser::isFinishing, 10000);
		// Saved paths end with "/".
		String saved = pics.getPath() + "/";
		// The empty entry is what SplashScreen read when nothing was saved yet.
		assertEquals(Arrays.asList("", saved), ServerConstants.getFolder());
		// Each saved path is followed by a newline, so the empty first entry gives a leading "\n".
		assertEquals("\n" + saved + "\n", app.getSharedPreferences("Shared_Folders_Prefrences", 0).getString("Shared_Folders_Paths", null));
		// Sharing Pics gets notes.txt indexed as the one document.
		AppLauncher.idleUntil(() -> Peer.rows("documents") == 1, 20000);

		FileBrowser cancelled = Robolectric.buildActivity(FileBrowser.class).setup().get();
		// Back finishes the browser without saving.
		cancelled.onBackPressed();
		assertTrue(cancelled.isFinishing());
		cancelled = Robolectric.buildActivity(FileBrowser.class).setup().get();
		FileBrowser.tempPath.add("/elsewhere/");
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertTrue(cancelled.isFinishing());
		// Cancel finishes without saving, so "/elsewhere/" from tempPath is not added to the
		// folder list.
		assertEquals(Arrays.asList("", saved), ServerConstants.getFolder());

		AppLauncher.stopAll();
		// The in-memory list is cleared so the next launch can only get the folders back from
		// preferences.
		ServerConstants.selectedFolderPaths.clear();
		AppLauncher.launch();
		assertEquals(Arrays.asList("", saved), ServerConstants.getFolder());
	}

	private static void open(FileBrowser browser, String name) {
		ListView folders = (ListView) browser.findViewById(R.id.folderlist);
		int position = row(folders, name);
		// The folder's name is the failure message when it is not listed.
		assertTrue(name, position >= 0);
		File target = new File(browser.getCurrentDirectory(), name);
		shadowOf(folders).performItemClick(position);
		// The item click opens the folder off the click, so the test waits until the current
		// directory is the target.
		AppLauncher.idleUntil(() -> browser.getCurrentDirectory().equals(target), 10000);
	}

	private static int row(ListView folders, String name) {
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (((FolderRow) folders.getAdapter().getItem(i)).getFolderName().equals(name)) {
				return i;
			}
		}
		// -1 when no row has that folder name.
		return -1;
	}

	/** Runs the action and the main looper until the app calls System.exit, which is refused. */
	private static Integer exitStatus(Runnable action) {
		// An array so the anonymous SecurityManager can set the value the method returns.
		Integer[] status = new Integer[1];
		SecurityManager refuseExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				// The code is recorded first, then refused, so the JVM keeps running and the
				// status can still be returned.
				status[0] = code;
				throw new SecurityException("exit refused by the test");
			}
		};
		System.setSecurityManager(refuseExit);
		try {
			action.run();
			// System.exit may be reached from a looper message after the action returns, so the
			// looper runs until a code is recorded.
			AppLauncher.idleUntil(() -> status[0] != null, 20000);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}

	private Main home(boolean noInstructions) {
		// Committed before Main is built, since the instructions dialog depends on this value when
		// Main starts.
		prefs().edit().putBoolean("No_Instructions", noInstructions).commit();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private SharedPreferences prefs() {
		// The same private "apprater" file the app keeps its launch and instructions settings in.
		return app.getSharedPreferences("apprater", 0);
	}
}
