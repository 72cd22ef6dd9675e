/*
 * Streams the body of an HTTP GET response into a local file with HttpURLConnection, copying it in
 * 8 KB chunks and reporting the outcome as 0 or -1.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.util.Log;

/**
 * Blocking HTTP download into a file (the firmware image). Run it off the main thread.
 */
public class HttpDownload {
	private static final String TAG = "HttpDownload";

	/**
	 * GETs url and saves the body as filename, replacing it. Returns 0 when the whole body is
	 * saved, -1 on any failure (no connection, a status other than 200, a write error); a failed
	 * download leaves no file behind.
	 */
	public static int download(String url, String filename) {
		File file = new File(filename);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s between reads. A timeout raises an IOException and
			// ends in the -1 path.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// getResponseCode sends the request. A non-200 answer returns before the file is
			// opened, so any existing file is left untouched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
				return -1;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				// Both streams are closed even when the copy throws. The exception then reaches
				// the catch, which deletes the partial file.
				out.close();
				in.close();
			}
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "download " + url + ": " + e);
			file.delete();
			return -1;
		} finally {
			if (conn != null) {
				// The connection is released on every path, including the early return.
				conn.disconnect();
			}
		}
	}
}
