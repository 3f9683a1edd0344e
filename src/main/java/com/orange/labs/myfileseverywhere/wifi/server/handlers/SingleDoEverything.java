/*
 * Serves one file per request without any session check. The client names the file, URL-encoded,
 * in the thumbnailsName header and gives its kind in the filetype header. Images are resolved
 * through Photo_Constants.getFileFromThumbnailsUri from the decoded name. Documents, music and
 * videos are taken as decoded paths and are sent only if they are in Photo_Constants.sharedFiles.
 * The reply echoes type, size, device name and client id in headers and streams the bytes as
 * octet-stream.
 */
package com.orange.labs.myfileseverywhere.wifi.server.handlers;

import android.net.Uri;

import com.orange.labs.myfileseverywhere.Debugger;
import com.orange.labs.myfileseverywhere.photo.Photo_Constants;
import com.orange.labs.myfileseverywhere.remote.service.UnifiedViewService;
import com.orange.labs.myfileseverywhere.wifi.server.ServerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SingleDoEverything extends AbstractHandler {

	private String TAG = SingleDoEverything.class.getSimpleName();
	private final int BUFFERSIZE = 1024 * 64;

	public SingleDoEverything() {

	}

	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Debugger.log(TAG, "Handling request");

		// Marked handled first so Jetty's DefaultHandler does not also answer, even on the
		// not-found path.
		baseRequest.setHandled(true);

		Debugger.log(TAG, "Message received");
		String b4Conversion = request
				.getHeader(ServerConstants.THUMBNAILSNAME);
		// Not checked here; it is only echoed back in the clientid reply header.
		String clientId = request.getHeader(ServerConstants.CLIENTID);

		// One handler serves every request, so the request's own values are kept in locals.
		String downloadFileName = "";
		String downloadFilePath = "";
		String fileType = request.getHeader(ServerConstants.FILETYPE);

		Debugger.log(TAG, "b4Conversion: " + b4Conversion);
		Debugger.log(TAG, "Current Thread is: " + Thread.currentThread());
		File file = null;
		// The type is compared case-sensitively with equals against Image, Document, Music and
		// Video, and the matching name is echoed back in the filetype header.
		if (fileType.equals("Image")) {

			downloadFileName = URLDecoder.decode(b4Conversion);
			Debugger.log(TAG, "downloadFileName: " + downloadFileName);
			file = Photo_Constants.getFileFromThumbnailsUri(downloadFileName);
			Debugger.log(TAG, "file uri: " + Uri.fromFile(file));
			response.addHeader(ServerConstants.FILETYPE, "Image");
		} else if (fileType.equals("Document")) {
			downloadFilePath = URLDecoder.decode(b4Conversion);
			file = new File(downloadFilePath);
			response.addHeader(ServerConstants.FILETYPE, "Document");
		} else if (fileType.equals("Music")) {
			downloadFilePath = URLDecoder.decode(b4Conversion);
			file = new File(downloadFilePath);
			response.addHeader(ServerConstants.FILETYPE, "Music");
		} else if (fileType.equals("Video")) {
			downloadFilePath = URLDecoder.decode(b4Conversion);
			file = new File(downloadFilePath);
			response.addHeader(ServerConstants.FILETYPE, "Video");
		}
		// A document, music or video file is sent only if this device shares it.
		if (!fileType.equals("Image") && !Photo_Constants.sharedFiles.getFiles().contains(file)) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// All headers are added before the body is written, since once the response is committed
		// no more headers can be added.
		response.addHeader(ServerConstants.FILESIZE, ("" + file.length()));
		response.addHeader(ServerConstants.DEVICENAME,
				UnifiedViewService.DEVICENAME);
		response.addHeader(ServerConstants.CLIENTID, clientId);
		response.setContentType("application/octet-stream");
		OutputStream os = response.getOutputStream();
		sendFile(file, os);
		response.setStatus(HttpServletResponse.SC_OK);

	}

	/**
	 * Copies up to 64 KiB per read until read returns -1, e.g. a 70000-byte file goes out as 65536
	 * then 4464 bytes; closing os ends the response body.
	 */
	private void sendFile(File file, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[ServerConstants.BUFFERSIZE];
			FileInputStream fis = new FileInputStream(file);
			try {
				int len;
				while ((len = fis.read(buffer)) > -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				os.close();
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			Debugger.log(TAG, e.getMessage());
			// Rethrown, so the request fails instead of ending as a complete file.
			throw e;
		}
	}

}
