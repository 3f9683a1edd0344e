/*
 * Stand-in for the Facebook Android SDK's Facebook class, with the members this app calls.
 * Facebook sign-in is not rebuilt: authorize() completes at once through the listener's
 * onComplete with a locally made "access_token". request() does the real work, an HTTP GET of
 * <Graph address>/<path>?access_token=<token>, where the Graph address is the system property
 * "facebook.graph.url" (Facebook's Graph address by default), so that a run here can point it
 * at a server on this machine.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class Facebook {

	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
	public static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com";

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", appId + "-" + UUID.randomUUID());
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		String base = System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
		URL url = new URL(base + "/" + graphPath + "?access_token="
				+ URLEncoder.encode(accessToken == null ? "" : accessToken, "UTF-8"));
		return IOUtils.toString(url, StandardCharsets.UTF_8);
	}
}
