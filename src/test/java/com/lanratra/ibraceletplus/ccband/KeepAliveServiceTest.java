/*
 * Checks the background service the main screen starts. Opening PremierMainActivity must queue a
 * start of KeepAliveService. That service then runs in the foreground with an ongoing notification
 * leading back to the main screen, and keeps a worker thread that sleeps between band checks until
 * the service is destroyed. A second test sets the phone to ringing and expects the service to
 * broadcast the caller's number, limited to the app's own package.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The keep-alive service the main screen starts: its ongoing notification and its band-check loop. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

	@Test
	public void mainScreenStartsItWithAnOngoingNotificationAndABandCheckLoop() throws Exception {
		Robolectric.buildActivity(PremierMainActivity.class).setup();
		Intent start = null;
		// Drains every service start the activity queued and keeps the last one aimed at
		// KeepAliveService, so other services started alongside it do not matter.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (KeepAliveService.class.getName().equals(i.getComponent().getClassName())) start = i;
		}
		assertNotNull(start);

		// The found intent is replayed through a controller so the test owns the service's
		// lifecycle; startCommand(0, 1) passes flags 0 and start id 1.
		ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1);
		Notification n = shadowOf(keepAlive.get()).getLastForegroundNotification();
		// A bitwise test: the notification passes only if FLAG_ONGOING_EVENT is among its flags,
		// whatever else is set.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(keepAlive.get().getString(R.string.app_background_info), shadowOf(n).getContentText().toString());
		assertEquals(PremierMainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// the loop waits its 5 minutes before each connect_test to BluetoothLeService; the wait is real time
		Thread loop = ReflectionHelpers.getField(keepAlive.get(), "mProcessCmdThread");
		// Polls up to 100 times at 10 ms, about one second of real time, because the thread starts
		// on its own and enters its timed wait only once it runs.
		for (int i = 0; i < 100 && loop.getState() != Thread.State.TIMED_WAITING; i++) Thread.sleep(10);
		assertEquals(Thread.State.TIMED_WAITING, loop.getState());
		// Destroying the service must end the thread; join waits at most one second before the
		// liveness check.
		keepAlive.destroy();
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void aRingingCallsNumberStaysInsideTheApp() {
		ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create();
		shadowOf(keepAlive.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is read, the one the call-state change triggered.
		Intent call = sent.get(sent.size() - 1);
		assertEquals("5551234", call.getStringExtra("number"));
		assertEquals(keepAlive.get().getPackageName(), call.getPackage());
		keepAlive.destroy();
	}
}
