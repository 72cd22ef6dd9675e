/*
 * Drives BluetoothLeService by calling onStartCommand directly with Bundles shaped like the
 * screens' intents, while a wristband.Band object answers on the Bluetooth side. It then checks
 * the broadcasts the service sends and what it stores through IBraceletplusSQLiteHelper. setUp
 * registers one receiver for every action in HEARD, so each test reads its results from the shared
 * heard list, filtered by action. cmd starts a command and then runs the main looper, so the
 * command's work and its broadcasts are done before the assertions. connected is the usual first
 * step: it advertises a band, connects to it and clears heard, so later checks see only what the
 * test itself caused.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.ccband.theme.premier.SetPersonalInfoActivity;

import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import wristband.Band;

/** BluetoothLeService driven by the intents the screens send, with the band stand-in on the other side. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
	private static final String MAC = "C0:11:22:33:44:55";
	/**
	 * Only these actions reach the receiver registered in setUp. A broadcast whose action is not
	 * listed never lands in heard, so an assertion on a new action needs that action added here
	 * first.
	 */
	private static final String[] HEARD = {"PREMIER.BLESTATECHANGED_BROADCAST", "PREMIER.SCANDEVICEDATA_BROADCAST",
			"LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT", "PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION",
			"PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME", "PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH",
			"PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL", "PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT",
			"HeartSetActivity_SUCCESS", "HeartSetActivity_ERROR", "PREMIER.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE",
			"PREMIER.TAKE_PICTURE", "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START"};

	private Application app;
	private IBraceletplusSQLiteHelper helper;
	private ServiceController<BluetoothLeService> service;
	/**
	 * Every matching broadcast in arrival order, for the whole test. It is emptied only by
	 * connected and by explicit clear calls inside a test.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	/**
	 * Incremented on every start, so each onStartCommand gets a distinct, growing start id as
	 * Android would hand out. The alarm-screen test shares the same counter when it forwards the
	 * screen's own starts.
	 */
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// rd reads through this helper, and the assertions expect to find the service's writes
		// there, so the name and version must match the database the app itself opens.
		helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 2);
		IntentFilter filter = new IntentFilter();
		for (String a : HEARD) filter.addAction(a);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Created but not started. Every command goes to this one instance through onStartCommand,
		// so state such as an open connection carries from one command to the next within a test.
		service = Robolectric.buildService(BluetoothLeService.class).create();
	}

	/** Starts the service as the screens do: a Bundle with "cmd" and the command's extras. */
	private void cmd(String cmd, Object... extras) {
		start(cmd, extras);
		// A zero duration runs only the tasks that are already due. Timers such as the scan
		// timeout or the command timeout stay pending until a test idles for longer.
		idle(Duration.ZERO);
	}

	private void start(String cmd, Object... extras) {
		Bundle b = new Bundle();
		b.putString("cmd", cmd);
		// Extras come as alternating key/value pairs; for example ("enable", true) becomes the
		// boolean "enable" = true. An odd count throws at extras[i + 1], and a value that is not a
		// Boolean, Integer or byte[] is cast to String and throws if it is anything else.
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Boolean) b.putBoolean((String) extras[i], (Boolean) v);
			else if (v instanceof Integer) b.putInt((String) extras[i], (Integer) v);
			else if (v instanceof byte[]) b.putByteArray((String) extras[i], (byte[]) v);
			else b.putString((String) extras[i], (String) v);
		}
		// Unlike cmd, this does not run the looper afterwards. That is why the cancel receiver in
		// the sync test can call it from inside a broadcast delivery.
		service.get().onStartCommand(new Intent(app, BluetoothLeService.class).putExtras(b), 0, ++startId);
	}

	private void idle(Duration d) {
		// idleFor moves the clock forward by d and runs whatever falls due; the idle that follows
		// runs the tasks those tasks posted for the current instant.
		shadowOf(Looper.getMainLooper()).idleFor(d);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> heard(String action) {
		List<Intent> l = new ArrayList<Intent>();
		for (Intent i : heard) if (i.getAction().equals(action)) l.add(i);
		return l;
	}

	private String rd(String key) {
		// Passing null as the default means a key that was never written reads as null, so an
		// equality check against "0" or a number fails instead of passing on a default.
		return IBraceletplusSQLiteHelper.getRunningData(helper, key, null);
	}

	private Band connected(Band band) {
		band.advertise();
		cmd("connect", "address", band.mac);
		// Drops the state, firmware and sync broadcasts from connecting, so that the counts in a
		// test cover only what happens afterwards.
		heard.clear();
		return band;
	}

	@Test
	public void scanFindsTheBandThenTimesOut() {
		new Band(MAC).advertise();
		cmd("scanLeDevice", "enable", true);
		Intent found = heard("PREMIER.SCANDEVICEDATA_BROADCAST").get(0);
		assertEquals(Band.NAME, found.getStringExtra("device_name"));
		assertEquals(MAC, found.getStringExtra("device_mac_address"));
		// The rssi must be negative; a missing extra would read as the default 0 and fail here.
		assertTrue(found.getIntExtra("device_rssi", 0) < 0);
		assertTrue(heard("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT").isEmpty());
		// Eleven seconds carries the clock past the scan timer. The timeout is absent before this
		// point and arrives exactly once after it.
		idle(Duration.ofSeconds(11));
		assertEquals(1, heard("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT").size());
	}

	@Test
	public void connectReportsStatesAndFirmwareThenDisconnects() {
		Band band = new Band(MAC).advertise();
		cmd("connect", "address", MAC);
		List<Integer> states = new ArrayList<Integer>();
		for (Intent i : heard("PREMIER.BLESTATECHANGED_BROADCAST")) states.add(i.getIntExtra("state", -1));
		// The state broadcasts arrive in exactly this order, and the last one is also persisted as
		// cur_ble_state.
		assertEquals(List.of(1, 2, 3), states);
		assertEquals("3", rd("cur_ble_state"));
		assertTrue(band.linked());
		Intent fw = heard("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION").get(0);
		assertEquals("CCBDC7M3.101", SysUtils.hexStr2Str(fw.getStringExtra("fwVer")));
		// The firmware is stored under "device_fw_" plus the MAC with its colons removed, so
		// C0:11:22:33:44:55 gives the key device_fw_C01122334455.
		assertEquals(fw.getStringExtra("fwVer"), rd("device_fw_C01122334455"));
		// Connecting also pushes the time setting to the band without any further command.
		assertNotNull(band.setting(BluetoothLeService.CMD_TIME));

		cmd("disconnect", "userDisconnected", true);
		assertEquals("0", rd("cur_ble_state"));
		assertFalse(band.linked());

		// without an address (the sleeping screen's Back) the stored band is the one
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, Band.NAME, MAC, "xMan");
		// With no "address" extra the service falls back to the device row inserted just above.
		cmd("connect");
		assertEquals("3", rd("cur_ble_state"));
		assertTrue(band.linked());
	}

	@Test
	public void connectFailsWhenTheBandIsAway() {
		Band band = new Band(MAC).advertise();
		band.setInRange(false);
		cmd("connect", "address", MAC);
		// The band advertises but is out of range. Eleven seconds lets the connect attempt run
		// out, after which the state is stored as "4".
		idle(Duration.ofSeconds(11));
		assertEquals("4", rd("cur_ble_state"));
	}

	@Test
	public void syncStoresTheBandsHistoryAndTheLastReadTime() {
		IBraceletplusSQLiteHelper.addRunningData(helper, "userid", "u1");
		Band band = new Band(MAC);
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		// Twenty hourly records starting 20 hours before the current hour's start, with steps of
		// 100·h. The step total is 100·(20+19+…+1) = 100·210 = 21000, which is the value checked
		// below.
		for (int h = 20; h > 0; h--) {
			band.record(hour.getTimeInMillis() - h * 3600000L, 100 * h, 10, 20, 0, 5, 60 + h, 120, 80);
		}
		band.advertise();
		cmd("connect", "address", MAC);
		// The service sends one datetime broadcast per record it receives, and a single finish
		// broadcast at the end.
		assertEquals(20, heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME").size());
		assertEquals(1, heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH").size());
		String key = "User_u1_Mac_C01122334455_Last_Read_Band_Data_Time";
		// The newest record lies one hour before the current hour's start, yet the stored last
		// read time must reach at least that hour's start.
		assertTrue(Long.valueOf(rd(key)) >= hour.getTimeInMillis());
		assertEquals("false", rd("P_USER_isSyncHistory_CURRENT"));
		int steps = 0;
		// The bounds "2000" and "3000" are compared as strings, so any date string beginning with
		// a year from 2000 to 2999 falls inside them.
		for (SportHistoryItem i : IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history_statistic_hour", "u1",
				"C01122334455", 1, "2000", "3000").getAlHistoryItem().values()) steps += i.getStep();
		assertEquals(21000, steps);
		SleepHistoryItem sleep = IBraceletplusSQLiteHelper.getSleepHistory(helper, "sleep_history_statistic_hour", "u1",
				"C01122334455", 1, "2000", "3000").getAlHistoryItem().values().iterator().next();
		assertEquals(600, sleep.getmDeep());
		assertEquals(300, sleep.getmAwake());
		// The same 20 records yield 20 rows of health type 1 and 20 rows of type 4.
		assertEquals(20, IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(helper, 1, "u1", "C01122334455").getAllItem().size());
		assertEquals(20, IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(helper, 4, "u1", "C01122334455").getAllItem().size());

		// Back on the sync screen while records come in: the band stops, the last read time stays
		IBraceletplusSQLiteHelper.addRunningData(helper, key, "0");
		heard.clear();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The size check sends the cancel only once, on the first record's broadcast. It
				// uses start rather than cmd, so the looper is not run again from inside a
				// broadcast delivery.
				if (heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME").size() == 1) start("cancelsynchistory");
			}
		}, new IntentFilter("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME"));
		cmd("synchistory", "enable", true);
		assertEquals(1, heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL").size());
		assertTrue(heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME").size() < 20);
		assertTrue(heard("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH").isEmpty());
		// A cancelled sync leaves the last read time as it was, rather than advancing it.
		assertEquals("0", rd(key));
	}

	@Test
	public void heartThresholdsTheBandRejectsOrIgnoresEndInErrorOrTimeout() {
		Band band = connected(new Band(MAC));
		IBraceletplusSQLiteHelper.addRunningData(helper, "Heart_Alarm", "true");
		IBraceletplusSQLiteHelper.addRunningData(helper, "Heart_Alarm_text", "130");
		IBraceletplusSQLiteHelper.addRunningData(helper, "Heart_Alarm_text_min", "60");
		// The thresholds come from running data: switched on, maximum 130, minimum 60. They reach
		// the band as {1, 130, 60}, with 130 cast to a byte.
		cmd("setThreshold", "type", 1);
		assertEquals(1, heard("HeartSetActivity_SUCCESS").size());
		assertArrayEquals(new byte[] {1, (byte) 130, 60}, band.setting(BluetoothLeService.CMD_HEART));

		// A minimum of 140 lies above the maximum of 130, and this ends in HeartSetActivity_ERROR.
		IBraceletplusSQLiteHelper.addRunningData(helper, "Heart_Alarm_text_min", "140");
		cmd("setThreshold", "type", 1);
		assertEquals(1, heard("HeartSetActivity_ERROR").size());

		// a model without heart-rate alarms does not answer
		cmd("disconnect", "userDisconnected", true);
		// A second band with a different address and firmware string; this one leaves the heart
		// command unanswered.
		connected(new Band("C0:11:22:33:44:66", Band.NAME, "CCBDC6N2.101"));
		cmd("setThreshold", "type", 1);
		assertTrue(heard("HeartSetActivity_ERROR").isEmpty());
		// Four seconds passes the command timeout. The error then arrives together with the
		// timeout broadcast, once each, and not before.
		idle(Duration.ofSeconds(4));
		assertEquals(1, heard("PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT").size());
		assertEquals(1, heard("HeartSetActivity_ERROR").size());
	}

	@Test
	public void alarmScreenShowsThatTheBandTookGoalsAndAlarms() {
		Band band = connected(new Band(MAC));
		IBraceletplusSQLiteHelper.addRunningData(helper, "goal_step", "12000");
		// Alarm 2 is switched on for 6:30. The keys are built by
		// DupSettingAlarmsInfoActivity.alarmKey, so they always match what the screen reads.
		IBraceletplusSQLiteHelper.addRunningData(helper, DupSettingAlarmsInfoActivity.alarmKey(2, ""), "true");
		IBraceletplusSQLiteHelper.addRunningData(helper, DupSettingAlarmsInfoActivity.alarmKey(2, "_Hour"), "6");
		IBraceletplusSQLiteHelper.addRunningData(helper, DupSettingAlarmsInfoActivity.alarmKey(2, "_Min"), "30");
		SetPersonalInfoActivity screen = Robolectric.buildActivity(SetPersonalInfoActivity.class,
				new Intent().putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_ALARM)).setup().get();
		// The screen's startService calls are only recorded by Robolectric. This loop hands each
		// of them to the test's service instance, the way Host does.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			service.get().onStartCommand(i, 0, ++startId);
		}
		idle(Duration.ZERO);
		assertEquals(app.getString(R.string.setting_notify_alarm_notify) + ": " + app.getString(R.string.heart_save_success),
				((TextView) screen.findViewById(R.id.tvState)).getText().toString());
		byte[] p = band.setting(BluetoothLeService.CMD_PERSONAL);
		// The step goal is read as a big-endian 24-bit value from bytes 6 to 8 of the personal
		// setting; 12000 = 0x002EE0, which gives the bytes 0x00, 0x2E, 0xE0.
		assertEquals(12000, ((p[6] & 0xff) << 16) | ((p[7] & 0xff) << 8) | (p[8] & 0xff));
		// Each alarm setting is stored on the band under CMD_ALARM plus its index shifted left by
		// 8, so alarm 2 has its own slot. Its bytes begin with the index 2, the switch 1, then the
		// hour 6 and the minute 30.
		assertArrayEquals(new byte[] {2, 1, 6, 30, 0x1F}, band.setting(BluetoothLeService.CMD_ALARM + (2 << 8)));
	}

	@Test
	public void upgradeSendsTheBandToItsBootloader() {
		Band band = connected(new Band(MAC));
		// Starting the upgrade sends the start broadcast, moves the band into its bootloader and
		// stores cur_ble_state as "0".
		cmd("startUpgradeFirmware");
		assertEquals(1, heard("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START").size());
		assertTrue(band.inBootloader());
		assertEquals("0", rd("cur_ble_state"));
		cmd("scanLeDevice", "enable", true);
		boolean dfu = false;
		for (Intent i : heard("PREMIER.SCANDEVICEDATA_BROADCAST")) {
			// After the band enters its bootloader, it advertises under a different name, at the
			// band's address with the last byte increased by one.
			dfu |= "DfuTarg".equals(i.getStringExtra("device_name"))
					&& "C0:11:22:33:44:56".equals(i.getStringExtra("device_mac_address"));
		}
		assertTrue(dfu);
	}

	@Test
	public void onlyNotificationsOfSwitchedOnAppsReachTheBand() {
		Band band = connected(new Band(MAC));
		// Each app's notification switch is stored under "nls_" plus its package name. One package
		// is switched on and one is switched off.
		IBraceletplusSQLiteHelper.addRunningData(helper, "nls_com.whatsapp", "true");
		IBraceletplusSQLiteHelper.addRunningData(helper, "nls_com.tencent.mm", "false");
		for (String pkg : new String[] {"com.tencent.mm", "com.whatsapp"}) {
			// Setting the package keeps the broadcast inside the app.
			Intent i = new Intent("CCBAND.ACTION_NOTIFY_NLS").setPackage(app.getPackageName());
			i.putExtra("notification_user", "Ann");
			i.putExtra("notification_text", "hello from " + pkg);
			i.putExtra("notification_package", pkg);
			app.sendBroadcast(i);
		}
		idle(Duration.ZERO);
		// The band receives only the message from the switched-on package, in the form
		// "3:user:text".
		assertEquals(List.of("3:Ann:hello from com.whatsapp"), band.messages());
	}

	@Test
	public void bandButtonsReachTheScreens() {
		Band band = connected(new Band(MAC));
		// Both band events are queued before the looper runs. The zero idle then delivers them as
		// one broadcast each.
		band.pressShutter();
		band.setSleeping(true);
		idle(Duration.ZERO);
		assertEquals(1, heard("PREMIER.TAKE_PICTURE").size());
		byte[] bin = heard("PREMIER.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE").get(0).getByteArrayExtra("bin_data");
		// The high bit of byte 2 in the sleeping-mode payload must be set.
		assertNotEquals(0, bin[2] & 0x80);

		// "send" passes the raw params bytes on to the band, and the band's mode afterwards equals
		// the last byte.
		cmd("send", "params", new byte[] {(byte) 0xF4, 0x01, 0x40, 0x40});
		assertEquals(0x40, band.mode());
	}
}
