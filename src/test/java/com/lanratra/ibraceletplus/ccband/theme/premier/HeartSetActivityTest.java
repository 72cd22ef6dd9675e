/*
 * Tests the heart-rate alarm screen against a simulated band. The band advertises and is stored as
 * the device before the screen is built, so the screen reconnects to it during the two seconds
 * setUp lets pass. pick opens a threshold row's dialog, sets its number picker and confirms it;
 * sync taps sync and reads the dialog that reports the band's answer. Each test turns the alarm
 * switch on before picking.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import wristband.Band;

/** The heart-rate alarm screen: thresholds picked there go to the band, which takes or refuses them. */
@RunWith(RobolectricTestRunner.class)
public class HeartSetActivityTest {
	private Host host;
	private Band band;
	private HeartSetActivity screen;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		band = new Band("C0:11:22:33:44:55").advertise();
		// The device row is written through a helper opened on the app's database file at version
		// 2 before the screen exists, since the screen reads it when it starts.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2),
				Band.NAME, band.mac, "xMan");
		screen = Robolectric.buildActivity(HeartSetActivity.class).setup().get(); // reconnects the stored band
		host.run(Duration.ofSeconds(2));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void pick(int row, int bpm) {
		screen.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) dialog.findViewById(R.id.set_heart)).setValue(bpm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click applies the picker value to the row; the zero-length run
		// handles whatever the click posts.
		host.run(Duration.ZERO);
	}

	/** Taps sync and returns the message of the dialog that reports the band's answer. */
	private String sync() {
		screen.findViewById(R.id.llSync).performClick();
		host.run(Duration.ofSeconds(1));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void thresholdsPickedOnTheScreenReachTheBand() {
		screen.findViewById(R.id.heart_alarmSwitchButton).performClick();
		pick(R.id.heart_alarmLayout, 150);
		pick(R.id.heart_alarmLayout_min, 60);
		assertEquals("150 BPM", ((TextView) screen.findViewById(R.id.heart_alarmText)).getText().toString());
		assertEquals(screen.getString(R.string.heart_save_success), sync());
		// The expected array holds the picked 150 and 60 after a leading 1. The (byte) cast is
		// needed because 150 exceeds Java's signed byte maximum of 127; it is stored as -106 and
		// compared bit for bit.
		assertArrayEquals(new byte[] {1, (byte) 150, 60}, band.setting(BluetoothLeService.CMD_HEART));
	}

	@Test
	public void aLowerLimitAboveTheUpperOneIsRefusedByTheBand() {
		screen.findViewById(R.id.heart_alarmSwitchButton).performClick();
		pick(R.id.heart_alarmLayout, 100);
		// A lower limit of 120 above an upper limit of 100 gets heart_save_error, and the band
		// then holds no heart setting at all, so the check expects null rather than an older
		// value.
		pick(R.id.heart_alarmLayout_min, 120);
		assertEquals(screen.getString(R.string.heart_save_error), sync());
		assertNull(band.setting(BluetoothLeService.CMD_HEART));
	}
}
