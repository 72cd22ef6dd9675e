/*
 * Runs the firmware update screen for a connected band, from checking the version through flashing
 * it over Bluetooth DFU. Tapping the update button asks the device for its firmware version; the
 * reply is decoded and a project code is cut from it. A background thread then queries the server,
 * and the result is rebroadcast and compared with the device version. If the user confirms, the
 * firmware zip is downloaded, the BLE service is told to start the upgrade, and the screen scans
 * for a device named "DfuTarg". When it sees one, it starts the DFU service, whose progress
 * arrives as local broadcasts. The broadcast branches share the static progress dialog and the
 * fwVer, fwProjectCode, bOtaSuccess, otaTryTimes and bStartOtaScaning fields, so the
 * device-version broadcast must be handled before the server-version broadcast.
 */
package com.lanratra.ibraceletplus.ccband;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanratra.ibraceletplus.ccband.ota.DfuService;
import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.utils.DownloadFile;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The warning is suppressed because the Handler fields and anonymous receivers are inner instances
 * that hold a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class OtaActivity extends BleFragmentActivity implements View.OnClickListener {

	/**
	 * Public intent-extra keys; none of them is read or written in this class.
	 */
	public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
	public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
	public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
	public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";
	/**
	 * Preference keys that startOtaService writes into the "walknote" preferences just before
	 * starting DFU.
	 */
	private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
	private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
	private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
	private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";

	private SharedPreferences share = null;
	private LinearLayout re_return;
	private Button but_sle_firmware;
	/**
	 * Static, so every instance of this screen and any code that reads it shares the last helper
	 * that initDb created.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Static dialog shared by the download, upgrade and DFU progress paths; each branch that
	 * updates it checks for null first, and onDestroy dismisses it.
	 */
	private static ProgressDialog progressDialog;

	private TextView tv_fw, tv_hw, tv_usable_fw, tv_msg;
	private ProgressBar mProgressBar;

	private String filename;
	protected String firmwareFilename;
	protected String fwProjectCode;
	protected String fwVer;
	protected String hwVer;
	protected String newServerFwVer;
	/**
	 * Set to 1 by onActivityResult when the bundled asset firmware is newer than the stored one.
	 */
	private int otabut = 0;
	
	/**
	 * Computed once when the class loads, from the external storage root; copyFile writes the
	 * bundled image here.
	 */
	private static final String UPDATE_FILE_PATH =
			Environment.getExternalStorageDirectory()+"/updatehex.hex";
	private Handler mHandler = new Handler();
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Stays 0 until 500 ms after the first DFU disconnecting state, then becomes 1; DFU error
	 * messages are shown in the dialog only once it is 1.
	 */
	private int startcount;
	private String TAG = "OtaActivity";

    protected int deviceVerion = 0;
    /**
     * Stops the retry logic in both receivers once DFU has completed.
     */
    protected boolean bOtaSuccess = false;
    /**
     * Retry counter shared by the scan-timeout and DFU-error branches; both give up once it
     * reaches 10.
     */
    protected int otaTryTimes = 0;
    /**
     * One-shot gate: set after a version request from the button, and cleared by the first
     * firmware-version broadcast, so unrequested version reports are ignored.
     */
    private boolean bCheckFw = false;
    /**
     * While true, the next scan result named "DfuTarg" starts the DFU service; it is cleared as
     * soon as that happens.
     */
    protected boolean bStartOtaScaning = false;

    /**
     * Time of the last accepted click, in milliseconds, used by onClick to drop repeated taps.
     */
    private long lastClick = 0;
    /**
     * Address actually handed to the DFU initiator, recorded as "otaMac_1" beside the original
     * address.
     */
    private String EnterOtaMac = "";

    /**
     * Handles the global broadcasts registered in init, which cover scanning, device and server
     * firmware versions, download results and upgrade progress. It runs on the main thread, so it
     * can touch views and dialogs directly.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A scan hit matters only while an OTA scan is armed. The bootloader advertises as
			// "DfuTarg", so seeing that name stops scanning, disarms the flag and starts flashing.
			if (action.equals("PREMIER.SCANDEVICEDATA_BROADCAST")) {
				String name = intent.getStringExtra("device_name");
				if (name == null)
					return;
				Log.i("ota","name="+name);
				if(bStartOtaScaning) {
					if(name.equalsIgnoreCase("DfuTarg")) {
				    	scanDevices(false);
				    	bStartOtaScaning = false;
				    	// The preferences are fetched again here because startOtaService writes
				    	// its DFU keys through share.
				    	share = getSharedPreferences("walknote",Context.MODE_PRIVATE);
						startOtaService(newServerFwVer);
				    }
				}
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
				// Each scan timeout before success restarts the scan and keeps it armed, up to 10
				// attempts. After that, the flag is cleared so later scan results no longer
				// trigger DFU.
				if(!bOtaSuccess && otaTryTimes<10) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");
							otaTryTimes++;

							Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
							bStartOtaScaning = true;
							// The scan is stopped before it is started, so any scan still running
							// is reset rather than doubled.
							scanDevices(false);
					    	scanDevices(true);
						}
					});
				} else {
					bStartOtaScaning = false;
				}
			} else if (action.equals("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
				// Only the reply to a button-triggered request is processed; clearing the flag
				// makes each request count once.
				if(!bCheckFw) {
					return;
				}
				bCheckFw = false;
				fwVer = intent.getStringExtra("fwVer").trim();
				// Only a missing hardware version is left untrimmed and stored as null.
				if(intent.getStringExtra("hwVer") == null) {
					hwVer = intent.getStringExtra("hwVer");
				} else {
					hwVer = intent.getStringExtra("hwVer").trim();
				}
				fwVer = SysUtils.hexStr2Str(fwVer);
				
				tv_fw.setText(getResources().getString(R.string.firmware_version) + "\n" + fwVer);
				tv_hw.setText(getResources().getString(R.string.hardware_version) + "\n" + hwVer);
				
				// Takes characters 4 to 7 of the decoded version as the project code. For example,
				// a decoded "ABCD1234XYZ" gives "1234". The decoded version must be at least 8
				// characters long.
				fwProjectCode = fwVer.substring(4,8);
				startGetFirmwareUpgradeInfoThread(fwProjectCode);
			} else if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
				int state = intent.getIntExtra("state", 0);
				onNotifyBleState(state);
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
				// The server version is sent here by firmwareUpgradeHandler. Both versions turn
				// the characters from index 9 onward into their decimal char codes, joined as one
				// number. For example, a tail of "12" becomes 49 and 50, giving "4950" and then
				// 4950. A version of 9 characters or fewer yields an empty string, and a long tail
				// exceeds the int range; both make Integer.valueOf throw, and the value stays 0.
				int errorCode = intent.getIntExtra("errorCode", 0);
				newServerFwVer = intent.getStringExtra("firmwareVer");
				char[] newServerFwVerBuff = newServerFwVer.toCharArray();
				String newServerFwVerCode = "";
				for(int i=9;i<newServerFwVerBuff.length;i++) {
					newServerFwVerCode += String.valueOf((int)newServerFwVerBuff[i]);
				}
				final String url = intent.getStringExtra("url");
				char[] fwVerBuff = fwVer.toCharArray();
				String fwVerCode = "";
				for(int i=9;i<fwVerBuff.length;i++) {
					fwVerCode += String.valueOf((int)fwVerBuff[i]);
				}
				int newFwVerInt = 0;
				int fwVerInt = 0;
				try {
					newFwVerInt = Integer.valueOf(newServerFwVerCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				try {
					fwVerInt = Integer.valueOf(fwVerCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// An upgrade is offered only when the server reported no error and its code is
				// strictly greater. Equal codes, or codes that failed to parse to 0, show the
				// already-newest dialog instead.
				if(errorCode == 0
						&& newFwVerInt > fwVerInt ) {
					new AlertDialog.Builder(OtaActivity.this).setTitle(R.string.app_info)
					.setMessage(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), newServerFwVer))
					.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownloadFwFile(newServerFwVer,fwProjectCode,url);
						}
					})
					.setNegativeButton(R.string.action_cancel, null).show();
				} else {
					new AlertDialog.Builder(OtaActivity.this)
						.setTitle(R.string.app_info)
						.setMessage(String.format(getString(R.string.cur_firmware_version_is_newest), newServerFwVer))
						.setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				}
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// Five seconds after the download succeeds, the BLE service is told to start the
				// upgrade. The flag records that the upgrade was requested, and it is cleared
				// again on DFU completion.
				new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	Intent i = new Intent(OtaActivity.this, BluetoothLeService.class);
				    	Bundle bundle = new Bundle();
				    	bundle.putString("cmd", "startUpgradeFirmware");
				    	i.putExtras(bundle);
				    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	startService(i);
				    	
				    	if(progressDialog != null) {
				    		progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
				    	}
				    	
				    	startUpgradeFirmwareBool = true;
			    }}, 5000);
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
				progressDialog.hide();
				Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
				String msg = intent.getStringExtra("message");
				if(progressDialog != null) {
					progressDialog.setMessage(msg);
				}
				
				bOtaSuccess = false;
				otaTryTimes = 0;
                bStartOtaScaning = true;
				scanDevices(false);

				new Handler().postDelayed(new Runnable(){
					public void run() {
						scanDevices(true);
				    }}, 5000);
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				int percent = intent.getIntExtra("percent", 0);
				intent.getIntExtra("byteRate", 0);
				intent.getIntExtra("elapsedTime", 0);
				
				if(progressDialog != null) {
					progressDialog.setProgress(percent);
					progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
				}
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				// Clears the shared flag that records a pending firmware update.
				SysUtils.isNeedUpdateFw = false;
				int percent = intent.getIntExtra("percent", 0);
				intent.getIntExtra("byteRate", 0);
				intent.getIntExtra("elapsedTime", 0);

				if(progressDialog != null) {
					progressDialog.setProgress(percent);
					progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
					progressDialog.hide();
				}
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				// The error message, elapsed seconds and byte rate are combined by
				// generateDisplayMsg before the dialog is hidden.
				int percent = intent.getIntExtra("percent", 0);
				int byteRate = intent.getIntExtra("byteRate", 0);
				int elapsedTime = intent.getIntExtra("elapsedTime", 0);
				String errStr = intent.getStringExtra("errStr");
				
				if(progressDialog != null) {
					progressDialog.setProgress(percent);
					progressDialog.setMessage(generateDisplayMsg(errStr,
									elapsedTime, byteRate));
					progressDialog.hide();
				}
			}
		}
	};

	/**
	 * Set true once the upgrade command has been sent after a download, and set false again on DFU
	 * completion.
	 */
	private Boolean startUpgradeFirmwareBool = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.ota);
		// The database must exist before init and the button handler read device and running data
		// from it.
		initDb();
		init();
		
		bStopService = false;

    	// A caller can pass forceUpdate with a version, project code and URL, which skips the
    	// version check and downloads at once.
    	Bundle bundle = getIntent().getExtras();
    	if(bundle != null) {
    		boolean forceUpdate = bundle.getBoolean("forceUpdate");
    		if(forceUpdate) {
    			newServerFwVer = bundle.getString("newServerFwVer");
    			fwProjectCode = bundle.getString("fwProjectCode");
    			String url = bundle.getString("url");
    			startDownloadFwFile(newServerFwVer,fwProjectCode,url);
    		}
    	}
    }

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
	}
	
	/**
	 * Thin wrapper over the inherited scanLeDevice, which starts scanning when passed true and
	 * stops it when passed false.
	 */
	private void scanDevices(boolean bScan) {
		scanLeDevice(bScan);
    }
	
	@SuppressWarnings("resource")
    private void copyFile() {
		try {
			InputStream is = this.getAssets().open("fw/"+this.getAssets().list("fw")[0]);
			File heximage = new File(UPDATE_FILE_PATH);
			if(heximage.exists()) {
				heximage.delete();
			}
			heximage.createNewFile();
			inputstreamtofile(is, heximage) ;
			is.close();
			System.out.println("升级文件大小 ： " + heximage.length());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Streams in 8192-byte chunks until read returns -1, then closes both streams. The caller's
	 * later is.close is a second close.
	 */
	private void inputstreamtofile(InputStream ins,File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0;
		byte[] buffer = new byte[8192];
		while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.close();
		ins.close();
	}
	
	/**
	 * Registers the global receiver, reads the cached device version for display, wires the views
	 * and registers the DFU receiver. The hardware label stays blank until a device version
	 * broadcast arrives.
	 */
	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
		filter.addAction("PREMIER.SCANDEVICEDATA_BROADCAST");
		filter.addAction("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
		filter.addAction("walknote.service.ota.updateiii");
		filter.addAction("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
		filter.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
		registerReceiver(mUpdateReceiver, filter);
		
		String fw = SysUtils.hexStr2Str(PremierMainActivity.getdeviceVersion());
		share = super.getSharedPreferences("walknote", MODE_PRIVATE);
		re_return = (LinearLayout) findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		tv_fw = (TextView) findViewById(R.id.tv_fw);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_hw = (TextView) findViewById(R.id.tv_hw);
		but_sle_firmware = (Button) findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView) findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_file);

		share.getString("fw", "");
		
		tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n"+fw);
		tv_hw.setText(getResources().getString(R.string.hardware_version)+"\n");
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The DFU library posts through LocalBroadcastManager, so this receiver must be registered
		// there rather than with registerReceiver.
		broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
    }
	
	
	@Override
	protected void onDestroy() {
		// Each receiver is unregistered from the manager it was registered with, and scanning is
		// stopped so no scan results arrive after the screen is gone.
		broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
		unregisterReceiver(mUpdateReceiver);
		scanDevices(false);
		if(progressDialog != null) { /** dismiss the progressDialog **/
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks less than 1000 ms after the last accepted one are dropped. For example, taps at
		// 10000 ms and 10600 ms run only the first.
		if(System.currentTimeMillis() - lastClick < 1000) {
			return;
		}
		lastClick = System.currentTimeMillis();
		switch (v.getId()) {
			case R.id.return_back:
				finish();
				break;
				
			case R.id.but_sle_firmware:
				// A BLE state of 0 or 1, or no stored device address, means no usable connection,
				// so the user is told the device is unavailable.
				int bleState = Integer.valueOf(IBraceletplusSQLiteHelper
						.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
				if(bleDeviceItem.getBleDeviceAddress() == null 
						|| bleState == 0 
						|| bleState == 1) {
					new AlertDialog.Builder(this)
						.setTitle(R.string.app_info)
						.setMessage(getResources().getString(R.string.app_device_error_not_available))
						.setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					return;
				}
				// Setting the flag right after sending the request still catches the reply,
				// because broadcasts reach the receiver on the main thread only after onClick
				// returns.
				readDeviceInfo();
				bCheckFw = true;
				break;
		}
	}

	/**
	 * Starts DFU with the firmware zip that startDownloadFwFile saved. The path is built from the
	 * same folder, version and extension, so the two must stay in step. If the file is missing, it
	 * only shows a toast.
	 */
	public void startOtaService(String newServerFwVer) {
		getExternalFilesDir("").getAbsolutePath();

		String otaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ccband/firmware/"+newServerFwVer+getProjectCodeTypeOtaFileType(fwProjectCode);
		File otaFile = new File(otaFilePath);

		if(!otaFile.exists()) {
			Toast.makeText(getApplicationContext(),
					getResources().getText(R.string.otaFileError),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Writes the bootloader name, file name, type and size under the DFU preference keys;
		// commit writes them synchronously.
		SharedPreferences.Editor editor = share.edit();
		editor.putString(PREFS_DEVICE_NAME, "DfuTarg");
		editor.putString(PREFS_FILE_NAME, otaFile.getName());
		editor.putString(PREFS_FILE_TYPE, "4");
		editor.putString(PREFS_FILE_SIZE, ""+otaFile.length());
		editor.commit();

		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String otaMac = bleDeviceItem.getBleDeviceAddress();
		
		// With the default type of 2, DFU targets the address returned by
		// SysUtils.calcNewDeviceAddress(stored address, 1) rather than the stored address. Type 1
		// keeps the stored address.
		int otaMacType = getProjectCodeTypeOta(fwProjectCode);
		switch(otaMacType) {
			case 1:
				break;
			case 2:
				otaMac = SysUtils.calcNewDeviceAddress(bleDeviceItem.getBleDeviceAddress(), 1);
				break;
			default:
				break;
		}

		EnterOtaMac = otaMac;
		// The version and project code are saved so that IsShowOtaDetection can rebuild the file
		// path and restart DFU later.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "newServerFwVer", newServerFwVer);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "fwProjectCode", fwProjectCode);

		// The address is upper-cased because Android's Bluetooth address check accepts only
		// upper-case hex. The library's own notification is disabled, and the bond is not kept.
		DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(otaMac.toUpperCase())
				.setForeground(false)
				.setDisableNotification(true)
				.setKeepBond(false);
		int otaFileType = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);
		// Allows the library to use the experimental buttonless service without bonding, to move a
		// device running Secure DFU into its bootloader.
		dfuServiceInitiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		// file type 0 means a zip package, anything else is a bin/hex image
		if (otaFileType == 0) {
			dfuServiceInitiator.setZip(null, otaFilePath);
		}
		else {
			// Non-zero types go to setBinOrHex with no init packet.
			dfuServiceInitiator.setBinOrHex(otaFileType, null, otaFilePath).setInitFile(null, null);
		}
		dfuServiceInitiator.start(OtaActivity.this, DfuService.class);

		// With a target address recorded, otaState 1 marks an OTA in progress, and the original
		// and DFU addresses are stored as running data.
		if(EnterOtaMac.length() == 0)
			return;
		BleDeviceItem ble = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(1));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaDeviceName", String.valueOf(ble.getBleDeviceName()));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac", String.valueOf(ble.getBleDeviceAddress()));
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac_1", EnterOtaMac);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaName", "DfuTarg");
	}
	
	/**
	 * Downloads the firmware for the given version into the ccband/firmware folder on external
	 * storage and opens the progress dialog. createSDCardDir returns an empty string when there is
	 * no usable folder; in that case the method returns silently, with no dialog.
	 */
	protected void startDownloadFwFile(String newServerFwVer, String fwProjectCode, String url) {
		//upgrate file use only outer sdcard
		String sdDir = SysUtils.createSDCardDir("/ccband/firmware");
		
		if(sdDir.length() == 0) {
			return;
		}

		// This local name shadows the field of the same name, which is left unchanged.
		String firmwareFilename = sdDir+ "/" + newServerFwVer + getProjectCodeTypeOtaFileType(fwProjectCode);

		Log.i("startDownloadFwFile", "newServerFwVer="+newServerFwVer+", fwProjectCode="+fwProjectCode+", url="+url);
		Log.i("startDownloadFwFile", "firmwareFilename="+firmwareFilename);
		new DownloadFile(OtaActivity.this, url, firmwareFilename).execute();
		
		// The dialog is created after the download starts and is kept in the static field, so the
		// receiver's download and upgrade branches can update it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_proceeding));
		progressDialog.setTitle(R.string.upgrade_new_firmware_version);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Result code 11 compares the first bundled asset firmware with the version stored under
    	// "fw". The button changes to an update prompt when the asset is newer. Otherwise the
    	// button is disabled and a disconnection broadcast is sent.
    	switch (resultCode) {   
			case 11:
				String rfw = share.getString("fw", "");
				tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n"+rfw);

				String[] fwlist = null;

				try {
					fwlist = getResources().getAssets().list("fw");
				} catch (IOException e) {
	    			return;
				}

				if(fwlist != null && fwlist.length > 0) {
					filename = fwlist[0];
					// The name up to the last dot is compared as a string, while the label shows
					// the name up to the first dot. For example, "fw_1.05.hex" compares as
					// "fw_1.05" and displays as "fw_1". A name with no dot makes substring throw.
					String newfw = filename.substring(0,filename.lastIndexOf("."));
					// compareTo compares text, not numbers, so "9" ranks above "10".
					if(newfw.compareTo(rfw) > 0) {
						otabut = 1;
						but_sle_firmware.setText(getResources().getString(R.string.butt_update));
					} else {
						but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
						but_sle_firmware.setEnabled(false);
						sendBroadcast(new Intent("walknot.disconnection"));
					}
					tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version)+"\n"+fwlist[0].substring(0,fwlist[0].indexOf(".")));
				} else {
					tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
				}
			break;
    	}
    }    
    
    /** Dfu Update **/
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }
    
    /**
     * Receives the DFU library's local broadcasts. Progress goes to updateProgressBar, errors are
     * reported and then retried, and log lines are written to logcat.
     */
    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                final int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                final int totalParts = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);
                updateProgressBar(progress, currentPart, totalParts, false);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                // The error code takes the progress slot with error set to true, so
                // updateProgressBar handles it in its default branch unless it equals a state
                // constant.
                updateProgressBar(error, 0, 0, true);
                // Same retry rule as a scan timeout: the DfuTarg scan is rearmed until success or
                // 10 attempts, so the next bootloader sighting calls startOtaService again.
                if(!bOtaSuccess && otaTryTimes<10) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e(TAG, "start ota service");
							otaTryTimes++;

							Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
							bStartOtaScaning = true;
							scanDevices(false);
					    	scanDevices(true);
						}
					});
				} else {
					bStartOtaScaning = false;
				}
                // Clears any notification posted under DfuService.NOTIFICATION_ID, 200 ms after
                // the error.
                new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager)OtaActivity.this.getSystemService(OtaActivity.this.NOTIFICATION_SERVICE);
						notificationManager.cancel(DfuService.NOTIFICATION_ID);
					}
				}, 200);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
            	String log = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
            	Log.i(TAG, "log log :\n"+log);
            }
        }
    };
    
    /** Dfu Handler **/
    private void updateProgressBar(final int progress, int part, int totalParts, boolean error) {
    	// negative values are DFU state codes, non-negative values are percentages
    	switch (progress) {
    		// Connecting only changes the dialog message; starting and validating leave the dialog
    		// unchanged.
    		case DfuService.PROGRESS_CONNECTING:
    			if(progressDialog != null) {
    				progressDialog.setMessage(getResources().getString(R.string.connecting_device));
    			}
                break;
    		case DfuService.PROGRESS_STARTING:
    		case DfuService.PROGRESS_VALIDATING:
    			break;
    		case DfuService.PROGRESS_DISCONNECTING:
    			Log.i(TAG, "startcount------"+startcount);
    			// The first disconnect arms error reporting 500 ms later. Errors before that are
    			// logged but leave the dialog message unchanged.
    			if(startcount == 0) {
    				mHandler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						startcount = 1;
    					}
    				}, 500);
    			}
                break;
    		// On completion, the original stored address is reconnected rather than the DFU
    		// address. otaState is reset to 0 so no resume is offered. finish is called before the
    		// remaining steps, which still run because finish only schedules the close.
    		case DfuService.PROGRESS_COMPLETED:
    			if(progressDialog != null) {
    				progressDialog.setProgress(100);
    				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
    				bOtaSuccess = true;
    			}

    			BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
    			reconnectBleDevice(bleDeviceItem.getBleDeviceAddress());
    			
    			startUpgradeFirmwareBool = false;
    			
    			this.finish();

                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
    			new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager)OtaActivity.this.getSystemService(OtaActivity.this.NOTIFICATION_SERVICE);
						notificationManager.cancel(DfuService.NOTIFICATION_ID);
					}
				}, 200);
                break;
    		// An aborted DFU only clears the notification; the dialog and retry state stay as they
    		// are.
    		case DfuService.PROGRESS_ABORTED:
    			new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationManager notificationManager = (NotificationManager)OtaActivity.this.getSystemService(OtaActivity.this.NOTIFICATION_SERVICE);
						notificationManager.cancel(DfuService.NOTIFICATION_ID);
					}
				}, 200);
    			break;
    		default:
    			// Once startcount is 1, an error switches the dialog to determinate mode with a
    			// failure message. Non-error values are percentages from 0 to 100 and are shown as
    			// progress.
    			if(error) {
    				Log.i(TAG, "error:"+startcount+"--"+progress);
    				if(startcount == 1) {
    					if(progressDialog != null) {
    						progressDialog.setIndeterminate(false);
    						progressDialog.setMessage(getResources().getString(R.string.ota_faile));
    	    			}
    				}
    			} else {
    				if(progressDialog != null) {
        				progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
    	    			progressDialog.setProgress(progress);
    	    		}
    			}
    			break;
    	}
    }
    
    /**
     * Created while the activity is built on the main thread, so handleMessage runs on the UI
     * thread and can show dialogs. It expects an "updateInfo" object with string fields
     * "versionCode" and "fwUrl". It rebroadcasts them with errorCode 0, and mUpdateReceiver then
     * compares the versions.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "upgrade result:"+result);
			try {
				JSONObject rs = new JSONObject(result).getJSONObject("updateInfo");
				String newFwVer = (String) rs.get("versionCode");
				String url = (String) rs.get("fwUrl");

				int errorCode = 0;
				Log.w(TAG, "ble auth result : "+errorCode);
				Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				intent.putExtra("errorCode", errorCode);
				intent.putExtra("firmwareVer", newFwVer);
				intent.putExtra("url", url);
				sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
				new AlertDialog.Builder(OtaActivity.this)
				.setMessage(R.string.no_update_firmware)
				.setPositiveButton(R.string.action_ok, null).show();
			}
			
			return true;
		}
	});
    
    /**
     * When running data shows otaState 1, it offers to resume the interrupted upgrade. OK rebuilds
     * the dialog and restarts DFU from the saved version and project code, or does nothing if no
     * version was saved. Cancel offers to leave the screen, or to give up, which resets otaState
     * to 0.
     */
    private void IsShowOtaDetection() {
    	int otaState = Integer.parseInt(IBraceletplusSQLiteHelper.
				getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0)));
		if(otaState == 1) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_info)
			.setMessage(getResources().getString(R.string.otaError))
			.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AlertDialog.Builder(OtaActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.otaGiveUP))
					.setNeutralButton(R.string.action_next, new 
							DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									OtaActivity.this.finish();
					}}).setPositiveButton(R.string.action_giveup, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
					}}).show();
				}})
			.setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newServerFwVer = IBraceletplusSQLiteHelper.
							getRunningData(iBraceletplusHelper, "newServerFwVer", "");
					if(newServerFwVer.length() == 0)
						return;
					fwProjectCode = IBraceletplusSQLiteHelper.
							getRunningData(iBraceletplusHelper, "fwProjectCode", "");
					
					progressDialog = new ProgressDialog(OtaActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
					progressDialog.setTitle(R.string.upgrade_new_firmware_version);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgress(0);
					progressDialog.setMax(100);
					progressDialog.show();

					startOtaService(newServerFwVer);
				}}).show();
		}
    }

    /**
     * Joins the message, elapsed time and rate on three lines. For example, ("err", 12, 300) gives
     * "err\n12 s\n300 Bps".
     */
    private static String generateDisplayMsg(String msg, int elapsedTime, int byteRate) {
    	return msg + "\n" + elapsedTime + " s\n" + byteRate + " Bps";
    }
    
    /** firmware upgrade **/
    private String firmwareUpgrade(String fwProjectCode) {
    	try {
    		String urlString = String.format(getString(R.string.fw_upgrade_xml), fwProjectCode);
        	HttpPost post = new HttpPost(urlString);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("method","bracelet.firmwareupgrade"));
			post.setEntity(new UrlEncodedFormEntity(params));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(post); 
			HttpEntity entity = httpResponse.getEntity();
			String result = EntityUtils.toString(entity);
			return result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
    }
    
    /**
     * Runs the blocking server query on a worker thread and hands the body to
     * firmwareUpgradeHandler. The handler then parses it on the thread it was created on.
     */
    class firmwareUpgradeRunnable implements Runnable {
    	String fw;
    	
    	firmwareUpgradeRunnable(String fw) {
    		this.fw = fw;
    	}
		@Override
		public void run() {
			String result = firmwareUpgrade(fw);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}
    }
    
    /**
     * Called from the firmware-version branch with the project code; each call starts a new
     * thread.
     */
    public void startGetFirmwareUpgradeInfoThread(String fw) {
    	new Thread(new firmwareUpgradeRunnable(fw)).start();
    }
    
    /**
     * Formats the current time for the GMT+8 zone. "hh" is the 12-hour clock with no AM/PM marker,
     * so 14:05 appears as "02:05".
     */
    public String createTimeStamp() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    	return sdf.format(new Date());
    }
    
    /**
     * Protected defaults that ignore the project code and can be overridden. Type 2 makes
     * startOtaService derive the DFU address, ".zip" is the firmware file extension, and value 0
     * selects the zip path in the DFU initiator.
     */
    protected int getProjectCodeTypeOta(String projectCode) {
    	return 2;
	}

    protected String getProjectCodeTypeOtaFileType(String projectCode) {
    	return ".zip";
	}

    protected int getProjectCodeTypeOtaFileTypeValue(String projectCode) {
    	return 0;
	}

    /**
     * Hook called with every BLE state broadcast; it does nothing here.
     */
    public void onNotifyBleState(int state) {

	}
}
