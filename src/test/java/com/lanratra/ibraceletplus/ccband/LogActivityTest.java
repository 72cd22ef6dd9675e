/*
 * Exercises the log screen against external storage marked as mounted. bt_open turns
 * CommonAttributes.SAVE_NLS_LOG on, bt_close turns it off, and what is written while logging is on
 * lands in ccband/logs/ble.log. A fresh LogActivity then shows that file, shares it through a
 * chooser and deletes it. Host only runs queued work between taps and is stopped in finally.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The log screen (three taps on About): on, off, show, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	@Test
	public void logIsWrittenWhileOnThenShownSharedAndDeleted() throws Exception {
		// Set before any screen is built, so the log path below resolves on storage the app sees
		// as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "ccband/logs/ble.log");
		Host host = new Host();
		try {
			Activity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
			screen.findViewById(R.id.bt_open).performClick();
			host.run(Duration.ZERO);
			assertEquals(1, CommonAttributes.SAVE_NLS_LOG);
			screen.findViewById(R.id.bt_close).performClick(); // logged: the log is still on
			host.run(Duration.ZERO);
			// The second close finds logging already off, so the file must still hold the single
			// CRLF-terminated line checked below.
			screen.findViewById(R.id.bt_close).performClick(); // not logged
			host.run(Duration.ZERO);
			assertEquals(0, CommonAttributes.SAVE_NLS_LOG);
			String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertEquals("cmd openLog\r\n", written);

			// A new instance is built so the text view is filled from the file on disk rather than
			// from the first screen's state.
			screen = Robolectric.buildActivity(LogActivity.class).setup().get();
			assertEquals(written, ((TextView) screen.findViewById(R.id.tv_log)).getText().toString());

			screen.findViewById(R.id.bt_share).performClick();
			// Share starts a chooser; the actual send intent is its EXTRA_INTENT, whose
			// EXTRA_STREAM must be the file's Uri.
			Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));

			screen.findViewById(R.id.bt_delete).performClick();
			assertFalse(log.exists());
			// Delete clears the view to empty text as well as removing the file.
			assertEquals("", ((TextView) screen.findViewById(R.id.tv_log)).getText().toString());
		} finally {
			host.stop();
		}
	}
}
