/*
 * Puts the band into sleeping mode while this screen is open. On create it records Sleeping_Mode
 * as true in the running-data store and pushes the combined mode byte to the band through
 * BluetoothLeService. It then listens for two broadcasts: a band report with the sleeping bit set
 * triggers a disconnect request, and BLE state 2 clears the flag, pushes the mode again and closes
 * the screen. The back key only asks the service to connect, so the screen waits for state 2 to
 * finish.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class EnterSleepingActivity extends Activity {
	private static final String TAG = "SyncDataActivity";
	/**
	 * Static, so it is shared by every instance and replaced each time initDb runs.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sleeping);		

		init();
	}
	
	private void init(){
		initDb();
    	
		// The flag is written before updateBandMode runs, because updateBandMode reads it back to
		// set bit 0x80 in the configuration byte.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Sleeping_Mode", String.valueOf(true));
		int i = 0;
		// The loop body runs exactly once.
		while(i<1){
			/* 同步手环模式 */
			updateBandMode();
			i=i+1;
		}
		Log.i("BLE service", "enter sleeping mode.");
		IntentFilter intentAction = new IntentFilter();		
		intentAction.addAction("PREMIER.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE");
		intentAction.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
		// Registered after the first mode push; onDestroy unregisters it.
		registerReceiver(receiver, intentAction);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
				// A missing extra reads as 0, which onNotifyBleState ignores.
				int bleState = intent.getIntExtra("state", 0);
				onNotifyBleState(bleState);
			} else
			if(action.equals("PREMIER.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE")) {
				byte[] bin_data = intent.getByteArrayExtra("bin_data");
				// The third payload byte is a status byte whose top bit is the same 0x80 sleeping
				// bit that updateBandMode sends. For example, status 0xE0 masked with 0x80 is
				// non-zero, so a disconnect is requested; status 0x60 leaves it at zero and
				// nothing happens.
				byte status = bin_data[2];
				boolean sleeping_mode = false;
				if((status & (byte)(1 << 7)) != 0) {
					/* sleeping mode */
					sleeping_mode = true;
				}
				if(sleeping_mode) {
					disconnect();
				}
			}
		}		
	};
	
	public void onNotifyBleState(int bleState){
		// Only state 2 acts; states 0, 1 and any other value are ignored.
		switch(bleState){
		case 0:
			break;			
		case 1:
			break;
		case 2:
			// The flag is cleared before updateBandMode so the byte it sends lacks 0x80.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Sleeping_Mode",  String.valueOf(false));
			
			Log.i("BLE service", "leave sleeping mode.");
			int i = 0;
			while(i<1){
				/* 同步手环模式 */
				updateBandMode();
				i=i+1;
			}
			
			// Finishing leads to onDestroy, which unregisters the receiver.
			this.finish();
	        break;
		}
	}
	
	private void initDb(){
    	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2); //创建数据库
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Returning false without calling super keeps the back key from its default handling, so
		// the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			connect();
			return false;
	    }
		return super.onKeyDown(keyCode, event);
	}		
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void writeBleCmd(byte[] params){
		// Every band command is a started-service intent to BluetoothLeService with cmd "send" and
		// the raw bytes under "params".
		Intent sendIntent = new Intent(this, BluetoothLeService.class);
		Bundle data = new Bundle();
		data.putString("cmd", "send" );
		data.putByteArray("params", params );			
		sendIntent.putExtras(data);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cmp = startService(sendIntent);		
		Log.d(TAG, "writeBleCmd result=" + cmp.toString() );
	}
	
	public void sendBleReq(byte[] buffer){
		writeBleCmd(buffer);
	}
	
	/**
	 * 设置手环模式（睡眠、震动、响铃）
	 */
	public void updateBandMode() {
		// Flags are stored as the strings "true"/"false". When a key is absent, sleeping defaults
		// to off and vibrate and ring default to on.
		boolean sleepingMode=Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Sleeping_Mode",String.valueOf(false)));
		
		boolean vibrateMode=Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Vibrate_Mode", String.valueOf(true)));
		
		boolean ringMode=Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,"Enable_Ring_Mode", String.valueOf(true)));
		
		// The mode is built from bit values. Example: sleeping on, vibrate on and ring off give
		// 0x80 + 0x40 = 0xC0, so the packet is F4 01 C0 C0, with the configuration byte sent
		// twice.
		int configuration = 0;
		
		if(sleepingMode)
			configuration += 0x80;
		if(vibrateMode)
			configuration += 0x40; // 震动
		if(ringMode)
			configuration += 0x20; // 响铃
		
		byte[] buff = new byte[]{(byte)0xF4, (byte)0x01, (byte)configuration, (byte)configuration};
		sendBleReq(buff);
		Log.d(TAG, "ble updateBandMode : ");
	}
	
	/**
	 * 断开手环
	 */
	public void disconnect() {
		// Uses the same intent shape as writeBleCmd but with cmd "disconnect" and no params;
		// connect differs only in cmd.
		Intent sendIntent = new Intent(this, BluetoothLeService.class);
		Bundle data = new Bundle();
		data.putString( "cmd", "disconnect");		
		sendIntent.putExtras(data);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ComponentName cmp = startService(sendIntent);		
		Log.d(TAG, "disconnect request result=" + cmp.toString() );
	}
	
	/**
	 * 连接手环
	 */
	public void connect() {
		Intent sendIntent = new Intent(this, BluetoothLeService.class);
		Bundle data = new Bundle();
		data.putString( "cmd", "connect");		
		sendIntent.putExtras(data);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ComponentName cmp = startService(sendIntent);		
		Log.d(TAG, "disconnect request result=" + cmp.toString() );
	}
}
