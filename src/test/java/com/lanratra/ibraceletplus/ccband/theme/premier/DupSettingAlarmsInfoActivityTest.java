/*
 * Covers the alarm list screen. It shows DupSettingAlarmsInfoActivity.ALARM_COUNT alarms, each as
 * three rows in camalarm_list (switch, time, days), and stores edits in the app database, where
 * loadAlarms reads them back keyed by alarm number from 1. The time comes from a TimePicker
 * dialog, and the days from DupSettingAlarmClockPeriodInfoActivity, started for result with
 * request code 7; that result is passed back by hand. Sync starts SetPersonalInfoActivity for the
 * alarm info type only when a band is stored and the BLE state is "3"; otherwise a dialog shows.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.AlarmInfoItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DupSettingAlarmsInfoActivityTest {

	@Test
	public void alarmSwitchTimeAndDaysSetOnTheScreenAreStored() {
		Activity screen = Robolectric.buildActivity(DupSettingAlarmsInfoActivity.class).setup().get();
		LinearLayout list = (LinearLayout) screen.findViewById(R.id.camalarm_list);
		List<CompoundButton> switches = DupSettingAlarmClockPeriodInfoActivityTest.switches(list, new ArrayList<CompoundButton>());
		assertEquals(DupSettingAlarmsInfoActivity.ALARM_COUNT, switches.size());
		// Switch index 1 belongs to the second alarm, which loadAlarms returns under key 2L.
		switches.get(1).setChecked(true);

		// rows per alarm: switch, time, days; alarm 2 starts at row 3
		list.getChildAt(4).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
		picker.setHour(6);
		picker.setMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's confirm handler finish before the next row is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();

		list.getChildAt(5).performClick();
		ShadowActivity.IntentForResult days = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(7, days.requestCode);
		// The picker is built from the captured intent, and its result goes back through
		// receiveResult, completing the round trip in the test.
		Activity period = Robolectric.buildActivity(DupSettingAlarmClockPeriodInfoActivity.class, days.intent).setup().get();
		List<CompoundButton> daySwitches = DupSettingAlarmClockPeriodInfoActivityTest.switches(
				period.getWindow().getDecorView(), new ArrayList<CompoundButton>());
		// The week mask runs from bit 0x01 for Monday to 0x10 for Friday, with 0x40 for Sunday.
		// Monday to Friday are already on, so adding Sunday gives 0x1F + 0x40 = 0x5F.
		daySwitches.get(6).setChecked(true); // Monday to Friday and Sunday: not "Weekdays"
		period.findViewById(R.id.llBack).performClick();
		shadowOf(screen).receiveResult(days.intent, Activity.RESULT_OK, shadowOf(period).getResultIntent());

		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(screen, "ibraceletplus.db", null, 2);
		AlarmInfoItem alarm = DupSettingAlarmsInfoActivity.loadAlarms(helper).getAllItem().get(2L);
		assertEquals(1, alarm.getEnable());
		assertEquals(6, alarm.hour);
		assertEquals(30, alarm.minute);
		assertEquals(0x5F, alarm.getWeekly());
		// Alarm 1 was never switched on and stays at 0.
		assertEquals(0, DupSettingAlarmsInfoActivity.loadAlarms(helper).getAllItem().get(1L).getEnable());
		String expected = "";
		// The days row lists each chosen day's name followed by one space, the trailing one
		// included; because this set is not exactly Monday to Friday, no "Weekdays" label replaces
		// it.
		for (int day : new int[] {R.string.setting_notify_alarm_period_1, R.string.setting_notify_alarm_period_2, R.string.setting_notify_alarm_period_3,
				R.string.setting_notify_alarm_period_4, R.string.setting_notify_alarm_period_5,
				R.string.setting_notify_alarm_period_7}) {
			expected += screen.getString(day) + " ";
		}
		assertEquals(expected, ((TextView) list.getChildAt(5).findViewById(R.id.tvData)).getText().toString());
	}

	@Test
	public void syncSendsTheAlarmsOnlyWithABandConnected() {
		Activity screen = Robolectric.buildActivity(DupSettingAlarmsInfoActivity.class).setup().get();
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(screen, "ibraceletplus.db", null, 2);
		screen.findViewById(R.id.llSync).performClick();
		// With no band stored, nothing starts and a dialog is shown instead.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "CC Band", "C8:0F:10:00:00:01", "");
		// A stored device and running state "3" are both needed before the same click starts the
		// sync screen.
		IBraceletplusSQLiteHelper.addRunningData(helper, "cur_ble_state", "3");
		screen.findViewById(R.id.llSync).performClick();
		Intent sync = shadowOf(screen).getNextStartedActivity();
		assertEquals(SetPersonalInfoActivity.class.getName(), sync.getComponent().getClassName());
		assertEquals(SetPersonalInfoActivity.E_INFO_TYPE_ALARM, sync.getIntExtra("info_type", 0));
	}
}
