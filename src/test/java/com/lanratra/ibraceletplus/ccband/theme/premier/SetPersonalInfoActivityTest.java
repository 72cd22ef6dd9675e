/*
 * Tests how profile, goal, alarm and idle-alert settings reach a simulated band. Each settings
 * screen hands off to SetPersonalInfoActivity, whose tvState then reads "<setting>: <outcome>".
 * setUp advertises the band and stores it as the paired device, connect() starts
 * BluetoothLeService with the "connect" command, and band.setting(cmd) gives the bytes the test
 * reads back for that command. The tests check the state text, those bytes, and the dialogs shown
 * when no band is connected or an idle end time is invalid.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import wristband.Band;

/** Personal info, goals, alarms and the idle alert go to the band through SetPersonalInfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetPersonalInfoActivityTest {
	private Host host;
	private Band band;
	private IBraceletplusSQLiteHelper db;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		band = new Band("C0:11:22:33:44:55").advertise();
		db = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		// Stores the band as the paired device, so the connect command and the main screen both
		// find it.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, Band.NAME, band.mac, "xMan");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** As the device screen connects the stored band. */
	private void connect() {
		host.app.startService(new Intent(host.app, BluetoothLeService.class).putExtra("cmd", "connect"));
		host.run(Duration.ofSeconds(1));
	}

	private void store(String... kv) {
		// Takes key and value pairs; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2) IBraceletplusSQLiteHelper.addRunningData(db, kv[i], kv[i + 1]);
	}

	private static String state(Activity a) {
		return ((TextView) a.findViewById(R.id.tvState)).getText().toString();
	}

	private String result(int type, int outcome) {
		// Builds the exact state text, e.g. the user-info setting name, ": " and the save-success
		// text.
		return host.app.getString(type) + ": " + host.app.getString(outcome);
	}

	/** Taps row {@code index} of a UITableView. */
	private static void tap(Activity a, int table, int index) {
		((ViewGroup) a.findViewById(table)).getChildAt(index).performClick();
	}

	private static List<CompoundButton> switches(View v) {
		// Reuses the period test's recursive collector, so indexes follow the order of the view
		// tree.
		return DupSettingAlarmClockPeriodInfoActivityTest.switches(v, new ArrayList<CompoundButton>());
	}

	private AlertDialog dialog() {
		// Pending tasks run first, so a dialog posted by a click is already showing.
		host.run(Duration.ZERO);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ZERO);
	}

	@Test
	public void profileSendsPersonalInfoAndGoalsToTheBand() {
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		host.run(Duration.ofSeconds(3)); // the stored band connects
		store("Height", "180.0", "Weight", "75", "StepStride", "70", "goal_step", "12000");
		// Shows the profile fragment directly instead of going through the menu.
		main.getFragmentManager().beginTransaction().replace(R.id.content_pane, new PremierSettingUserInfoFragment()).commit();
		host.run(Duration.ZERO);

		main.findViewById(R.id.llDownloadPersonalInfo).performClick();
		Activity screen = host.next(main);
		host.run(Duration.ofSeconds(1));
		assertEquals(result(R.string.setting_userinfo, R.string.heart_save_success), state(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llClose).getVisibility());
		byte[] p = band.setting(BluetoothLeService.CMD_PERSONAL);
		// Bytes 2 to 4 hold height, weight and stride; 180 needs a cast because Java bytes are
		// signed.
		assertArrayEquals(new byte[] {(byte) 180, 75, 70}, new byte[] {p[2], p[3], p[4]});
		// The goal is a 24-bit big-endian value in bytes 6 to 8: 12000 is 0x002EE0, and the 0xff
		// masks stop 0xE0 from reading as -32.
		assertEquals(12000, ((p[6] & 0xff) << 16) | ((p[7] & 0xff) << 8) | (p[8] & 0xff));
	}

	@Test
	public void aRefusalOrNoAnswerWithinFiveSecondsShowsTheError() {
		connect();
		store("StepStride", "0"); // a stride of 0 inches: the band refuses it
		// Opened with no extras, the screen sends the personal info.
		Activity screen = Robolectric.buildActivity(SetPersonalInfoActivity.class).setup().get();
		host.run(Duration.ofSeconds(1));
		assertEquals(result(R.string.app_set_personal_info_error, R.string.heart_save_error), state(screen));
		assertEquals(60, band.setting(BluetoothLeService.CMD_PERSONAL)[4]); // still the stride taken on connecting

		// the band is away while the app reconnects: nothing answers the goals
		band.setInRange(false);
		host.run(Duration.ZERO);
		connect();
		screen = Robolectric.buildActivity(SetPersonalInfoActivity.class,
				new Intent().putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_GOAL)).setup().get();
		host.run(Duration.ofMillis(4500));
		assertEquals(host.app.getString(R.string.setting_purpose), state(screen));
		host.run(Duration.ofMillis(700));
		// At 4.5 s only the setting name shows, and by 5.2 s the error is shown, which puts the
		// give-up time at 5 s.
		assertEquals(result(R.string.setting_purpose, R.string.heart_save_error), state(screen));
	}

	@Test
	public void alarmScreenSyncSendsTheAlarmsOnceTheBandIsConnected() {
		Activity alarms = Robolectric.buildActivity(DupSettingAlarmsInfoActivity.class).setup().get();
		// Switches on the first alarm; with no band connected, the sync shows the not-available
		// dialog and opens no screen.
		switches(alarms.findViewById(R.id.camalarm_list)).get(0).performClick();
		alarms.findViewById(R.id.llSync).performClick();
		assertEquals(alarms.getString(R.string.app_device_error_not_available),
				shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(alarms).getNextStartedActivity());

		connect();
		alarms.findViewById(R.id.llSync).performClick();
		Activity screen = host.next(alarms);
		host.run(Duration.ofSeconds(1));
		assertEquals(result(R.string.setting_notify_alarm_notify, R.string.heart_save_success), state(screen));
		// The alarm is read back under the alarm command plus 1 << 8 (256).
		assertArrayEquals(new byte[] {1, 1, 7, 0, 0x1F}, band.setting(BluetoothLeService.CMD_ALARM + (1 << 8)));
	}

	@Test
	public void idleAlertWithItsWeekdaysReachesTheBand() {
		connect();
		Activity idle = Robolectric.buildActivity(DupSettingAlarmIdleInfoActivity.class).setup().get();
		switches(idle.findViewById(R.id.function_switch)).get(0).performClick();
		tap(idle, R.id.function_param, 0); // minutes: the wheel lists 5, 6, ...; 45 is row 40
		// The wheel starts at 5 minutes, so row 40 is 45 minutes, which becomes byte 1 of the idle
		// command.
		AlertDialog d = dialog();
		((ViewGroup) ((ViewGroup) d.findViewById(R.id.wheel_view_wv)).getChildAt(0)).getChildAt(40).performClick();
		ok(d);

		tap(idle, R.id.function_period, 0);
		ShadowActivity.IntentForResult days = shadowOf(idle).getNextStartedActivityForResult();
		Activity period = Robolectric.buildActivity(DupSettingAlarmClockPeriodInfoActivity.class, days.intent).setup().get();
		switches(period.getWindow().getDecorView()).get(6).performClick(); // Sunday too: no longer "Weekdays"
		period.findViewById(R.id.llBack).performClick();
		// Hands the period screen's result back as onActivityResult would receive it.
		shadowOf(idle).receiveResult(days.intent, Activity.RESULT_OK, shadowOf(period).getResultIntent());
		TextView shown = ((ViewGroup) idle.findViewById(R.id.function_period)).getChildAt(0).findViewById(R.id.tvData);
		// The period text ends with the every-day string and a space once Sunday is added.
		assertTrue(shown.getText().toString().endsWith(idle.getString(R.string.setting_notify_alarm_period_7) + " "));

		idle.findViewById(R.id.llSync).performClick();
		Activity screen = host.next(idle);
		host.run(Duration.ofSeconds(1));
		assertEquals(result(R.string.setting_userinfo, R.string.heart_save_success), state(screen));
		// Byte 0 is 1 because the switch is on, then 45 min and 9:00 to 18:00; adding Sunday sets
		// bit 0x40 on the default 0x1F, giving 0x5F.
		assertArrayEquals(new byte[] {1, 45, 9, 0, 18, 0, 0x5F}, band.setting(BluetoothLeService.CMD_IDLE));
	}

	@Test
	public void theSettingsRowSwitchTurnsTheBandsIdleAlertOn() {
		UserSteps user = new UserSteps(host); // the stored band connects
		user.menuRow(3); // settings
		// Row 2 of the account settings is the idle alert; tapping its switch and then the row
		// opens the idle screen.
		View row = ((ViewGroup) user.main.findViewById(R.id.account_setting)).getChildAt(2);
		row.findViewById(R.id.switch_id).performClick();
		row.performClick();
		Activity idle = host.next(user.main);
		idle.findViewById(R.id.llSync).performClick();
		host.next(idle);
		host.run(Duration.ofSeconds(1));
		assertEquals(1, band.setting(BluetoothLeService.CMD_IDLE)[0]);
	}

	@Test
	public void anIdleSyncThatMeetsAReconnectSendsTheIdleAlert() {
		connect();
		Activity idle = Robolectric.buildActivity(DupSettingAlarmIdleInfoActivity.class).setup().get();
		idle.findViewById(R.id.llSync).performClick();
		band.setInRange(false); // the band goes away as the sync starts, then comes back
		host.run(Duration.ZERO);
		Activity screen = host.next(idle);
		band.setInRange(true);
		connect();
		assertEquals(result(R.string.setting_userinfo, R.string.heart_save_success), state(screen));
		// The sync still finishes after the reconnect and sends the defaults: off, 30 min, 9:00 to
		// 18:00 and 0x1F.
		assertArrayEquals(new byte[] {0, 30, 9, 0, 18, 0, 0x1F}, band.setting(BluetoothLeService.CMD_IDLE));
	}

	@Test
	public void anIdleAlertIsSentOnlyIfItEndsLaterThanItBegins() {
		connect();
		Activity idle = Robolectric.buildActivity(DupSettingAlarmIdleInfoActivity.class).setup().get();
		tap(idle, R.id.function_param, 2); // end time
		AlertDialog d = dialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(8);
		// An end of 8:00 comes before the default 9:00 start.
		ok(d);

		idle.findViewById(R.id.llSync).performClick();
		assertEquals(idle.getString(R.string.app_alarm_idle_error_endtime), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(idle).getNextStartedActivity());
		// The rejected end hour is stored anyway, even though nothing was sent.
		assertEquals("8", IBraceletplusSQLiteHelper.getRunningData(db, "Enable_Alarm_Idle_End_Hour", null));

		tap(idle, R.id.function_param, 2); // 9:00 to 9:45
		d = dialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(45);
		ok(d);
		idle.findViewById(R.id.llSync).performClick();
		host.next(idle);
		host.run(Duration.ofSeconds(1));
		// Bytes 4 and 5 now hold the 9:45 end, which is later than the 9:00 start, so the alert is
		// sent.
		assertArrayEquals(new byte[] {0, 30, 9, 0, 9, 45, 0x1F}, band.setting(BluetoothLeService.CMD_IDLE));
	}
}
