/*
 * Shows three rows per alarm read from the running-data store and rebuilds the list after each
 * edit. loadAlarms turns the string settings into AlarmInfoItem objects with the weekdays packed
 * into a bit mask, and it is public and static so other screens can read the same alarms. A switch
 * change is written at once, and the time is written when its dialog is confirmed. The days are
 * edited in DupSettingAlarmClockPeriodInfoActivity, which stores them itself, so a return here
 * only needs a rebuild. The sync row checks for a connected band before opening the upload screen.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.ccband.utils.AlarmInfos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

/**
 * The alarm clocks: for each one an on/off switch, a time and the days it rings. Like the idle
 * alert (DupSettingAlarmIdleInfoActivity) every value is a string in the running data, under
 * "Enable_Alarm_Clock_<id>", "..._Hour", "..._Min" and "..._Period_1".."..._Period_7", and the
 * alarms go to the band only through the sync action (SetPersonalInfoActivity, alarm type).
 */
public class DupSettingAlarmsInfoActivity extends Activity {
	/**
	 * Alarm ids run from 1 to ALARM_COUNT; every loop here uses that range.
	 */
	public static final int ALARM_COUNT = 3;
	/**
	 * Index d names day d + 1, matching key Period_(d + 1) and bit d of the mask.
	 */
	private static final int[] TITLES = {R.string.setting_notify_alarm_period_1,
			R.string.setting_notify_alarm_period_2,
			R.string.setting_notify_alarm_period_3,
			R.string.setting_notify_alarm_period_4,
			R.string.setting_notify_alarm_period_5,
			R.string.setting_notify_alarm_period_6,
			R.string.setting_notify_alarm_period_7};
	/**
	 * Periods 1 to 5 on and 6 and 7 off; this default gives mask 0x1F, which daysText shows as
	 * working days.
	 */
	private static final String[] DEFAULT_PERIOD = {"true","true","true","true","true","false","false"};

	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private LinearLayout llList;

	public static String alarmKey(long id, String field) {
		// E.g. id 2 with "_Hour" gives "Enable_Alarm_Clock_2_Hour", and with "" the on/off key
		// itself.
		return "Enable_Alarm_Clock_" + id + field;
	}

	/**
	 * The stored alarms by id 1..ALARM_COUNT; one not yet set is off, at 7:00, on working days.
	 * Bit d of weekly is day d+1 (Period_1 is bit 0).
	 */
	public static AlarmInfos loadAlarms(IBraceletplusSQLiteHelper helper) {
		AlarmInfos infos = new AlarmInfos();
		for (long id = 1; id <= ALARM_COUNT; id++) {
			int weekly = 0;
			for (int d = 0; d < 7; d++) {
				// E.g. Period_1 to Period_3 stored "true" and the rest "false" give weekly =
				// 0b0000111 = 7.
				if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, alarmKey(id, "_Period_" + (d + 1)), DEFAULT_PERIOD[d]))) {
					weekly |= 1 << d;
				}
			}
			// An enable value that was never stored counts as off.
			int enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, alarmKey(id, ""), "false")) ? 1 : 0;
			// Integer.valueOf throws on a stored value that is not a number; editTime writes these
			// keys only with String.valueOf of an int.
			int hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, alarmKey(id, "_Hour"), "7"));
			int minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, alarmKey(id, "_Min"), "0"));
			// Only id, enable, hour, minute and weekly are filled; the other fields are zeros or
			// empty strings.
			infos.addItem(id, new AlarmInfoItem(id, enable, "", "", hour, minute,
					0, 0, 0, 0, 0, 0, weekly, 0, 0, 0, 0, 0));
		}
		return infos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camalarm_list_screen);
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
		((TextView) findViewById(R.id.camalarm_caption)).setText(R.string.setting_notify_alarm_notify);
		llList = (LinearLayout) findViewById(R.id.camalarm_list);
		createList();

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.llSync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cur_ble_state is a number stored as text; a missing value counts as 0.
				String sBleState = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0));
				int iBleState = Integer.valueOf(sBleState);
				// BLE states 0 and 1 mean no usable connection
				if ((IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress() == null) || (iBleState == 0 || iBleState == 1)) {
					new AlertDialog.Builder(DupSettingAlarmsInfoActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(getString(R.string.app_device_error_not_available))
							.setPositiveButton(R.string.action_ok, null)
							.show();
					return;
				}
				Intent intent = new Intent(DupSettingAlarmsInfoActivity.this, SetPersonalInfoActivity.class);
				// info_type tells SetPersonalInfoActivity to send the alarms.
				intent.putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_ALARM);
				startActivity(intent);
			}
		});
	}

	/** Three rows per alarm: the switch, the time and the days. Runs again after every change. */
	private void createList() {
		// Old rows are cleared so each rebuild shows the stored values once, with listeners
		// holding the newly loaded items.
		llList.removeAllViews();
		AlarmInfos infos = loadAlarms(iBraceletplusHelper);
		LayoutInflater inflater = getLayoutInflater();
		for (long id = 1; id <= ALARM_COUNT; id++) {
			final long alarmId = id;
			final AlarmInfoItem item = infos.getAllItem().get(id);

			View row = inflater.inflate(R.layout.setting_function_switch_view, llList, false);
			((TextView) row.findViewById(R.id.setting_function_title)).setText(getString(R.string.camalarm_alarm_name, id));
			SwitchButton sb = (SwitchButton) row.findViewById(R.id.switch_id);
			sb.setChecked(item.getEnable() == 1);
			sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Written at once without a rebuild, since the switch already shows the new
					// state.
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, alarmKey(alarmId, ""), String.valueOf(isChecked));
				}
			});
			llList.addView(row);

			Calendar calendar = Calendar.getInstance();
			// Only hour and minute are used; the date part stays today's and is never shown.
			calendar.set(Calendar.HOUR_OF_DAY, item.hour);
			calendar.set(Calendar.MINUTE, item.minute);
			// Follows the phone's 12/24-hour setting; e.g. 7:05 shows as "07:05" or as "07:05"
			// followed by the locale's AM marker.
			String pattern = DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a";
			row = addRow(inflater, R.string.camalarm_alarm_time, new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editTime(alarmId, item);
				}
			});

			row = addRow(inflater, R.string.camalarm_alarm_days, daysText(item.getWeekly()));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The current mask is passed so the picker opens with the stored days.
					editDays(alarmId, item.getWeekly());
				}
			});
		}
	}

	private View addRow(LayoutInflater inflater, int title, String data) {
		View row = inflater.inflate(R.layout.setting_function_popup_view_nonsubtitle, llList, false);
		((TextView) row.findViewById(R.id.setting_function_title)).setText(title);
		((TextView) row.findViewById(R.id.tvData)).setText(data);
		llList.addView(row);
		return row;
	}

	/** As the idle alert shows its days: every day, working days, or the days' names. */
	private String daysText(int weekly) {
		// 0x7F has all seven bits set: every day.
		if (weekly == 0x7F) {
			return getString(R.string.setting_notify_alarm_period_every_day);
		}
		// 0x1F is bits 0 to 4, Period_1 to Period_5, the same days as DEFAULT_PERIOD.
		if (weekly == 0x1F) {
			return getString(R.string.setting_notify_alarm_period_working_day);
		}
		// Otherwise the names of the set days in order, each followed by a space; mask 0 gives an
		// empty string.
		String text = "";
		for (int d = 0; d < 7; d++) {
			if ((weekly & (1 << d)) != 0) {
				text += getString(TITLES[d]) + " ";
			}
		}
		return text;
	}

	private void editTime(final long id, AlarmInfoItem item) {
		View timeAlarmView = getLayoutInflater().inflate(R.layout.wheel_time_view, null);
		final TimePicker timePicker = (TimePicker) timeAlarmView.findViewById(R.id.timePicker);
		// Stops the picker's fields from taking focus, so no soft keyboard opens.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(item.hour);
		timePicker.setCurrentMinute(item.minute);
		new AlertDialog.Builder(this)
				.setView(timeAlarmView)
				.setTitle(getString(R.string.camalarm_alarm_name, id))
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hour and minute are stored as separate decimal strings, the form
						// loadAlarms parses.
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, alarmKey(id, "_Hour"), String.valueOf(timePicker.getCurrentHour()));
						IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, alarmKey(id, "_Min"), String.valueOf(timePicker.getCurrentMinute()));
						// A rebuild shows the new time.
						createList();
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
	}

	private void editDays(long id, int weekly) {
		// Turns the mask back into the seven keys and "true"/"false" values the picker expects;
		// e.g. mask 5 gives true, false, true and then four false.
		String[] keys = new String[7];
		String[] values = new String[7];
		for (int d = 0; d < 7; d++) {
			keys[d] = alarmKey(id, "_Period_" + (d + 1));
			values[d] = String.valueOf((weekly & (1 << d)) != 0);
		}
		Intent intent = new Intent(this, DupSettingAlarmClockPeriodInfoActivity.class);
		intent.putExtra("caption", getString(R.string.camalarm_alarm_name, id));
		intent.putExtra("titles", TITLES);
		intent.putExtra("keys", keys);
		intent.putExtra("keysValues", values);
		// Request code 7 is matched in onActivityResult.
		startActivityForResult(intent, 7);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's finish always sets a result Intent, so data is null only when the picker
		// ended some other way. The days are already stored by then, so only the list is reloaded.
		if (data != null && requestCode == 7) {
			createList();
		}
	}
}
