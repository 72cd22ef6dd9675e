/*
 * Lets the user set an upper and a lower heart-rate alarm in BPM, switch the alarm on or off, and
 * push the settings to the band. Every choice is stored at once as running data through a helper
 * created in init. The sync button only starts BluetoothLeService with a "setThreshold" command
 * and shows a loading dialog. The service's outcome comes back as a "HeartSetActivity_SUCCESS" or
 * "HeartSetActivity_ERROR" broadcast, which the receiver turns into a result dialog. The receiver
 * is registered in init and unregistered in onDestroy, so the two must stay paired.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.LoadingDialog;

import me.imid.view.SwitchButton;

public class HeartSetActivity extends BleFragmentActivity {
	private SwitchButton heart_alarmSwitchButton;
	private LinearLayout heart_alarmLayout;
	private LinearLayout heart_alarmLayout_min;
	private TextView heart_alarmText;
	private TextView heart_alarmText_min;

	/**
	 * Alarm state and BPM strings as last read from or written to storage; the text fields hold
	 * plain numbers, and " BPM" is added only on screen.
	 */
	private Boolean Heart_Alarm;
	private String Heart_Alarm_Text;

	private String Heart_Alarm_Text_min;

	/**
	 * Null until the first sync; a new one is created on each sync and closed by the receiver.
	 */
	private LoadingDialog operatingDialog;
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Reacts only after a sync has created operatingDialog, so a result broadcast that arrives
	 * before any sync shows nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("HeartSetActivity_SUCCESS")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					new AlertDialog.Builder(HeartSetActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									getResources().getString(
											R.string.heart_save_success))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			} else if (action.equals("HeartSetActivity_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					new AlertDialog.Builder(HeartSetActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									getResources().getString(
											R.string.heart_save_error))
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_heart_set);

		bStopService = false;

		init();
	}

	private void init() {
		// Opens its own helper on the database file at schema version 2 instead of a shared one;
		// every read and write on this screen goes through it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 2);
		heart_alarmText = (TextView) findViewById(R.id.heart_alarmText);
		// Falls back to 120 for the upper limit and 50 for the lower one when nothing is stored.
		Heart_Alarm_Text = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Heart_Alarm_text", "120");
		heart_alarmText.setText(Heart_Alarm_Text+" BPM");

		heart_alarmText_min = (TextView) findViewById(R.id.heart_alarmText_min);
		Heart_Alarm_Text_min = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Heart_Alarm_text_min", "50");
		heart_alarmText_min.setText(Heart_Alarm_Text_min + " BPM");

		heart_alarmSwitchButton = (SwitchButton) findViewById(R.id.heart_alarmSwitchButton);
		// Stored as the text of a boolean, so anything other than "true" (case ignored) reads as
		// off.
		Heart_Alarm = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "Heart_Alarm", String.valueOf(false)));
		heart_alarmSwitchButton.setChecked(Heart_Alarm);

		heart_alarmSwitchButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Saved on every toggle without a sync; the band receives it only when the
						// sync button is used.
						IBraceletplusSQLiteHelper.addRunningData(
								iBraceletplusHelper, "Heart_Alarm",
								String.valueOf(isChecked));
					}
				});

		heart_alarmLayout = (LinearLayout) findViewById(R.id.heart_alarmLayout);
		heart_alarmLayout.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = (LayoutInflater) heart_alarmLayout
						.getContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View view2 = layoutInflater
						.inflate(R.layout.set_heart, null);

				final NumberPicker set_heart = (NumberPicker) view2
						.findViewById(R.id.set_heart);

				set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止键盘弹出
				// The upper limit can be chosen from 80 to 180.
				set_heart.setMaxValue(180);
				set_heart.setMinValue(80);

				// Re-read from storage each time so the picker opens on the saved value; parseInt
				// relies on the stored text being a plain integer, which is how the OK handler
				// writes it.
				Heart_Alarm_Text = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Heart_Alarm_text", "120");
				set_heart.setValue(Integer.parseInt(Heart_Alarm_Text));

				new AlertDialog.Builder(HeartSetActivity.this)
						.setView(view2)
						.setTitle(R.string.heart_Alarm_text)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only OK saves; Cancel discards the picker value and
										// leaves both the label and storage unchanged.
										int bpm = set_heart.getValue();
										heart_alarmText.setText(bpm+" BPM");
										IBraceletplusSQLiteHelper.addRunningData(
												iBraceletplusHelper,
												"Heart_Alarm_text",
												String.valueOf(bpm));
									}
								})
						.setNegativeButton(R.string.action_cancel, null).show();
			}
		});
		heart_alarmLayout_min = (LinearLayout) findViewById(R.id.heart_alarmLayout_min);
		heart_alarmLayout_min.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = (LayoutInflater) heart_alarmLayout
						.getContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View view2 = layoutInflater
						.inflate(R.layout.set_heart, null);
				final NumberPicker set_heart = (NumberPicker) view2
						.findViewById(R.id.set_heart);

				set_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 禁止键盘弹出
				// The lower limit can be chosen from 45 to 179, so its top stays one below the
				// upper picker's maximum of 180.
				set_heart.setMaxValue(179);
				set_heart.setMinValue(45);

				Heart_Alarm_Text_min = IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Heart_Alarm_text_min", "50");
				set_heart.setValue(Integer.parseInt(Heart_Alarm_Text_min));

				new AlertDialog.Builder(HeartSetActivity.this)
						.setView(view2)
						.setTitle(R.string.heart_Alarm_text_min)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										int bpm = set_heart.getValue();
										heart_alarmText_min.setText(bpm + " BPM");
										IBraceletplusSQLiteHelper.addRunningData(
												iBraceletplusHelper,
												"Heart_Alarm_text_min",
												String.valueOf(bpm));
									}
								})
						.setNegativeButton(R.string.action_cancel, null).show();
			}
		});

		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
		llSync.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state defaults to 0 when never stored. With no paired address, or a state of
				// 0 or 1, the device-unavailable dialog is shown and nothing is sent.
				int curBleState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "cur_ble_state",
						String.valueOf(0)));
				if (IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper)
						.getBleDeviceAddress() == null
						|| (curBleState == 0 || curBleState == 1)) {
					new AlertDialog.Builder(HeartSetActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(getResources().getString(R.string.app_device_error_not_available))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					return;
				}
				setheartThresholdToDevice();
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("HeartSetActivity_SUCCESS");
		intentFilter.addAction("HeartSetActivity_ERROR");
		registerReceiver(receiver, intentFilter);

	}

	/**
	 * The intent carries only the command and type 1, not the BPM values. The dialog cannot be
	 * closed by touching outside it and is closed by the receiver when a result broadcast arrives.
	 */
	private void setheartThresholdToDevice() {
		Intent it = new Intent(HeartSetActivity.this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setThreshold");
		bundle.putInt("type", 1);
		it.putExtras(bundle);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(it);

		operatingDialog = new LoadingDialog(HeartSetActivity.this);
		operatingDialog.setTips(getResources().getString(R.string.heart_save));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in init; without it, the receiver would stay
		// registered after this activity is destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
