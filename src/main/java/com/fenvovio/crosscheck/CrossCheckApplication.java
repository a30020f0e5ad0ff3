/*
 * Provides one static helper that reads an input stream to its end in 4096-byte chunks and decodes
 * the collected bytes as UTF-8 text.
 */
package com.fenvovio.crosscheck;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's Application, named in the manifest. Holds the helper that the download tasks share.
 */
public class CrossCheckApplication extends Application {

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at the end of the stream, and each chunk may be shorter than the
		// buffer, so only n bytes are copied each time.
		for (int n; (n = is.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
