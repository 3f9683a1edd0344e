/*
 * Tests the document, music and video list screens from end to end. startAndList shares a folder,
 * starts the app, connects it to a second device named OtherPhone and waits until the list holds
 * exactly two rows: the own copy and OtherPhone's copy. remoteRow then tells which index is
 * OtherPhone's, because the row order is not fixed. listAndOpen checks a row's labels and icon,
 * and checks that a click opens a VIEW intent either on the local file or on a copy fetched into
 * TempFiles. The last test drives fetch failures, transfers that are refused and a device with no
 * viewer app.
 */
package com.orange.labs.myfileseverywhere.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.orange.labs.myfileseverywhere.AppLauncher;
import com.orange.labs.myfileseverywhere.AppTestCase;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.Peer;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.document.Document;
import com.orange.labs.myfileseverywhere.music.Music;
import com.orange.labs.myfileseverywhere.photo.Order;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.video.Video;
import com.orange.labs.myfileseverywhere.wifi.server.FileServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTestCase {

	@Test
	public void documentsListAndOpenFromBothDevices() throws Exception {
		// Each call passes the screen, the shared file Peer puts in the folder, the icon the local
		// row must show and the MIME type expected on the VIEW intent.
		listAndOpen(Document.class, "report.pdf", R.drawable.pdf, "application/pdf");
	}

	@Test
	public void musicListsAndOpensFromBothDevices() throws Exception {
		listAndOpen(Music.class, "song.mp3", R.drawable.mp3icon, "audio/mp3");
	}

	@Test
	public void videosListAndOpenFromBothDevices() throws Exception {
		listAndOpen(Video.class, "clip.mp4", R.drawable.video, "video/mp4");
	}

	@Test
	public void fetchingKeepsItsFolderAndTellsWhatFails() throws Exception {
		ListActivity list = startAndList(Document.class);
		int remote = remoteRow(list);
		// A stale copy with other contents already sits in TempFiles, so the fetch must overwrite
		// it at the same path, which the next two checks confirm.
		File earlier = Peer.file(new File(Photo_Constants.TEMP_FILES, "report.pdf"), "an earlier copy");
		shadowOf(list.getListView()).performItemClick(remote);
		assertEquals(Uri.fromFile(earlier), Peer.nextStarted(list, 20000).getData());
		assertEquals(Files.readString(new File(Peer.shared, "report.pdf").toPath()), Files.readString(earlier.toPath()));

		// receiving is looked up by reflection so one loop checks all three screen classes;
		// Method.invoke wraps the stream's own exception in InvocationTargetException.
		for (Class<? extends ListActivity> screen : Arrays.asList(Document.class, Music.class, Video.class)) {
			Object shown = Robolectric.buildActivity(screen).setup().get();
			try {
				// Peer.cutShort ends before the 3 declared bytes, so receiving must rethrow and
				// leave no partial "cut" file.
				screen.getMethod("receiving", InputStream.class, String.class, long.class, File.class)
						.invoke(shown, Peer.cutShort(), "cut", 3, new File(Photo_Constants.TEMP_FILES));
				throw new AssertionError("a transfer cut short was taken");
			} catch (InvocationTargetException refused) {
				assertEquals("Connection reset", refused.getCause().getMessage());
			}
			assertFalse(new File(Photo_Constants.TEMP_FILES, "cut").exists());
		}

		try {
			((Document) list).receiving(new ByteArrayInputStream(new byte[1]), "../outside.pdf", 1,
					new File(Photo_Constants.TEMP_FILES));
			throw new AssertionError("a name leaving TempFiles was taken");
		} catch (IOException refused) {
			assertEquals("Invalid file name: ../outside.pdf", refused.getMessage());
		}
		assertFalse(new File(Photo_Constants.MEDIA, "outside.pdf").exists());

		// With the shared file gone the other device cannot serve it, so the fetch reports the
		// failure in a toast and must also dismiss its progress dialog.
		new File(Peer.shared, "report.pdf").delete();
		shadowOf(list.getListView()).performItemClick(remote);
		AppLauncher.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The file could not be fetched: "), 10000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the server stopped the connection itself fails, and the toast names the URL and the
		// other device.
		FileServer.getInstance().stopServer();
		shadowOf(list.getListView()).performItemClick(remote);
		AppLauncher.idleUntil(() -> ("Connection to http://127.0.0.1:8080 refused. Please check if the server is running"
				+ " on OtherPhone").equals(ShadowToast.getTextOfLatestToast()), 10000);

		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
		// handles the intent, so opening the local pdf must fall back to a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(list.getListView()).performItemClick(1 - remote);
		assertEquals("No Application Available to View pdf", ShadowToast.getTextOfLatestToast());
	}

	private void listAndOpen(Class<? extends ListActivity> screen, String name, int icon, String type) throws Exception {
		ListActivity list = startAndList(screen);
		ListAdapter rows = list.getListAdapter();
		int remote = remoteRow(list);
		// There are exactly two rows, so the local row is the other index: a remote row of 0 gives
		// 1, and 1 gives 0.
		int local = 1 - remote;
		View row = rows.getView(local, null, null);
		File original = new File(Peer.shared, name);
		assertEquals("Name: " + name, text(row, R.id.filename));
		assertEquals("Device: " + UnifiedViewService.DEVICENAME, text(row, R.id.devicename));
		// The size label is the file's length in bytes followed by " B".
		assertEquals("Size: " + original.length() + " B", text(row, R.id.filesize));
		assertTrue(text(row, R.id.lastmodified).startsWith("Last Modified: "));
		// The icon is compared through the resource id the shown drawable was created from.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("Device: OtherPhone", text(rows.getView(remote, null, null), R.id.devicename));
		assertEquals(View.GONE, list.findViewById(R.id.document_progressbar).getVisibility());

		shadowOf(list.getListView()).performItemClick(local);
		// A local row opens at once, so the next started activity is already there; the remote
		// click below needs Peer.nextStarted, which waits up to 20 s for the fetch.
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(original), view.getData());
		assertEquals(type, view.getType());

		shadowOf(list.getListView()).performItemClick(remote);
		view = Peer.nextStarted(list, 20000);
		File fetched = new File(Photo_Constants.TEMP_FILES, name);
		assertEquals(Uri.fromFile(fetched), view.getData());
		assertEquals(type, view.getType());
		assertTrue(Files.readString(fetched.toPath()).equals(Files.readString(original.toPath())));
	}

	/** Own files indexed by the reader, the other device's recorded by the receiver, then listed. */
	private static ListActivity startAndList(Class<? extends ListActivity> screen) throws Exception {
		Peer.shareFolder();
		Main main = Peer.start();
		Peer.connectToOtherDevice(main);
		ListActivity list = Robolectric.buildActivity(screen).setup().get();
		// Waits up to 10 s for the reader and the receiver to fill both rows.
		AppLauncher.idleUntil(() -> list.getListAdapter().getCount() == 2, 10000);
		return list;
	}

	private static int remoteRow(ListActivity list) {
		// Picks the remote row by the device name on item 0.
		return "OtherPhone".equals(((Order) list.getListAdapter().getItem(0)).getDeviceName()) ? 0 : 1;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
