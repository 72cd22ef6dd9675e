package com.lanratra.ibraceletplus.ccband.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

	@Test
	public void failedDownloadBroadcastsTheError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close(); // nothing listens there now: the connection is refused
		new DownloadFile(activity, "http://127.0.0.1:" + closed.getLocalPort() + "/fw.zip",
				activity.getCacheDir() + "/fw.zip").execute().get();
		ShadowLooper.idleMainLooper();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR", sent.get(sent.size() - 1).getAction());
	}
}
