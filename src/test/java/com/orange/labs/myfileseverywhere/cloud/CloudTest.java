/*
 * Tests the Facebook path against a local HttpServer that answers Graph-style JSON requests:
 * Facebook.GRAPH_URL_PROPERTY sends the app's requests there, and each JSON request's access token
 * is recorded in tokens. The server lists one photo on /me/photos and one album whose /A1/photos
 * lists a second, and it serves the same PNG bytes for the pictures. The tests reach the loader by
 * signing in, by a Facebook app result and by a session kept from before; they also cover a
 * picture that fails and the JSON parser's rules. awaitPhotos waits until the download, the
 * database rows, the reader's merge and the thumbnails list have all caught up.
 */
package com.orange.labs.myfileseverywhere.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.orange.labs.myfileseverywhere.AppLauncher;
import com.orange.labs.myfileseverywhere.AppTestCase;
import com.orange.labs.myfileseverywhere.Main;
import com.orange.labs.myfileseverywhere.Peer;
import com.orange.labs.myfileseverywhere.R;
import com.orange.labs.myfileseverywhere.cloud.facebook.AlbumDetails;
import com.orange.labs.myfileseverywhere.cloud.facebook.FacebookJSONParser;
import com.orange.labs.myfileseverywhere.cloud.facebook.VideoDetails;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.photo.Photo_grid;
import com.orange.labs.myfileseverywhere.remote.service.ReaderThread;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CloudTest extends AppTestCase {

	/**
	 * Created and started before each test and stopped after it, so no two tests share routes.
	 */
	private HttpServer graph;
	/**
	 * Filled in arrival order, so index 0 is the token of the first Graph request.
	 */
	private final List<String> tokens = new ArrayList<>();
	/**
	 * Every picture response sends these bytes, so a downloaded file's length can be compared with
	 * picture.length.
	 */
	private byte[] picture;

	@Before
	public void startGraph() throws Exception {
		picture = Files.readAllBytes(Peer.image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png"), 0xff3b5998).toPath());
		// Port 0 lets the system choose a free port, which is then read back into base.
		graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + graph.getAddress().getPort();
		// The picture and source URLs point back at this server, so the downloads come here too.
		serve("/me/photos", "{\"data\":[{\"id\":\"11\",\"picture\":\"" + base + "/p11.png\",\"source\":\"" + base + "/s11.png\"}]}");
		serve("/me/albums", "{\"data\":[{\"id\":\"A1\",\"name\":\"Holidays\"}]}");
		serve("/A1/photos", "{\"data\":[{\"id\":\"12\",\"picture\":\"" + base + "/p12.png\",\"source\":\"" + base + "/s12.png\"}]}");
		// HttpServer matches contexts by path prefix, so "/p1" answers both /p11.png and /p12.png;
		// a longer context such as "/p11.png" takes precedence over it.
		graph.createContext("/p1", exchange -> {
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		graph.start();
		// Set only after the port is known, since the base URL carries it.
		System.setProperty(Facebook.GRAPH_URL_PROPERTY, base);
	}

	@After
	public void stopGraph() {
		graph.stop(0);
		// Cleared so a later test does not send requests to a stopped server.
		System.clearProperty(Facebook.GRAPH_URL_PROPERTY);
	}

	@Test
	public void signInLoadsThePhotosIntoTheGridAndSignOutEndsTheSession() {
		// Zero local images, so the start waits only for the reader; the grid then holds Facebook
		// photos alone.
		Main main = Peer.start(0);
		shadowOf(main).clickMenuItem(R.id.cloud);
		Intent cloud = shadowOf(main).getNextStartedActivity();
		CloudListActivity clouds = Robolectric.buildActivity(CloudListActivity.class, cloud).setup().get();
		View row = clouds.getListAdapter().getView(0, null, null);
		assertEquals("Facebook", ((TextView) row.findViewById(R.id.cloud_text)).getText().toString());
		shadowOf(clouds.getListView()).performItemClick(0);
		UserPass login = Robolectric.buildActivity(UserPass.class, shadowOf(clouds).getNextStartedActivity()).setup().get();
		assertEquals(R.drawable.facebook, shadowOf(((ImageView) login.findViewById(R.id.cloud_logo)).getDrawable()).getCreatedFromResId());
		// The Facebook login shows no username, password or remember fields, and no logout button
		// until signed in.
		assertEquals(View.GONE, login.findViewById(R.id.linearLayoutusername).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.linearLayoutpassword).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.rememberusernamepass).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.id_logout_button).getVisibility());

		login.findViewById(R.id.login).performClick();
		assertEquals("Logged in successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, login.findViewById(R.id.id_logout_button).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login).getVisibility());
		awaitPhotos();
		// The first Graph request must carry the token of the session the login made.
		assertEquals(Cloud_Constants.globalFacebook.getAccessToken(), tokens.get(0));
		// Photo 12 comes from the album, so this proves the album's photos were requested and
		// downloaded as well.
		assertEquals(picture.length, new File(Photo_Constants.FACEBOOKDIR, "facebookIMG12.jpg").length());
		Photo_grid grid = Robolectric.buildActivity(Photo_grid.class).setup().get();
		// One photo from /me/photos plus one from the album gives 2.
		assertEquals(2, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());

		login.findViewById(R.id.id_logout_button).performClick();
		// Logout finishes off the main thread, so the test waits for its toast before checking the
		// session.
		AppLauncher.idleUntil(() -> "Logout successful".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(Cloud_Constants.globalFacebook.isSessionValid());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());

		// Signing in again from a new login screen lists each photo once.
		UserPass again = Robolectric.buildActivity(UserPass.class, login.getIntent()).setup().get();
		again.findViewById(R.id.login).performClick();
		awaitPhotos();
		// 2, not 4, proves a second sign-in does not list the same photos again.
		assertEquals(2, Cloud_Constants.photos.size());
	}

	@Test
	public void aPictureThatFailsIsSkippedAndTheOthersLoad() {
		// A 404 for photo 11 makes the fetch fail; only photo 12 should reach the facebook table.
		graph.createContext("/p11.png", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// A token saved before the start lets the app load without anyone signing in.
		Cloud_Constants.globalFacebook.setAccessToken("kept");
		Peer.start(0);
		AppLauncher.idleUntil(() -> !UserPass.somethinIsDownloading && Peer.rows("facebook") == 1, 20000);
		assertEquals(picture.length, new File(Photo_Constants.FACEBOOKDIR, "facebookIMG12.jpg").length());
	}

	@Test
	public void facebookAppResultStartsTheLoader() {
		Peer.start(0);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), UserPass.class)
				.putExtra(Cloud_Constants.CLOUDTYPENAME, Cloud_Constants.FACEBOOK)
				.putExtra(Cloud_Constants.CLOUDTYPEID, R.drawable.facebook);
		UserPass login = Robolectric.buildActivity(UserPass.class, open).setup().get();
		// onActivityResult is protected, so it is called by reflection with a result carrying an
		// access_token extra.
		ReflectionHelpers.callInstanceMethod(login, "onActivityResult", ClassParameter.from(int.class, 32665),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("access_token", "from-the-app")));
		awaitPhotos();
		assertEquals("from-the-app", tokens.get(0));
	}

	@Test
	public void splashLoadsThePhotosOfAValidSession() {
		Cloud_Constants.globalFacebook.setAccessToken("kept");
		Peer.start(0);
		awaitPhotos();
		assertEquals("kept", tokens.get(0));
	}

	@Test
	public void parserRules() throws Exception {
		List<AlbumDetails> albums = FacebookJSONParser.parseAlbums("{\"data\":[{\"id\":\"A1\",\"name\":\"No description\"}]}");
		assertEquals("A1", albums.get(0).getId());
		try {
			// A photo without "source" must throw JSONException rather than be taken.
			FacebookJSONParser.parsePhotos("{\"data\":[{\"id\":\"1\",\"picture\":\"p\"}]}");
			throw new AssertionError("a photo without its source was taken");
		} catch (JSONException expected) {
		}
		VideoDetails video = FacebookJSONParser.parseVideos(
				"{\"data\":[{\"id\":\"9\",\"name\":\"Clip\",\"source\":\"http://x/v/clip.mp4?oh=abc\"}]}", "Facebook").get(0);
		assertEquals("9", video.getVideoId());
		// The extension comes from the source path with its query dropped: "clip.mp4?oh=abc" gives
		// "mp4".
		assertEquals("mp4", video.getVideoExtension());
		assertEquals("Facebook", video.getCloudName());
		assertEquals("Hi there", FacebookJSONParser.parseLatestStatus("{\"id\":\"1\",\"message\":\"Hi there\",\"a\":2}"));
		// A status without "message" gives an empty string.
		assertEquals("", FacebookJSONParser.parseLatestStatus("{\"id\":\"1\"}"));
	}

	/** Waits until the loader is done, both pictures are recorded and the reader has merged them. */
	private static void awaitPhotos() {
		// All four must hold together, since the download flag, the table rows and the reader's
		// merge each finish at different times.
		AppLauncher.idleUntil(() -> !UserPass.somethinIsDownloading && Peer.rows("facebook") == 2
				&& !ReaderThread.isReaderThreadRunning && Photo_Constants.thumbnailsUris.size() == 2, 20000);
	}

	private void serve(String path, String json) {
		graph.createContext(path, exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Everything after "access_token=" up to the end of the query is taken, so the token
			// is expected to be the last parameter.
			tokens.add(query.substring(query.indexOf("access_token=") + "access_token=".length()));
			byte[] body = json.getBytes("UTF-8");
			// The body is encoded first so its exact length can be sent in the headers.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}
}
