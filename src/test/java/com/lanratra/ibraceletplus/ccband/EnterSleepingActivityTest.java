/*
 * Runs the real settings, sleeping and heart screens against a Host, which delivers their service
 * starts, and a Band advertising at an address stored as the current device. Each step gives the
 * looper time through host.run, then reads the band's mode, silence and settings. tearDown stops
 * the host, which destroys the services those screens started.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.theme.premier.HeartSetActivity;
import com.lanratra.ibraceletplus.ccband.theme.premier.PremierSettingNotifyInfoActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wristband.Band;

/** Band mode (F4), silence mode and temperature (F2) as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class EnterSleepingActivityTest {
	private Host host;
	private Band band;
	private IBraceletplusSQLiteHelper db;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		band = new Band("C0:11:22:33:44:55").advertise();
		db = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, Band.NAME, band.mac, "xMan");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The row whose title reads {@code title}, searched from {@code v}. */
	public static View row(View v, String title) {
		if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return (View) v.getParent();
		if (!(v instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), title);
			if (r != null) return r;
		}
		return null;
	}

	@Test
	public void sleepingScreenPutsTheBandToSleepAndLeavesWhenItWakes() {
		Activity settings = Robolectric.buildActivity(PremierSettingNotifyInfoActivity.class).setup().get();
		// The vibrate switch is flipped before connecting, so the mode sent when sleeping begins
		// leaves vibration off.
		row(settings.getWindow().getDecorView(), settings.getString(R.string.setting_notify_vibrate_mode))
				.findViewById(R.id.switch_id).performClick();
		// The intent has no address, so the service connects to the device row stored in setUp.
		host.app.startService(new Intent(host.app, BluetoothLeService.class).putExtra("cmd", "connect"));
		host.run(Duration.ofSeconds(1));

		ActivityController<EnterSleepingActivity> sleeping = Robolectric.buildActivity(EnterSleepingActivity.class).setup();
		host.run(Duration.ofSeconds(1));
		assertEquals(0x80 | 0x20, band.mode()); // sleeping, ring, no vibration
		assertFalse(band.linked()); // the app lets a sleeping band go
		assertEquals("true", IBraceletplusSQLiteHelper.getRunningData(db, "Sleeping_Mode", null));

		// Back on the sleeping screen reconnects the band and clears the sleeping bit, leaving
		// only 0x20. It also stores Sleeping_Mode as "false" and finishes the screen.
		sleeping.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run(Duration.ofSeconds(1));
		assertTrue(band.linked());
		assertEquals(0x20, band.mode());
		assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(db, "Sleeping_Mode", null));
		assertTrue(sleeping.get().isFinishing());
	}

	@Test
	public void silenceFollowsPauseAndResumeAndTheTemperatureGoesOutOnce() {
		ActivityController<HeartSetActivity> screen = Robolectric.buildActivity(HeartSetActivity.class).setup();
		host.run(Duration.ofSeconds(1));
		// Each pause and resume gets 500 ms for the command to reach the band: pausing switches
		// silence on, resuming switches it off.
		screen.pause();
		host.run(Duration.ofMillis(500));
		assertTrue(band.silence());
		screen.resume();
		host.run(Duration.ofMillis(500));
		assertFalse(band.silence());

		screen.get().updateTemp(1, 25);
		host.run(Duration.ofMillis(500));
		// A temperature of 25 reaches the band as the F2 setting {0, 0xC0, 25}.
		assertArrayEquals(new byte[] {0, (byte) 0xC0, 25}, band.setting(0xF2));
		screen.get().updateTemp(0, 25); // the same temperature is not sent again
		host.run(Duration.ofMillis(500));
		assertArrayEquals(new byte[] {0, (byte) 0xC0, 25}, band.setting(0xF2));
	}
}
