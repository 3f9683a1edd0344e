package com.orange.labs.myfileseverywhere.cloud.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a picture over HTTP. The caller reads and closes the returned stream.
 */
public class HttpFetch {

	/**
	 * Returns the body of the given URL; a failed request or an error status throws IOException.
	 */
	public static InputStream fetch(String url) throws IOException {
		return new URL(url).openStream();
	}
}
