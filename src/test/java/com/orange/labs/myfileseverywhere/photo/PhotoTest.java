/*
 * Tests the photo grid, the duplicate list and the full-screen viewer. The tests cover the
 * progress bar and refresh broadcasts, opening, sharing and deleting a local photo, and fetching a
 * remote photo into PHOTOSAVING_DIRECTORY under a folder named after the device. They also cover
 * saving a remote duplicate, and downloading a photo from an HTTP URL stored in the database. Peer
 * prepares the shared folder and starts the app. connectToSelf makes this device its own peer, so
 * each shared photo appears twice, once as local and once as remote. Several tests call receiving
 * directly to check that a name leaving the target folder, or a transfer cut short, leaves no
 * file.
 */
package com.orange.labs.myfileseverywhere.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.orange.labs.myfileseverywhere.AppLauncher;
import com.orange.labs.myfileseverywhere.AppTestCase;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.Peer;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.database.DatabaseHandler;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTestCase {

	/**
	 * Menu item id of the save action on Fullscreen_Image; the test finds the item only by this
	 * value, and the item is enabled for a remote duplicate.
	 */
	private static final int SAVE_ID = 34;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void gridShowsItsLabelAndProgressAndRefreshesTheReceiver() {
		// While the reader is flagged as running, the grid shows its progress bar next to the
		// empty label.
		ReaderThread.isReaderThreadRunning = true;
		Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
		View progress = grid.findViewById(R.id.photo_progressbar);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.nophoto).getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());

		ReaderThread.isReaderThreadRunning = false;
		// REFRESH_GRIDVIEW, sent once the reader has stopped, hides the progress bar; idling the
		// main looper delivers the broadcast.
		app.sendBroadcast(new Intent(Photo_Constants.REFRESH_GRIDVIEW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, progress.getVisibility());

		// The refresh menu item must ask the receiver to refresh and show the progress bar again.
		shadowOf(grid).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Photo_Constants.BROADCAST_REFRESH_RECEIVER, Peer.lastBroadcast().getAction());
		assertEquals(View.VISIBLE, progress.getVisibility());
	}

	@Test
	public void localPhotoOpensFullScreenSharesAndDeletes() throws Exception {
		Peer.shareFolder();
		Peer.start();
		Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		// Both photos in the shared folder are local only here, so a click opens the full-screen
		// viewer directly instead of a duplicate list.
		assertEquals(2, gridView.getAdapter().getCount());
		shadowOf(gridView).performItemClick(0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		Uri photo = open.getParcelableExtra("PhotoPath");
		File original = new File(photo.getPath());
		assertEquals(Peer.shared, original.getParentFile());

		Fullscreen_Image full = Robolectric.buildActivity(Fullscreen_Image.class, open).setup().get();
		assertTrue(((ImageView) full.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
		// Sharing starts a chooser that wraps an ACTION_SEND carrying the photo's Uri as
		// EXTRA_STREAM.
		shadowOf(full).clickMenuItem(R.id.sharing);
		Intent chooser = shadowOf(full).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// The photo is marked as duplicated so that deleting it must also clear that mark.
		Photo_Constants.putToDuplicateExistance(original.getName());
		shadowOf(full).clickMenuItem(R.id.deleteimage);
		// Deletion finishes the activity when done; waits up to 20 s for that.
		AppLauncher.idleUntil(full::isFinishing, 20000);
		assertFalse(original.exists());
		// Only the other photo's thumbnail and database rows are left after one of the two is
		// deleted.
		assertEquals(1, new File(Photo_Constants.PHOTO_THUMBNAILS).list().length);
		assertEquals(1, Peer.rows("localfiles"));
		assertEquals(1, Peer.rows("documents"));
		assertTrue(Photo_Constants.DUPLICATE_EXISTANCE.isEmpty());
	}

	@Test
	public void remotePhotoIsFetchedAndOpenedAndFailuresAreShown() throws Exception {
		Peer.shareFolder();
		Main main = Peer.start();
		// This device keeps no copy: the photos are only on the other device.
		ServerConstants.selectedFolderPaths.clear();
		DatabaseHandler.getInstance().deleteTable("localfiles");
		// Since the local index and folders were just cleared, both grid items come only from the
		// list fetched back from this device's own server.
		Peer.connectToSelf(main);
		Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
		GridView gridView = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(2, gridView.getAdapter().getCount());

		// The reader is still busy with an earlier pass when the photo arrives; it ends 2 s later.
		ReaderThread.isReaderThreadRunning = true;
		shadowOf(gridView).performItemClick(0);
		// Polls every 50 ms, failing after 200 tries (10 s), until the download broadcasts
		// SINGLE_IMAGE_RECEIVED.
		for (int wait = 0; !Photo_Constants.SINGLE_IMAGE_RECEIVED.equals(Peer.lastBroadcast().getAction()); wait++) {
			assertTrue(wait < 200);
			Thread.sleep(50);
		}
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			ReaderThread.isReaderThreadRunning = false;
		}).start();
		// While the reader flag is still set the grid must not open the photo yet, so nothing has
		// started; it opens once the thread above clears the flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(grid).peekNextStartedActivity());
		Uri fetched = Peer.nextStarted(grid, 20000).getParcelableExtra("PhotoPath");
		File copy = new File(fetched.getPath());
		// A fetched remote photo is stored in a subfolder named after the sending device, here
		// this device's own name.
		assertEquals(Photo_Constants.PHOTOSAVING_DIRECTORY + "/" + UnifiedViewService.DEVICENAME, copy.getParent());
		assertEquals(new File(Peer.shared, copy.getName()).length(), copy.length());

		// A device name with ".." must be rejected with a toast and must not create a folder
		// outside PHOTOSAVING_DIRECTORY.
		UnifiedViewService.DEVICENAME = "../../outside";
		shadowOf(gridView).performItemClick(1);
		AppLauncher.idleUntil(() -> "Invalid device name: ../../outside".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(new File(Photo_Constants.PHOTOSAVING_DIRECTORY, "../../outside").exists());

		// With the server stopped the fetch fails on connect; the toast says "the other device"
		// and the progress dialog must be dismissed.
		com.orange.labs.myfileseverywhere.wifi.server.FileServer.getInstance().stopServer();
		shadowOf(gridView).performItemClick(1);
		AppLauncher.idleUntil(() -> ("Connection to http://127.0.0.1:8080 refused. Please check if the server is running"
				+ " on the other device").equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		File folder = new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
		// Photo_grid.receiving reports a name that leaves the folder by returning false rather
		// than throwing.
		assertFalse(grid.receiving(new ByteArrayInputStream(new byte[3]), "../escape.png", 3, folder));
		assertFalse(new File(folder.getParentFile(), "escape.png").exists());
		try {
			// A stream that ends before the 3 declared bytes must surface its IOException, and the
			// partial file must be removed.
			grid.receiving(Peer.cutShort(), "cut.png", 3, folder);
			throw new AssertionError("a transfer cut short was taken");
		} catch (IOException expected) {
			assertEquals("Connection reset", expected.getMessage());
		}
		assertFalse(new File(folder, "cut.png").exists());
	}

	@Test
	public void duplicatesListEveryCopyAndARemoteCopyCanBeSaved() throws Exception {
		Peer.shareFolder();
		Main main = Peer.start();
		Peer.connectToSelf(main);
		ActivityController<Photo_grid> shown = Robolectric.buildActivity(Photo_grid.class).setup();
		Photo_grid grid = shown.get();
		// Each photo is both local and remote here, so the click starts Duplicate_Activity; that
		// intent is read once the grid is paused.
		shadowOf((GridView) grid.findViewById(R.id.gridview)).performItemClick(0);
		shown.pause();
		Duplicate_Activity list = Robolectric.buildActivity(Duplicate_Activity.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		ListAdapter rows = list.getListAdapter();
		AppLauncher.idleUntil(() -> rows.getCount() == 2, 10000);
		// The remote row is the one whose thumbnail lies under RemoteThumbnails, because the row
		// order is not fixed.
		int remote = ((Order) rows.getItem(0)).getThumbnailsUri().getPath().contains("RemoteThumbnails") ? 0 : 1;
		Order local = (Order) rows.getItem(1 - remote);
		View row = rows.getView(remote, null, null);
		String name = local.getFileName();
		assertEquals("Name: " + name, ((TextView) row.findViewById(R.id.filename)).getText().toString());
		// The remote row carries this device's name because the device fetched from itself.
		assertEquals("Device: " + UnifiedViewService.DEVICENAME, ((TextView) row.findViewById(R.id.devicename)).getText().toString());

		shadowOf(list.getListView()).performItemClick(1 - remote);
		Intent openLocal = shadowOf(list).getNextStartedActivity();
		assertEquals(local.getFileUri(), openLocal.getParcelableExtra("PhotoPath"));
		// The default passed is true, so a missing extra would fail this check; a local copy must
		// say false explicitly.
		assertFalse(openLocal.getBooleanExtra("isRemoteDuplicate", true));

		shadowOf(list.getListView()).performItemClick(remote);
		Intent openRemote = Peer.nextStarted(list, 20000);
		assertTrue(openRemote.getBooleanExtra("isRemoteDuplicate", false));
		Fullscreen_Image full = Robolectric.buildActivity(Fullscreen_Image.class, openRemote).setup().get();
		Menu menu = new RoboMenu(full);
		full.onCreateOptionsMenu(menu);
		full.onPrepareOptionsMenu(menu);
		// A remote duplicate can be saved but not deleted; once the save has written it to
		// PHOTOSAVING_DIRECTORY, the two flags swap.
		assertTrue(menu.findItem(SAVE_ID).isEnabled());
		assertFalse(menu.findItem(R.id.deleteimage).isEnabled());

		((RoboMenuItem) menu.findItem(SAVE_ID)).click();
		AppLauncher.idleUntil(() -> "File is saved".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(new File(Photo_Constants.PHOTOSAVING_DIRECTORY, name).exists());
		full.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(SAVE_ID).isEnabled());
		assertTrue(menu.findItem(R.id.deleteimage).isEnabled());

		File folder = new File(Photo_Constants.PHOTOSAVING_DIRECTORY);
		try {
			// Duplicate_Activity.receiving must also rethrow a transfer cut short and delete its
			// partial file.
			list.receiving(Peer.cutShort(), "cut.png", 3, folder);
			throw new AssertionError("a transfer cut short was taken");
		} catch (IOException expected) {
		}
		assertFalse(new File(folder, "cut.png").exists());

		// The photo is gone from the other device too.
		new File(local.getFileUri().getPath()).delete();
		// The cached fetched copy is removed too, so the next click must go back to the server,
		// which no longer has the file.
		new File(Photo_Constants.PHOTOSAVING_DIRECTORY + "/" + UnifiedViewService.DEVICENAME, name).delete();
		shadowOf(list.getListView()).performItemClick(remote);
		AppLauncher.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The file could not be fetched: "), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void facebookPhotoIsDownloadedOnceAndItsCopiesOpen() throws Exception {
		byte[] picture = Files.readAllBytes(Peer.image(new File(app.getFilesDir(), "full.png"), 0xff3b5998).toPath());
		AtomicInteger hits = new AtomicInteger();
		HttpServer facebook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The first request gets 404 and every later one gets the picture; hits counts requests so
		// the test can check the download happens only once after the failure.
		facebook.createContext("/source7.jpg", exchange -> {
			if (hits.incrementAndGet() == 1) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, picture.length);
				exchange.getResponseBody().write(picture);
			}
			exchange.close();
		});
		facebook.start();
		try {
			Peer.start(0);
			File thumbnail = Peer.image(new File(Photo_Constants.FACEBOOKDIR, "facebookIMG7.jpg"), 0xff3b5998);
			// Stores the download URL, the thumbnail's Uri and the id "7" as a database row the
			// grid lists.
			DatabaseHandler.getInstance().addNewFacebookRow("http://127.0.0.1:" + facebook.getAddress().getPort()
					+ "/source7.jpg", Uri.fromFile(thumbnail).toString(), "7");
			Peer.refreshReader(false);
			Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
			GridView gridView = (GridView) grid.findViewById(R.id.gridview);
			assertEquals(1, gridView.getAdapter().getCount());

			shadowOf(gridView).performItemClick(0);
			File saved = new File(Photo_Constants.PHOTOSAVING_DIRECTORY, "facebookIMG7.jpg");
			// The 404 must cancel with a toast and leave no saved file.
			AppLauncher.idleUntil(() -> "Operation cancelled".equals(ShadowToast.getTextOfLatestToast()), 20000);
			assertFalse(saved.exists());
			// The second try downloads and opens the saved copy at facebookIMG7.jpg.
			shadowOf(gridView).performItemClick(0);
			assertEquals(Uri.fromFile(saved), Peer.nextStarted(grid, 20000).getParcelableExtra("PhotoPath"));
			assertEquals(picture.length, saved.length());

			// After this refresh the photo has two entries, so the grid opens the duplicate list.
			Peer.refreshReader(true);
			grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
			shadowOf((GridView) grid.findViewById(R.id.gridview)).performItemClick(0);
			Duplicate_Activity list = Robolectric.buildActivity(Duplicate_Activity.class,
					shadowOf(grid).getNextStartedActivity()).setup().get();
			AppLauncher.idleUntil(() -> list.getListAdapter().getCount() == 2, 10000);
			// Opening the "Facebook" entry must reuse the saved file, so the request count stays
			// at 2.
			int row = "Facebook".equals(((Order) list.getListAdapter().getItem(0)).getDeviceName()) ? 0 : 1;
			shadowOf(list.getListView()).performItemClick(row);
			assertEquals(Uri.fromFile(saved), Peer.nextStarted(list, 20000).getParcelableExtra("PhotoPath"));
			assertEquals(2, hits.get());
		} finally {
			facebook.stop(0);
		}
	}
}
