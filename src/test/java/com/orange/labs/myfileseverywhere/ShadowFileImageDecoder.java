package com.orange.labs.myfileseverywhere;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's legacy ImageDecoder shadow lacks SDK 35's nCreate(FileDescriptor, long, ...),
 * which ImageView.setImageURI reaches for a file:// URI (Duplicate_Activity's rows); this hands
 * the file's bytes to the shadow's byte-array decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source source) throws IOException {
		byte[] bytes = new FileInputStream(fd).readAllBytes();
		return ImageDecoder_nCreateByteArray(bytes, 0, bytes.length, source);
	}
}
