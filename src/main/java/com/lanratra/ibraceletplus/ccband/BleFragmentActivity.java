/*
 * Base activity that opens the app's SQLite helper, loads stored settings, checks for BLE support
 * and then controls BluetoothLeService by sending it startService intents. Each intent carries a
 * "cmd" string plus extras, and this covers raw writes, connect, disconnect, scan, history sync,
 * silence mode, personal info and device info. Lifecycle callbacks keep the service in step:
 * onCreate starts a reconnect to the stored band, onResume and onPause switch silence mode off and
 * on, and onDestroy stops the service when bStopService is set. The static helper and error map
 * are shared with the static distance and calorie calculators. Server error codes are turned into
 * dialogs, and some of those dialogs log the user out through backToLogin.
 */
package com.lanratra.ibraceletplus.ccband;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BleFragmentActivity extends FragmentActivity {
	private final static String TAG = "BleFragmentActivity";
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Static map filled by initErrorCodeMap on every init; later activity instances put the same
	 * keys again and overwrite the earlier text.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();
	/**
	 * Static, and replaced by initDb on every onCreate; calcDistance and calcCalorie are static
	 * and rely on it having been set by some activity first.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;	
	/**
	 * Holds whatever setFragment stored; every camera click handler below casts it to
	 * CameraFragment.
	 */
	protected Fragment fragment;
	protected String mCurFragmentName;
	protected Integer mCurMenuItem;
	/**
	 * Request code passed to startActivityForResult when the enable-Bluetooth prompt is shown.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	/**
	 * Set by init from the stored device record or by setDeviceInfo; the restart receiver
	 * reconnects to this address.
	 */
	private String mDeviceAddress;
	private boolean bEnableVibrateMode;
	private boolean bEnableRingMode;
	/**
	 * Loaded by initSettings from running data; stays false until then.
	 */
	public static boolean bEnableRemoteControlCamera = false;
	
	public boolean sendTempToBle = false;

	/**
	 * Keeps at most one error dialog open; process_errorcode dismisses the previous one before
	 * showing a new one.
	 */
	private AlertDialog showingDialog = null;

	/**
	 * Opens "ibraceletplus.db" at schema version 2 and replaces the shared static helper each time
	 * an activity is created.
	 */
	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(BleFragmentActivity.this, 
				"ibraceletplus.db", null, 2);
	}
	
	/**
	 * Wraps the raw frame bytes under "params" with cmd "send"; sendBleReq and the protocol
	 * builders below all go through here.
	 */
	public void writeBleCmd(byte[] value){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "send");
		b.putByteArray("params", value);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = startService(startIntent);
		Log.d(TAG, "writeBleCmd result=" + name.toString());
	}
	
	/**
	 * Running data is stored as strings and parsed with Boolean.valueOf, so any value other than
	 * "true" (case-insensitive) reads as false. The defaults are camera off, vibrate on and ring
	 * on.
	 */
	public void initSettings() {
		bEnableRemoteControlCamera = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
															"Enable_Remote_Control_Camera", 
															 String.valueOf(false)));
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
	                                                "Enable_Vibrate_Mode", 
	                                                 String.valueOf(true)));
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
                                                "Enable_Ring_Mode", 
                                                 String.valueOf(true)));
	}
	/**
	 * Order matters: the error map and settings are ready before any early return, and
	 * ble_disconnect_mode goes back to "false" because finishService sets it to "true". If BLE or
	 * the adapter is missing, the method returns before the receiver is registered.
	 */
	@SuppressLint("NewApi")
	private void init() {
		initErrorCodeMap();
		String disconnect_mode = "false";
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, 
                "ble_disconnect_mode", 
                disconnect_mode);
		mCurMenuItem = -1;
		initSettings();
		String bleNotSupported = getResources().getString(R.string.ble_not_supported);
		// BLE not supported
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, bleNotSupported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
		        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			String bluetoothNotSupported = getResources().getString(R.string.error_bluetooth_not_supported);
		    Toast.makeText(this, bluetoothNotSupported, Toast.LENGTH_SHORT).show();
		    return;
		}
	
		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	
		// Reconnect to the stored device, if any
		BleDeviceItem bleItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		if(bleItem.getBleDeviceAddress()!=null){
			mDeviceAddress = bleItem.getBleDeviceAddress();
			reconnectBleDevice(mDeviceAddress);
		}
	    // Only RESTART_SERVICE is registered, so this receiver is reached just for that action.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("PREMIER.RESTART_SERVICE");
	    registerReceiver(receiver, filter);
	}
	
	/**
	 * deviceName is not kept; only the address is stored, for later reconnects.
	 */
	public void setDeviceInfo(String deviceName, String deviceAddress) {
	    mDeviceAddress = deviceAddress;
	}
	
	/**
	 * With false on resume and true on pause, silence mode is on whenever this activity is not in
	 * the foreground.
	 */
	public void enterSilenceMode(boolean enable){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "entersilencemode");
		b.putBoolean("enable",enable);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(startIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initDb runs first because init reads and writes running data through the static helper.
		// bStopService is reset so that a later destroy stops the service unless something clears
		// the flag.
		initDb();
		super.onCreate(savedInstanceState);	
		bStopService = true;
		init();
	}

	@Override
	public void onResume(){
		// Any exception is logged and swallowed instead of crashing the resume.
		try{
			enterSilenceMode(false);
			super.onResume();
		}catch(Exception e){
			Log.e(TAG,"onResume exception: " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy(){
		// unregisterReceiver throws if init returned before registering; the empty catch swallows
		// that, and super.onDestroy still runs afterwards.
		try{
			unregisterReceiver(receiver);
			if(bStopService){
				stopService(new Intent(this, BluetoothLeService.class));
			}
		}catch(Exception e){
		}
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		// Silence mode is requested before the activity finishes pausing.
		enterSilenceMode(true);
		super.onPause();
	}

	
	/**
	 * Starts the login screen, then wipes the stored user data, then closes this activity.
	 */
	protected void backToLogin(){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		resetLocalUserInfo();
		this.finish();
	}
	
	/**
	 * Deletes each per-user running-data key, including the empty key. The cached head image is
	 * deleted only when createSDCardDir returns a non-empty path.
	 */
	public void resetLocalUserInfo(){
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "nickname");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "update_userinfo_state");
		// Remove the cached head image
		String sdPath = SysUtils.createSDCardDir("/ccband/imgs");
		if(sdPath.length()!=0){
			SysUtils.deleteFile(sdPath + "/headimg.jpg");
		}
	}	

	/**
	 * Rereads the three switches, which also refreshes the cached vibrate and ring fields. It
	 * builds bit flags: 0x80 sleeping, 0x40 vibrate, 0x20 ring. Example: sleeping false, vibrate
	 * true and ring true give 0x60, so the frame is F4 01 60 60, with the flag byte sent twice.
	 */
	public void updateBandMode(boolean vibrateOnly){
		boolean sleepingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
				"Sleeping_Mode", 
				 String.valueOf(false)));
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
                "Enable_Vibrate_Mode", 
                 String.valueOf(true)));
		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
                "Enable_Ring_Mode", 
                 String.valueOf(true)));
		int flag = 0;
		flag = sleepingMode ? flag + 0x80 : flag;
		flag = bEnableVibrateMode ? flag + 0x40 : flag;
		flag = bEnableRingMode ? flag + 0x20 : flag;
		byte[] body = new byte[]{(byte) 0xF4, (byte) 0x01, (byte)flag, (byte)flag};
		sendBleReq(body);
		Log.d(TAG, "ble updateBandMode : ");
	}

	/**
	 * Last temperature value sent; it starts at 0, so a first call with temp 0 is skipped.
	 */
	private int lastTemp = 0;
	/**
	 * Skips sending when temp equals the last value sent, whatever the type. Flag 0x80 marks temp
	 * > 0 and 0x40 marks type 1. Example: type 1, temp 25 gives flag 0xC0 and frame F2 03 00 C0
	 * 19. A negative temp keeps its low 8 bits, so -5 is sent as 0xFB.
	 */
	public void updateTemp(int type, int temp){
		if(temp == lastTemp){
			Log.d(TAG, "ble updateTemp : ignore");
		} else {
			int flag = 0;
			flag += ((temp>0) ? 0x80 : 0x00);
			flag += ((type==1) ? 0x40 : 0x00);
			byte[] body = new byte[]{(byte) 0xF2, 
					(byte) 0x03, (byte)0, (byte)flag, (byte)temp};
			sendBleReq(body);
			Log.i(TAG, "ble updateTemp : finish");
			lastTemp = temp;
		}
	}
	
	/**
	 * Returns step * StepStride / 100, using the stored stride with a default of "60". Example:
	 * 1000 steps at 60 gives 600. If the stored value cannot be parsed, stride stays 0 and the
	 * result is 0.
	 */
	public static int calcDistance(int step){
		float stepStride = 0;
		try{
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
	                											"StepStride", "60"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return (int)(step * stepStride/100);
	}

	/**
	 * Returns step * stride * weight * CALORIEQUOTE / 100000, with defaults of 60 and 70. Example:
	 * 1000 steps gives 42 * CALORIEQUOTE before truncation. A bad stride skips the weight parse
	 * too, and either failure leaves a factor at 0, so the result is 0.
	 */
	public static int calcCalorie(int step){
		float stepStride = 0;
		float weight = 0;
		try{
			stepStride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
	                											"StepStride", "60"));
			weight= Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, 
														"Weight", "70"));	
		}catch(Exception e){
			e.printStackTrace();
		}
		return (int)(step * stepStride * weight * CommonAttributes.CALORIEQUOTE/100000);
	}

	/**
	 * Returns "wifi" for a Wi-Fi connection and the lowercased extra info otherwise. Any exception
	 * yields "", including the case where getActiveNetworkInfo returns null because no network is
	 * active.
	 */
	public String getNetType() {
		try{
			ConnectivityManager manager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			String netType = info.getTypeName().toLowerCase(Locale.getDefault()); 
			if(netType.equalsIgnoreCase("wifi")) {
				return netType;
			} else {
				return info.getExtraInfo().toLowerCase(Locale.getDefault());
			}
		}catch (Exception e){
			return "";
		}
	}

	public Fragment getFragment() {
		return fragment;
	}
	
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Single entry point for the protocol frames built in this class; it simply forwards to
	 * writeBleCmd.
	 */
	public void sendBleReq(byte[] value) {
		writeBleCmd(value);
	}

	public String getmCurFragmentName() {
		return mCurFragmentName;
	}

	public void setmCurFragmentName(String mCurFragmentName) {
		this.mCurFragmentName = mCurFragmentName;
	}


	/**
	 * Each camera handler assumes the current fragment is a CameraFragment; any other fragment
	 * makes the cast throw ClassCastException.
	 */
	public void clickedTakePhoto(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedTakePhoto");
		}
		((CameraFragment) getFragment()).takePicture();
	}

	public void clickedGallery(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedGallery");
		}
		((CameraFragment) getFragment()).clickedGallery(view);
	}

	public void clickedSwitchCamera(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedSwitchCamera");
		}
		((CameraFragment) getFragment()).clickedSwitchCamera(view);
	}

	public void clickedSwitchVideo(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedSwitchVideo");
		}
		((CameraFragment) getFragment()).clickedSwitchVideo(view);
	}

	public void clickedFlash(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedFlash");
		}
		((CameraFragment) getFragment()).clickedFlash(view);
	}

	public void clickedFocusMode(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedFocusMode");
		}
		((CameraFragment) getFragment()).clickedFocusMode(view);
	}

	public void clickedShare(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedShare");
		}
		((CameraFragment) getFragment()).clickedShare(view);
	}

	public void clickedTrash(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedTrash");
		}
		((CameraFragment) getFragment()).clickedTrash(view);
	}

	public void clickedExposure(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedExposure");
		}
		((CameraFragment) getFragment()).clickedExposure(view);
	}

	public void clickedExposureLock(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedExposureLock");
		}
		((CameraFragment) getFragment()).clickedExposureLock(view);
	}

	public void clickedSettings(View view) {
		if (CommonAttributes.LOG) {
			Log.d(TAG, "clickedSettings");
		}
		((CameraFragment) getFragment()).clickedSettings(view);
	}

	/**
	 * Sends cmd "disconnect", with userDisconnected telling the service whether the user asked for
	 * it.
	 */
	public void disconnect(boolean userDisconnected){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "disconnect");
		b.putBoolean("userDisconnected", userDisconnected);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = startService(startIntent);
		Log.d(TAG, "disconnect request result=" + name.toString());
	}
	
	/**
	 * Stores ble_disconnect_mode as "true" before stopping, and init resets it on the next create.
	 * stopService uses the intent only to find the component, so the "finish" extras are not
	 * delivered. KeepAliveService is stopped as well.
	 */
	public void finishService(){
		String disconnect_mode = "true";
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, 
                "ble_disconnect_mode", 
                disconnect_mode);

		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "finish");
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean resultStop = stopService(startIntent);
		Log.d(TAG, "finish request result=" + resultStop);
    
	    startIntent = new Intent(this, KeepAliveService.class);
	    stopService(startIntent);
		
	}
		
	/**
	 * Sends cmd "connect" with the given address; init and the restart receiver both call this.
	 */
	public void reconnectBleDevice(String address){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "connect");
		b.putString("address",address);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = startService(startIntent);
		Log.d(TAG, "Connect result=" + name.toString());
	}

	/**
	 * Sends cmd "synchistory", with the manual flag under "enable".
	 */
	public void syncHistoryDataManual(boolean isSyncManual){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "synchistory");
		b.putBoolean("enable",isSyncManual);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = startService(startIntent);
		Log.d(TAG, "syncHistoryDataManual result=" + name.toString());
	}
	
	/**
	 * Sends cmd "scanLeDevice"; enable starts or stops the scan.
	 */
	public void scanLeDevice(boolean enable){
		Intent startIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle(); 
		b.putString("cmd", "scanLeDevice");
		b.putBoolean("enable",enable);
		startIntent.putExtras(b);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName name = startService(startIntent);
		Log.d(TAG, "scanLeDevice result=" + name.toString());
	}

	/**
	 * For RESTART_SERVICE it stops BluetoothLeService (the bundle is ignored by stopService), then
	 * starts it again with a connect to mDeviceAddress. If no address is known, that connect
	 * carries null. The TAKE_PICTURE branch does nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("PREMIER.TAKE_PICTURE")){
				// picture requests are ignored here
			}else if(action.equals("PREMIER.RESTART_SERVICE")){
				Intent startIntent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
				Bundle b = new Bundle(); 
				b.putString("cmd", "disconnect");
				startIntent.putExtras(b);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				boolean result = stopService(startIntent);
				Log.d(TAG, "restart service request result=" + result);
				reconnectBleDevice(mDeviceAddress);
			}
		}
		        
	};
	
	/**
	 * Read by onDestroy and set to true in onCreate; protected so subclasses can keep the service
	 * running after this activity is destroyed.
	 */
	protected boolean bStopService = true;

		/**
		 * Maps server error codes to localized strings; getErrorCodeDesc reads from this map.
		 */
		private void initErrorCodeMap() {
			errorCodeMap.put(40000, getResources().getString(R.string.error_40000));
			errorCodeMap.put(40001, getResources().getString(R.string.error_40001));
			errorCodeMap.put(40002, getResources().getString(R.string.error_40002));
			errorCodeMap.put(40003, getResources().getString(R.string.error_40003));	
			errorCodeMap.put(41001, getResources().getString(R.string.error_41001));
			errorCodeMap.put(41002, getResources().getString(R.string.error_41002));		
			errorCodeMap.put(41003, getResources().getString(R.string.error_41003));		
			errorCodeMap.put(41004, getResources().getString(R.string.error_41004));		
			errorCodeMap.put(41005, getResources().getString(R.string.error_41005));		
			errorCodeMap.put(41006, getResources().getString(R.string.error_41006));		
			errorCodeMap.put(41007, getResources().getString(R.string.error_41007));		
			errorCodeMap.put(42001, getResources().getString(R.string.error_42001));		
			errorCodeMap.put(42002, getResources().getString(R.string.error_42002));		
			errorCodeMap.put(42003, getResources().getString(R.string.error_42003));		
			errorCodeMap.put(42004, getResources().getString(R.string.error_42004));		
			errorCodeMap.put(42005, getResources().getString(R.string.error_42005));		
		}	
		
		/**
		 * Codes missing from the map fall back to the error_40001 text.
		 */
		protected String getErrorCodeDesc(int errorCode) {
			String defaultErrorCde = getResources().getString(R.string.error_40001);
			if(errorCodeMap.containsKey(errorCode)) {
				return errorCodeMap.get(errorCode);
			} else {
				return defaultErrorCde;
			}
		}
		
		/**
		 * Shows a dialog only for 41004 and 42001–42005, and ignores other codes. For 41004,
		 * 42002, 42003 and 42005, OK logs out through backToLogin. For 42001 and 42004, OK only
		 * closes the dialog, and 42004 uses the warning title. Cancel always just closes.
		 */
		protected void process_errorcode(int errorCode, JSONObject json) {
			try {
				LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View textEntryView = inflater.inflate(R.layout.wheel_text_centered, null);
				TextView errorMsg = null;
				switch (errorCode) {
				case 41004:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						errorMsg.setText(getErrorCodeDesc(errorCode));
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_info)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								backToLogin();
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;
				case 42001:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						errorMsg.setText(getErrorCodeDesc(errorCode));
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_info)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;
				case 42002:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						errorMsg.setText(getErrorCodeDesc(errorCode));
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_info)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								backToLogin();
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;
				case 42003:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						String desc = getErrorCodeDesc(errorCode);
						// A name longer than 6 characters is masked as its first 3 and last 3
						// characters around "***", so "abcdefgh" shows "abc***fgh". The
						// description string serves as the format pattern with the name as its
						// argument. A missing "body" throws JSONException, which skips the dialog
						// entirely.
						if(!json.getJSONObject("body").isNull("bind_username")){
							String nick = (String)json.getJSONObject("body").get("bind_username");
							nick = Uri.decode(nick);
							String shownNick = nick.length()>6?nick.substring(0, 3)+"***"+nick.substring(nick.length()-3):nick;
							desc = String.format(desc, shownNick);
						}
						errorMsg.setText(desc);
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_info)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								backToLogin();
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;
				case 42004:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						errorMsg.setText(getErrorCodeDesc(errorCode));
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_warning)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;
				case 42005:
					errorMsg = (TextView)textEntryView.findViewById(R.id.text);
					if(errorMsg!=null){
						String desc = getErrorCodeDesc(errorCode);
						// Same name masking as in the 42003 case above.
						if(!json.getJSONObject("body").isNull("bind_username")){
							String nick = (String)json.getJSONObject("body").get("bind_username");
							nick = Uri.decode(nick);
							String shownNick = nick.length()>6?nick.substring(0, 3)+"***"+nick.substring(nick.length()-3):nick;
							desc = String.format(desc, shownNick);
						}
						errorMsg.setText(desc);
					}
					if(showingDialog!=null){
						showingDialog.dismiss();
						showingDialog = null;
					}
					showingDialog = new AlertDialog.Builder(this).setView(textEntryView)
							.setTitle(R.string.app_info)
					.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								backToLogin();
							}
						})
					.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();								
					break;		
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		/**
		 * Acts only when body.auth_flag is present and non-null, and error_code is parsed from its
		 * string form. The flag is stored as Gear_Auth_Flag, a non-zero flag shows the matching
		 * error dialog, and then doAuthFlagAction runs.
		 */
		public void process_authflag(JSONObject json) {
			try {
				if(!json.getJSONObject("body").isNull("auth_flag")){
					int auth_flag = (Integer)json.getJSONObject("body").get("auth_flag");
					int result = Integer.valueOf((String)json.get("error_code"));
					Log.w(TAG, "addUserInfo result : " + result);
					IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, 
											"Gear_Auth_Flag", 
											String.valueOf(auth_flag));
					if(auth_flag != 0) {
						process_errorcode(result, json);
					}
					doAuthFlagAction(auth_flag);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 2 asks the service to disconnect. 1 also disconnects and then ends the whole process
		 * with System.exit(0), so any dialog just shown closes too. 0 and any other value do
		 * nothing.
		 */
		protected void doAuthFlagAction(int auth_flag) {
			switch (auth_flag) {
			case 2:
				disconnect(true);
				break;
			case 1:
				disconnect(true);
				System.exit(0);
				break;
			case 0:
				break;
			default:
			}
		}
		
		/**
		 * Sends cmd "setpersonalinfo" with no other extras.
		 */
		protected void setPersonalInfo(){
			Intent startIntent = new Intent(this, BluetoothLeService.class);
			Bundle b = new Bundle(); 
			b.putString("cmd", "setpersonalinfo");
			startIntent.putExtras(b);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName name = startService(startIntent);
			Log.d(TAG, "writeBleCmd result=" + name.toString());
		}

		/**
		 * Sends cmd "readDeviceInfo" and, unlike the other senders, does not log the startService
		 * result.
		 */
		public void readDeviceInfo() {
			Intent startIntent = new Intent(this, BluetoothLeService.class);
			Bundle b = new Bundle(); 
			b.putString("cmd", "readDeviceInfo");
			startIntent.putExtras(b);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(startIntent);
		}

}
