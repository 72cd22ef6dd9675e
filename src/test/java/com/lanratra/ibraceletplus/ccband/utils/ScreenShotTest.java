/*
 * Checks ScreenShot's sharing: each call must start an ACTION_CHOOSER that wraps an ACTION_SEND.
 * That send carries either the log file under external storage or a PNG of the bitmap with its top
 * rows cut away.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {

	@Test
	public void shareLogsSendsTheLogFile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The log must exist before sharing, so one line is written to the same path that is
		// shared next.
		SysUtils.writeTxtToFile("line", "/ccband/logs/", "ble.log");
		ScreenShot.shareLogs(activity, "/ccband/logs/ble.log", "test");

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The path "/ccband/logs/ble.log" is resolved under the external storage directory and
		// sent as a file URI.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ccband/logs/ble.log")),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sharedBitmapLosesItsTopRows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A bitmap 40 wide and 100 high is shared with 25 as the last argument.
		ScreenShot.shareWithBitmap(activity, Bitmap.createBitmap(40, 100, Bitmap.Config.ARGB_8888), "run", 25);

		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the image bounds are decoded, which is enough to check the height.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.getPath(), opts);
		// 100 rows minus the 25 cut from the top gives 75.
		assertEquals(75, opts.outHeight);
	}
}
