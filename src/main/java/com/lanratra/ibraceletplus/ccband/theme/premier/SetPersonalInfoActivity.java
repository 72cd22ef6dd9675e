/*
 * Sends a personal-info write command to BluetoothLeService and shows the user how it went. init
 * reads info_type from the launching intent and uses it to pick the "setpersonalinfo" or
 * "setPersonalInfoIdle" command and the title, then starts the service. Each send also starts a
 * five-second timer through checkRes. Results come back as broadcasts to the receiver, which
 * updates tvState and shows the close button; a BLE state of 2 sends the chosen command again. The
 * receiver is registered in init and unregistered in onDestroy, and the receiver and the pending
 * timers share bRes.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

public class SetPersonalInfoActivity extends Activity {
	/**
	 * Values of the "info_type" extra. SECONDARY selects the idle command, and ALARM and GOAL
	 * select their own titles. Any other value gets the personal-info title and command, including
	 * 0 when the extras lack the key.
	 */
	public static final int E_INFO_TYPE_PERSONALINFO = 1;
	public static final int E_INFO_TYPE_ALARM = 2;
	public static final int E_INFO_TYPE_SECONDARY = 3;
	public static final int E_INFO_TYPE_GOAL = 4;
	private static final String TAG = "SetPersonalInfoActivity";
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private TextView tvState;
	private LinearLayout llClose;
	/**
	 * Stays at personal info when the activity starts without extras.
	 */
	private int info_type = E_INFO_TYPE_PERSONALINFO;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setpersonalinfo);

		init();

	}

	private void init(){
		initDb();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
		filter.addAction("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
		filter.addAction("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		filter.addAction("PREMIER.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		filter.addAction("PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
		registerReceiver(receiver,filter);

		llClose = (LinearLayout) findViewById(R.id.llClose);
		// Hidden until the receiver reports success or error, so the button only appears once a
		// result has arrived.
		llClose.setVisibility(View.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// With no extras, info_type keeps its default and the personal-info command is sent.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			info_type = bundle.getInt("info_type");
	        if(info_type == E_INFO_TYPE_SECONDARY){
	        	setPersonalInfoIdle();
	        }
	        else{
	        	setPersonalInfo();
	        }
		}
		else{
			setPersonalInfo();
		}

		// tvState is looked up after the command is sent. This works because result broadcasts
		// reach the receiver on the main thread, after init has returned.
		tvState = (TextView) findViewById(R.id.tvState);

		String strType = getString(R.string.setting_userinfo);
		if(info_type == E_INFO_TYPE_ALARM)
			strType = getString(R.string.setting_notify_alarm_notify);
		else if(info_type == E_INFO_TYPE_GOAL)
			strType = getString(R.string.setting_purpose);
		tvState.setText(strType);
	}

	private void initDb(){

		// The field is static, so each instance's init overwrites it.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				"ibraceletplus.db", null, 2);
	}
	
	/**
	 * The receiver sets this when a success or error arrives, and the checkRes timers read it.
	 */
	private boolean bRes = false;

	// Reports an error if no result arrives within 5 seconds
	private void checkRes(){
		// Each call clears the flag, so a result from an earlier send does not stop this timer.
		// Timers started by earlier calls stay pending and read the same flag.
		bRes = false;
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!bRes) {
					// The activity's own receiver listens for this action, so a timeout is shown
					// the same way as an error reported by the service.
					sendBroadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
				}
			}
		},5000);  
	}

	private void setPersonalInfo(){
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setpersonalinfo");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
		// The timeout starts only after the service has been started with the command.
		checkRes();
	}

	private void setPersonalInfoIdle(){
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "setPersonalInfoIdle");
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
		checkRes();
	}


	public void onNotifyBleState(int state){

		Resources res = getResources();

		switch (state) {
		case 0: break;
		case 1: break;
		// State 2 sends the command that init chose for info_type again.
		case 2:
			if(tvState != null){
				tvState.setText(res.getString(R.string.state_connected));
				if(info_type == E_INFO_TYPE_SECONDARY)
					setPersonalInfoIdle();
				else
					setPersonalInfo();
				// Replaces the connected text at once, so the user sees the starting message while
				// the resent command is pending.
				tvState.setText(res.getString(R.string.app_set_personal_info_starting));
			}
			break;
		case 3:
			if(tvState != null){
				tvState.setText(res.getString(R.string.state_connected_completed));
			}
			break;
		case 4:
			if(tvState != null){
				tvState.setText(res.getString(R.string.state_connected_failed));
			}
			break;
		case 5:
			if(tvState != null){
				tvState.setText(res.getString(R.string.state_send_data_failed));
			}
			break;
		default: break;

		}

	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();

			if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")){
				// A missing state extra maps to 0, which onNotifyBleState ignores.
				int state = intent.getIntExtra("state", 0);

				onNotifyBleState(state);

			}
			else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")){
				bRes = true;
				
				// The prefix is the personal-info title unless info_type is ALARM or GOAL. For
				// example, a goal write shows the purpose title, ": ", then the save-success text.
				String strType = getString(R.string.setting_userinfo);
				if(info_type == E_INFO_TYPE_ALARM)
					strType = getString(R.string.setting_notify_alarm_notify);
				else if(info_type == E_INFO_TYPE_GOAL)
					strType = getString(R.string.setting_purpose);
				
				tvState.setText(strType+ ": " + getString(R.string.heart_save_success));
				
				llClose.setVisibility(View.VISIBLE);
			}
			else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")){
				bRes = true;

				// Unlike the success case, the personal-info prefix here is the error text itself,
				// not the title. It reads as that error string, ": ", then the save-error text.
				String strType = getString(R.string.app_set_personal_info_error);
				if(info_type == E_INFO_TYPE_ALARM)
					strType = getString(R.string.setting_notify_alarm_notify);
				else if(info_type == E_INFO_TYPE_GOAL)
					strType = getString(R.string.setting_purpose);
				
				tvState.setText(strType+ ": " + getString(R.string.heart_save_error));
				
				llClose.setVisibility(View.VISIBLE);
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
