/*
 * share renders the activity's decor view into a bitmap and passes it to shareWithBitmap.
 * shareWithBitmap crops the top rows, writes a PNG into the screenshot folder and sends it.
 * shareLogs sends an existing text file. Both paths end in send, which relaxes the VM policy and
 * opens the system chooser.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

/**
 * Shares the screen, a picture or a log file through the system share sheet. Pictures are saved
 * as /ccband/screenshot/screenshot.png on external storage and sent as a file Uri.
 */
public class ScreenShot {
	private static final String TAG = "ScreenShot";

	/** Shares a picture of the activity's window with text. */
	public static void share(Activity activity, String text) {
		View view = activity.getWindow().getDecorView();
		// Before the first layout the decor view has no size, and a zero-sized bitmap cannot be
		// created, so nothing is shared.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		shareWithBitmap(activity, bitmap, text, 0);
	}

	/** Shares bitmap less its top rows (e.g. the status bar height) with text. */
	public static void shareWithBitmap(Activity activity, Bitmap bitmap, String text, int top) {
		// top is clamped to 0..height-1, so at least one row remains. A height of 1920 with a top
		// of 2000 keeps one row, and a negative top keeps every row.
		top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
		Bitmap shot = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getHeight() - top);
		String dir = SysUtils.createSDCardDir("/ccband/screenshot");
		// A zero-length path from createSDCardDir means there is no folder, so nothing is written
		// or shared.
		if (dir.length() == 0) {
			return;
		}
		// The name is fixed, so each share overwrites the previous picture.
		File file = new File(dir, "screenshot.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save " + file + ": " + e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		send(activity, intent, null);
	}

	/** Sends the file external storage + relPath, titled title. */
	public static void shareLogs(Activity activity, String relPath, String title) {
		// relPath is appended as it stands, so it must begin with a separator. If the file is
		// missing, nothing is shared.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + relPath);
		if (!file.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		send(activity, intent, title);
	}

	private static void send(Activity activity, Intent intent, String title) {
		// file Uris leave the app, as LogActivity allows too
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		// shareWithBitmap passes a null title, which leaves the chooser without one.
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
