/*
 * Covers the firmware update path against the host's server and a Band object. Each test gets a
 * fresh Host, the BLE permissions, the app database opened as ibraceletplus.db version 2, and one
 * advertising band recorded as the stored device. Tests seed server firmware with
 * addFirmware(version, package, forced), drive the screens, and wait with until, which alternates
 * host work with a real-time deadline. Outcomes are read from the app's running data through rd
 * and from the band's own state: bootloader, link and reported version.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wristband.Band;
import wristband.DfuTarget;

/** Firmware update (C13): check, download, bootloader, DFU, first aid, the automatic check and the settings mark. */
@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
	private static final String MAC = "C0:11:22:33:44:55";
	/**
	 * NEW is above the version the band reports; the same-version test relies on the band already
	 * running CCBDC7M3.101.
	 */
	private static final String NEW = "CCBDC7M3.102";

	private Host host;
	private Band band;
	private IBraceletplusSQLiteHelper db;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		shadowOf(host.app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		db = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		band = new Band(MAC).advertise();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, Band.NAME, MAC, "xMan");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Builds a 6000-byte image whose bytes follow i*7 truncated to a byte (0, 7, ... 252, then 259
	 * wraps to 3), packaged by DfuTarget.makePackage under the given version.
	 */
	private static byte[] firmware(String version) {
		byte[] image = new byte[6000];
		for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
		return DfuTarget.makePackage(version, image);
	}

	/**
	 * A null default means an absent key reads as null, which the until conditions treat as not
	 * yet done.
	 */
	private String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(db, key, null);
	}

	/** Lets the app, its services and the stand-ins work until done, within a bound of real time. */
	private void until(BooleanSupplier done, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			// The condition is tested before the deadline, so one that is already true never
			// fails; otherwise each 200 ms of host work is followed by a real-time check.
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.run(Duration.ofMillis(200));
		}
	}

	private String bandReports() {
		// The key is the address with colons removed (device_fw_C01122334455), and the stored hex
		// text is decoded by SysUtils.hexStr2Str before it is compared with a version.
		return SysUtils.hexStr2Str(rd("device_fw_" + MAC.replaceAll(":", "")));
	}

	/** Opens the firmware screen with the band connected and taps the check button. */
	private OtaActivity check() {
		OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
		// cur_ble_state must reach "3", the value the alarm sync test also uses for a connected
		// band, before the check is tapped; the dialog wait allows 20 s for the server round trip.
		until(() -> "3".equals(rd("cur_ble_state")), 10);
		ota.findViewById(R.id.but_sle_firmware).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
		return ota;
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void newerFirmwareIsDownloadedSentToTheBandAndReported() {
		host.server.addFirmware(NEW, firmware(NEW), false);
		OtaActivity ota = check();
		assertEquals(ota.getString(R.string.action_new_firmware_message_fmt, NEW), message());

		// Confirming the dialog starts the download; one host run lets the progress dialog appear
		// so it can be captured before the long waits.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ZERO);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The band must enter its bootloader within 30 s, before the 60 s wait for the screen to
		// finish.
		until(band::inBootloader, 30);
		until(ota::isFinishing, 60);
		assertEquals(100, progress.getProgress());
		assertEquals(ota.getString(R.string.upgrade_new_firmware_version_file_success), shadowOf(progress).getMessage());
		assertEquals("0", rd("otaState"));
		// The bootloader address saved as otaMac_1 is the band's address with its last byte one
		// higher, 0x55 becoming 0x56.
		assertEquals("C0:11:22:33:44:56", rd("otaMac_1"));

		// reconnected, the band reports its new firmware
		until(() -> NEW.equals(bandReports()), 20);
		assertTrue(band.linked());
	}

	@Test
	public void sameVersionOnTheServerIsTheNewest() {
		host.server.addFirmware("CCBDC7M3.101", firmware("CCBDC7M3.101"), false);
		OtaActivity ota = check();
		assertEquals(ota.getString(R.string.cur_firmware_version_is_newest, "CCBDC7M3.101"), message());
	}

	@Test
	public void failedDownloadDoesNotStartTheUpgrade() {
		host.server.addFirmware(NEW, firmware(NEW), false);
		OtaActivity ota = check();
		// Stopping the server after the dialog but before confirming makes the download the first
		// request to fail.
		host.server.stop(); // the network is gone before the download
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ZERO);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		until(() -> ShadowToast.getLatestToast() != null, 30);
		assertEquals(ota.getString(R.string.download_new_firmware_version_file_error), ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		// Ten more seconds give any late upgrade step time to show; the band must stay linked and
		// out of its bootloader.
		host.run(Duration.ofSeconds(10));
		assertFalse(band.inBootloader());
		assertTrue(band.linked());
	}

	@Test
	public void firstAidFinishesABandLeftInItsBootloader() throws Exception {
		// an update that stopped once the band was in its bootloader, with what OtaActivity stored
		command("connect", MAC);
		command("startUpgradeFirmware", null);
		until(band::inBootloader, 10);
		Files.write(new File(SysUtils.createSDCardDir("/ccband/firmware"), NEW + ".zip").toPath(), firmware(NEW));
		IBraceletplusSQLiteHelper.addRunningData(db, "otaState", "1");
		IBraceletplusSQLiteHelper.addRunningData(db, "newServerFwVer", NEW);
		IBraceletplusSQLiteHelper.addRunningData(db, "fwProjectCode", "C7M3");

		OtaFirstAidActivity aid = Robolectric.buildActivity(OtaFirstAidActivity.class).setup().get();
		aid.findViewById(R.id.start_device_first_aid).performClick();
		until(aid::isFinishing, 60);
		assertEquals("0", rd("otaState"));
		until(() -> NEW.equals(bandReports()), 30);
	}

	@Test
	public void forcedUpdateOpensAfterConnectAndSettingsMarkIt() {
		host.server.addFirmware(NEW, firmware(NEW), true);
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		until(() -> {
			Intent next = shadowOf(main).peekNextStartedActivity();
			// Intents without a component are implicit, such as the permission prompt, and are
			// consumed so the next explicit start can surface.
			if (next != null && next.getComponent() == null) shadowOf(main).getNextStartedActivity(); // the permission prompt
			return next != null && next.getComponent() != null;
		}, 20);
		// host.next moves to the activity the main screen started, which must be OtaActivity
		// carrying the server's version.
		OtaActivity ota = (OtaActivity) host.next(main);
		assertEquals(NEW, ota.getIntent().getStringExtra("newServerFwVer"));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(ota.getString(R.string.download_new_firmware_version_file_proceeding), shadowOf(progress).getMessage());

		// the menu: the pane slides open as frames are drawn
		main.openPane();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 10 && !main.isOpened(); k++) {
			host.run(Duration.ofMillis(100));
			main.getWindow().getDecorView().draw(canvas);
		}
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// After opening menu position 3, the row titled with the upgrade string must show the mark
		// U+25CF.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		host.run(Duration.ofSeconds(1));
		assertEquals("\u25cf", row(main.findViewById(R.id.content_pane), main.getString(R.string.upgrade_new_firmware_version)));
	}

	/** The data text of the settings row with this title, or null. */
	private static String row(View v, String title) {
		// Depth-first search. The title must be a direct child of v, so tvData is read from that
		// same row and not from an outer group that merely contains the row deeper down.
		if (v instanceof ViewGroup) {
			TextView t = v.findViewById(R.id.setting_function_title);
			if (t != null && t.getParent() == v && title.contentEquals(t.getText())) {
				return ((TextView) v.findViewById(R.id.tvData)).getText().toString();
			}
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = row(((ViewGroup) v).getChildAt(i), title);
				if (s != null) return s;
			}
		}
		return null;
	}

	/**
	 * Sends a raw command to BluetoothLeService through the cmd and address extras, then gives it
	 * one second of host time.
	 */
	private void command(String cmd, String address) {
		host.app.startService(new Intent(host.app, BluetoothLeService.class).putExtra("cmd", cmd).putExtra("address", address));
		host.run(Duration.ofSeconds(1));
	}
}
