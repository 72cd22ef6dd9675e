/*
 * Checks a paired band's firmware against a server and runs a Bluetooth DFU update, including
 * resuming an update that was cut off. The start button takes one of two paths. If the band is
 * connected, it asks the band for its version (readDeviceInfo, then the
 * PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION broadcast), which starts a background HTTP query
 * whose JSON reply is rebroadcast and compared in mUpdateReceiver. If the band is disconnected and
 * the database's running data marks an update as in progress, it reopens a progress dialog and
 * calls startOtaService directly. startOtaService finds the firmware file on external storage,
 * records the update state and launches DfuService; its progress and errors return as local
 * broadcasts to mDfuUpdateReceiver. Scan timeouts and DFU errors restart a scan for a device named
 * DfuTarg up to ten times, sharing the flags bCheckFw, bStartOtaScaning, bOtaSuccess and
 * otaTryTimes.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可以升级固件的顶层类
 */
public class OtaFirstAidActivity extends BleFragmentActivity implements View.OnClickListener{
    /**
     * Preferences file "walknote", read for the stored "fw" version and written by startOtaService
     * with the DFU file details; mUpdateReceiver reloads it just before startOtaService so the
     * editor there always has an instance.
     */
    private SharedPreferences share = null;
    private LinearLayout re_return;
    private TextView tv_fw;
    private TextView tv_msg;
    private TextView tv_hw;
    private TextView tv_usable_fw;
    private String filename;
    private Button but_sle_firmware;
    private Button start_device_first_aid;
    private ProgressBar mProgressBar;
    /**
     * Set to 1 by onActivityResult when the bundled asset firmware sorts after the stored version.
     */
    private int otabut=0;
    private String TAG = "OtaActivity";
    private Handler mHandler = new Handler();
    protected int deviceVerion=0;
    /**
     * Set only when DFU reports PROGRESS_COMPLETED; while false, scan timeouts and DFU errors keep
     * retrying.
     */
    protected boolean bOtaSuccess = false;
    /**
     * Retry counter checked against 10 before each rescan; reset to 0 when an upgrade-start
     * broadcast arrives, so each new upgrade gets a fresh ten retries.
     */
    protected int otaTryTimes = 0;
    /**
     * Stays 0 until 500 ms after the first PROGRESS_DISCONNECTING; updateProgressBar shows the
     * failure text only once it is 1, so errors before then leave the dialog message unchanged.
     */
    private int startcount;
    /**
     * Gate for the device-version broadcast: clickGetFw sets it and the receiver clears it, so
     * each button press leads to at most one server lookup.
     */
    private boolean bCheckFw = false;
    /**
     * While true, a scanned device named DfuTarg starts the DFU; it is cleared on that match or
     * when retries are exhausted.
     */
    protected boolean bStartOtaScaning = false;
    /**
     * DFU target address chosen in startOtaService; it is stored as "otaMac_1" in running data.
     */
    private String EnterOtaMac = "";
    private final static String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory()+"/updatehex.hex";
    /**
     * Static database helper opened in onCreate and used by every running-data read and write
     * here, so it must exist before the receivers or startOtaService run.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
    private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";
    private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
    private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
    private LocalBroadcastManager broadcastManager;
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";
    public static final String EXTRA_DATA = "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
    private ProgressDialog progressDialog;
    protected String newServerFwVer;

    protected String fwVer;
    protected String hwVer;
    protected String fwProjectCode;
    protected String firmwareFilename;

    /**
     * Hook read by startOtaService to choose the DFU target address: 1 keeps the stored address, 2
     * (the value returned here) derives one with SysUtils.calcNewDeviceAddress; any other value
     * also keeps the stored address.
     */
    protected int getProjectCodeTypeOta(String projectCode) {
        return 2;
    }

    /**
     * Extension appended to the server version to build the firmware file name, e.g. version "X"
     * becomes ".../ccband/firmware/X.zip".
     */
    protected String getProjectCodeTypeOtaFileType(String projectCode) {
        return ".zip";
    }

    /**
     * File type handed to the DFU starter: 0 (returned here) selects setZip, any other value is
     * passed to setBinOrHex.
     */
    protected int getProjectCodeTypeOtaFileTypeValue(String projectCode) {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ota_first_aid);
        // The database must be open before init, because later button handling and receivers read
        // running data through iBraceletplusHelper.
        initDb();
        init();
        bStopService = false;
    }

    private void initDb(){
        // Replaces the shared static helper on every creation of this activity.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
    }

    private void scanDevices(boolean enable) {
        scanLeDevice(enable);
    }

    /**
     * Copies the first entry listed in the "fw" asset folder to UPDATE_FILE_PATH, deleting any
     * previous copy first; IOExceptions are swallowed and leave whatever was written so far.
     */
    private void copyFile(){
        InputStream in;
        try {
            in = getAssets().open("fw/" + getAssets().list("fw")[0]);
            File file = new File(UPDATE_FILE_PATH) ;
            if(file.exists()){
                file.delete();
            }
            file.createNewFile();
            inputstreamtofile(in, file) ;
            in.close() ;
            System.out.println("升级文件大小 ： "+file.length());
        } catch (IOException e) {
        }
    }

    /**
     * Streams the input to the file in 8192-byte chunks until read returns -1, then closes both
     * streams, so the caller's stream is already closed on return.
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
     * Registers two receivers: mUpdateReceiver for app-wide scan, version and upgrade broadcasts,
     * and mDfuUpdateReceiver on LocalBroadcastManager for DfuService events; onDestroy must
     * unregister both.
     */
    private void init(){
        IntentFilter bleStateIntent = new IntentFilter();
        bleStateIntent.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
        bleStateIntent.addAction("PREMIER.SCANDEVICEDATA_BROADCAST");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
        bleStateIntent.addAction("walknote.service.ota.updateiii");
        bleStateIntent.addAction("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
        bleStateIntent.addAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
        // From Android 13 (TIRAMISU), a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUpdateReceiver, bleStateIntent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUpdateReceiver, bleStateIntent);
        }
        share=super.getSharedPreferences("walknote", Context.MODE_PRIVATE);
        re_return=(LinearLayout)findViewById(R.id.return_back);
        re_return.setOnClickListener(this);
        tv_fw=(TextView)findViewById(R.id.tv_fw);
        tv_msg =(TextView)findViewById(R.id.tv_msg);
        tv_hw=(TextView)findViewById(R.id.tv_hw);
        but_sle_firmware=(Button)findViewById(R.id.but_sle_firmware);
        start_device_first_aid =(Button)findViewById(R.id.start_device_first_aid);
        but_sle_firmware.setOnClickListener(this);
        start_device_first_aid.setOnClickListener(this);
        tv_usable_fw=(TextView)findViewById(R.id.tv_usable_fw);
        mProgressBar=(ProgressBar)findViewById(R.id.progressbar_file);
        String msg = share.getString("fw", "");
        // Labels start with an empty value; the device-version broadcast fills in the real
        // versions later.
        tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n");
        tv_hw.setText(getResources().getString(R.string.hardware_version)+"\n");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(mDfuUpdateReceiver,makeDfuUpdateIntentFilter());
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed and scanning stopped before super.onDestroy so no callback touches
        // views or the dialog of a finished activity.
        broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
        unregisterReceiver(mUpdateReceiver);
        scanDevices(false);
        // Dismissing avoids leaking a dialog window that is still showing after the activity is
        // gone.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_sle_firmware:
                clickGetFw();
                break;
            case R.id.return_back:
                finish();
                break;
            case R.id.start_device_first_aid:
                IsShowOtaDetection();
                break;
            default:
                break;
        }
    }

    private void clickGetFw() {
        // The version request goes out first; the broadcast it leads to is processed only because
        // bCheckFw is set here.
        readDeviceInfo();
        bCheckFw = true;//重新点击更新按钮的时候，将此项置为true

    }
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Scan results matter only during an OTA scan; a nameless device is dropped and any
            // other name is ignored.
            if(action.equals("PREMIER.SCANDEVICEDATA_BROADCAST")){
                String deviceName = intent.getStringExtra("device_name");
                if(deviceName == null)return;//过滤掉无名设备
                Log.i("ota", "name="+deviceName);
                if (bStartOtaScaning) {
                    if (deviceName.equalsIgnoreCase("DfuTarg")) { //has found OTA mac
                        scanDevices(false);
                        // The flag is cleared before startOtaService so further scan results for
                        // the same DfuTarg device cannot start a second DFU.
                        bStartOtaScaning = false;//标记找到ota地址了
                        share = getSharedPreferences("walknote", Context.MODE_PRIVATE);
                        startOtaService(newServerFwVer);//真正开始OTA升级
                    }
                    return;
                }
            }
            else if(action.equals("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")){
                // Retry path shared with DFU errors: while not successful and fewer than 10
                // retries have run, the scan restarts with bStartOtaScaning set; the counter is
                // incremented inside the UI-thread runnable, after this check.
                if (!bOtaSuccess && otaTryTimes < 10) {//最多重试10次
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;

                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
                            bStartOtaScaning = true;
                            scanDevices(false);//先停止搜索
                            scanDevices(true);//再开启搜索
                        }
                    });
                } else {
                    bStartOtaScaning = false;
                }
            }else if(action.equals("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")){
                if (!bCheckFw) {
                    return;
                }
                bCheckFw = false;
                // Assumes the "fwVer" extra is present; the trimmed value goes through
                // SysUtils.hexStr2Str before it is displayed and used.
                fwVer = intent.getStringExtra("fwVer").trim();
                if (intent.getStringExtra("hwVer") == null) {
                    hwVer = intent.getStringExtra("hwVer");
                } else {
                    hwVer = intent.getStringExtra("hwVer").trim();
                }
                fwVer = SysUtils.hexStr2Str(fwVer);
                tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n"+fwVer);
                tv_hw.setText(getResources().getString(R.string.hardware_version)+"\n"+hwVer);
                // Takes the characters at indexes 4 to 7, so the converted version must be at
                // least 8 characters long; this code is sent to the server lookup and reused by
                // startOtaService.
                fwProjectCode = fwVer.substring(4,8);//截取4位项目代号
                startGetFirmwareUpgradeInfoThread(fwProjectCode);
            }else if(action.equals("PREMIER.BLESTATECHANGED_BROADCAST")){
                int state = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                onNotifyBleState(state);
            }
            else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
                int errorCode = intent.getIntExtra("errorCode", 0);
                String firmwareVer, deviceFirmwareVer, url;
                // Both versions are turned into numbers by joining the decimal char codes of every
                // character from index 9 on; for example, if the tail is "12", the codes 49 and 50
                // give "4950", which is 4950.
                newServerFwVer = intent.getStringExtra("firmwareVer");
                char[] c = newServerFwVer.toCharArray();
                firmwareVer = "";
                //把第9位之后各字符的编码拼接成一个数字串，用于比较版本大小
                for (int i = 9; i< c.length; ++i)
                    firmwareVer += String.valueOf((int)c[i]);
                url = intent.getStringExtra("url");
                c = fwVer.toCharArray();
                deviceFirmwareVer = "";
                for (int i = 9; i < c.length; ++i)
                    deviceFirmwareVer += String.valueOf((int) c[i]);
                //可能的情况就是version号不正确,或者当前版本号已经是最大值，只要更大的给用户提示
                int newValue, oldValue;
                // An empty tail (a string of 9 or fewer characters) or a code string beyond the
                // int range, such as six characters giving 12 digits, throws NumberFormatException
                // and counts as 0.
                try{
                    newValue = Integer.valueOf(firmwareVer);
                }
                catch (NumberFormatException e){
                    e.printStackTrace();
                    newValue = 0;
                }
                try{
                    oldValue = Integer.valueOf(deviceFirmwareVer);
                }
                catch (NumberFormatException e){
                    e.printStackTrace();
                    oldValue = 0;
                }

                // The new-firmware dialog appears only when the server reply carried errorCode 0
                // and its number is strictly greater; equal values, or a server value of 0, fall
                // through to the up-to-date message.
                if(errorCode == 0 && newValue > oldValue){
                    new AlertDialog.Builder(OtaFirstAidActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(String.format(getResources().getString(R.string.ota_first_aid_action_new_firmware_message_fmt),newServerFwVer))
                            .show();
                } else {
                    new AlertDialog.Builder(OtaFirstAidActivity.this)
                            .setTitle(R.string.app_info)
                            .setMessage(String.format(getResources().getString(R.string.cur_firmware_version_is_newest),fwVer))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")){
                // A finished download hands the upgrade to BluetoothLeService through its "cmd"
                // extra; the progress dialog only updates its text.
                final Intent in = new Intent(OtaFirstAidActivity.this, BluetoothLeService.class);
                Bundle b = new Bundle();
                b.putString("cmd", "startUpgradeFirmware");
                in.putExtras(b);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(in);
                if (progressDialog != null) {
                    progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
                }
                startUpgradeFirmwareBool = true;
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")){
                if(progressDialog != null)
                    progressDialog.hide();
                Toast.makeText(getApplicationContext(), R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")){
                String message = intent.getStringExtra("message");
                if(progressDialog != null)
                    progressDialog.setMessage(message);
                // A new upgrade clears the success flag and the retry count, then restarts
                // scanning so the DfuTarg match in the scan branch can launch startOtaService.
                bOtaSuccess = false;
                otaTryTimes = 0;
                bStartOtaScaning = true;
                scanDevices(false);//先停止搜索
                scanDevices(true);//再开启搜索
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")){
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                if(progressDialog != null) {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                }
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")){
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                if(progressDialog != null) {
                    progressDialog.setProgress(percent);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                    progressDialog.hide();
                }
            }else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")){
                int percent = intent.getIntExtra("percent", 0);
                int byteRate = intent.getIntExtra("byteRate", 0);
                int elapsedTime = intent.getIntExtra("elapsedTime", 0);
                String errStr = intent.getStringExtra("errStr");
                if(progressDialog != null) {
                    progressDialog.setProgress(percent);
                    // Example: errStr "timeout", 12 s and 3400 Bps display as "timeout", "12 s"
                    // and "3400 Bps" on three lines.
                    progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
                    progressDialog.hide();
                }
            }
        }
    };
    /**
     * Set true once the firmware download succeeds and reset when DFU completes.
     */
    private Boolean startUpgradeFirmwareBool = false;
    /**
     * Called with each BLE state broadcast; the state defaults to STATE_DISCONNECTED when the
     * extra is missing, and this default does nothing.
     */
    public void onNotifyBleState(int state){}
    /**
     * Builds the firmware path from external storage, "ccband/firmware/", the version and the
     * hook's extension, then saves the DFU details and starts DfuService; it returns with a toast
     * if the file is missing or resolves outside that folder.
     */
    public void startOtaService(String firmwareVer) {
        getExternalFilesDir("").getAbsolutePath();
        //拼接固件名称
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        //升级的固件路径
        File firmwareDir = new File(sdCardPath + "/ccband/firmware/");
        String fwBlZipFileName = sdCardPath + "/ccband/firmware/" + firmwareVer + getProjectCodeTypeOtaFileType(fwProjectCode);
        File otaFile = new File(fwBlZipFileName);
        // isInsideFolder compares canonical paths, so a version string containing ".." that leads
        // out of the firmware folder is refused before the existence check.
        if (!isInsideFolder(firmwareDir, otaFile) || !otaFile.exists()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.otaFileError), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences.Editor editor = share.edit();
        editor.putString(PREFS_DEVICE_NAME, "DfuTarg");
        editor.putString(PREFS_FILE_NAME, otaFile.getName());
        editor.putString(PREFS_FILE_TYPE, "4");
        editor.putString(PREFS_FILE_SIZE, otaFile.length()+"");
        // commit writes the preferences synchronously, so the DFU details are saved before the
        // service starts.
        editor.commit();
        // Reads the stored band record; its address is the base for the DFU target unless the
        // project-code hook says otherwise.
        BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);//获取数据库中的数据
        String otaMac = device.getBleDeviceAddress();
        int projectCodeTypeOta = getProjectCodeTypeOta(fwProjectCode);
        if (projectCodeTypeOta == 1) {
            //类型1使用原地址
        } else if (projectCodeTypeOta == 2) {
            otaMac = SysUtils.calcNewDeviceAddress(device.getBleDeviceAddress(), 1);
        }
        EnterOtaMac = otaMac;
        //添加下次启动程序需要查询的内容
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "newServerFwVer", firmwareVer);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "fwProjectCode", fwProjectCode);

        // The target address is uppercased; the service runs in the background without a
        // notification and does not keep the bond.
        DfuServiceInitiator starter = new DfuServiceInitiator(otaMac.toUpperCase())
                .setForeground(false)
                .setDisableNotification(true)
                .setKeepBond(false);

        // BIN or ZIP?
        int fileType = getProjectCodeTypeOtaFileTypeValue(fwProjectCode);
        // Enables the library's buttonless service inside Secure DFU, letting it switch a running
        // device into bootloader mode.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        if (fileType == 0) {
            starter.setZip(null, fwBlZipFileName);
        }
        else {
            starter.setBinOrHex(fileType, null, fwBlZipFileName).setInitFile(null, null);
        }
        // DfuService reports back through the local broadcasts caught by mDfuUpdateReceiver.
        starter.start(this, DfuService.class);

        // The in-progress record is written only when a target address was set; IsShowOtaDetection
        // later reads "otaState" 1 and the saved address to resume.
        if("".equals(EnterOtaMac)){
            return;
        }
        BleDeviceItem otaDevice = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);//获取数据库中的数据
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(1));//写入ota的状态
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac", String.valueOf(otaDevice.getBleDeviceAddress()));//写入ota的mac地址
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaMac_1", EnterOtaMac);//写入ota的mac地址
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaName", "DfuTarg");//写入ota的名字,写入到数据库
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 11 refreshes the version display. The bundled asset name, cut at its
        // last dot, is compared as a string with the stored "fw" value; for example, "V2.0"
        // against "V1.9" is greater, so the update button is enabled.
        if (resultCode == 11) {
            String msg = share.getString("fw", "");
            tv_fw.setText(getResources().getString(R.string.firmware_version)+"\n"+msg);
            String[] filePath;
            try {
                filePath = getResources().getAssets().list("fw");
                if (filePath != null && filePath.length > 0) {
                    filename = filePath[0];
                    String name = filename.substring(0, filename.lastIndexOf("."));
                    if (name.compareTo(msg) > 0) {
                        otabut = 1;
                        but_sle_firmware.setText(getResources().getString(R.string.butt_update));
                    } else {
                        but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
                        but_sle_firmware.setEnabled(false);
                        // When no newer bundled firmware exists, the button is disabled and a
                        // "walknot.disconnection" broadcast is sent.
                        Intent  intent = new Intent("walknot.disconnection");
                        sendBroadcast(intent);
                    }
                    // The displayed name is cut at the first dot, while the comparison above cuts
                    // at the last one.
                    tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version)+"\n" + filePath[0].substring(0, filePath[0].indexOf(".")));
                }else{
                    tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
                }
            } catch (IOException e) {
            }
        }


    }

    private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles DfuService events from LocalBroadcastManager: progress and errors go to
            // updateProgressBar, and log lines go to logcat.
            final String action = intent.getAction();
            if (DfuService.BROADCAST_PROGRESS.equals(action)) {
                final int progress = intent.getIntExtra(DfuService.EXTRA_DATA, 0);
                // The part extras default to 1 of 1 when the service does not send them.
                final int currentPart = intent.getIntExtra(DfuService.EXTRA_PART_CURRENT, 1);
                final int totalParts = intent.getIntExtra(DfuService.EXTRA_PARTS_TOTAL, 1);

                updateProgressBar(progress, currentPart, totalParts, false);
            } else if (DfuService.BROADCAST_ERROR.equals(action)) {
                final int error = intent.getIntExtra(DfuService.EXTRA_DATA, 0);

                // The error code is passed in the progress slot with error set to true, so
                // updateProgressBar treats it as a failure, not a percentage.
                updateProgressBar(error, 0, 0, true);
                // Same ten-retry rule as the scan-timeout branch: the DfuTarg scan is restarted
                // while the update has not completed.
                if (!bOtaSuccess && otaTryTimes < 10) {//最多重试10次
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "start ota service");
                            otaTryTimes++;

                            Log.i(TAG, String.format("retry [%1$d] startOtaService", otaTryTimes));
                            bStartOtaScaning = true;
                            scanDevices(false);//先停止搜索
                            scanDevices(true);//再开启搜索
                        }
                    });
                } else {
                    bStartOtaScaning = false;
                }
                // The DFU notification is cancelled after a 200 ms delay, giving the service time
                // to post it first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
            } else if (DfuService.BROADCAST_LOG.equals(action)) {
                final String message = intent.getStringExtra(DfuService.EXTRA_LOG_MESSAGE);
                Log.i(TAG, "log log :\n" + message);
            }
        }

    };

    /**
     * Actions the DfuService sends and mDfuUpdateReceiver handles; the filter is registered with
     * LocalBroadcastManager in init.
     */
    private static IntentFilter makeDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DfuService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuService.BROADCAST_ERROR);
        intentFilter.addAction(DfuService.BROADCAST_LOG);
        return intentFilter;
    }

    /**
     * Maps the DFU library's PROGRESS_* state constants to dialog text; any value not matched is
     * either an error code (error true) or a percentage shown on the bar.
     */
    private void updateProgressBar(int progress, int currentPart, int totalParts, boolean error) {
        switch (progress) {
            case DfuService.PROGRESS_CONNECTING:
                if(progressDialog != null)
                    progressDialog.setMessage(getResources().getString(R.string.connecting_device));
                break;
            case DfuService.PROGRESS_STARTING:
                break;
            case DfuService.PROGRESS_VALIDATING:
                break;
            case DfuService.PROGRESS_DISCONNECTING:
                Log.i(TAG, "startcount------"+startcount);
                // The first disconnect schedules startcount = 1 after 500 ms; later errors use it
                // to decide whether to show the failure message.
                if(startcount == 0){
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            startcount = 1;
                        }
                    }, 500);
                }
                break;
            case DfuService.PROGRESS_COMPLETED:
                if(progressDialog != null) {
                    progressDialog.setProgress(100);
                    progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
                }
                // Success stops the retry paths, reconnects to the band's stored address, closes
                // the screen and sets "otaState" to 0 so the next start does not resume.
                bOtaSuccess = true;
                BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                reconnectBleDevice(device.getBleDeviceAddress());
                startUpgradeFirmwareBool = false;
                // finish() only queues the activity's end, so the database write and the
                // notification cleanup below still run.
                finish();
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "otaState", String.valueOf(0));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
                break;
            case DfuService.PROGRESS_ABORTED:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);
                break;
            default:
                if (error) {
                    Log.i(TAG, "error:"+startcount+"--"+progress);

                    // Errors before the first disconnect has settled leave the dialog as it was;
                    // after that, the dialog switches to a determinate bar with the failure
                    // message.
                    if (startcount == 1) {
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
     * Reads the last BLE state from running data, defaulting to disconnected. Connected or
     * disconnecting means the normal version check; disconnected or connecting means it tries to
     * resume an interrupted update.
     */
    private void IsShowOtaDetection(){

            int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state",String.valueOf(BluetoothProfile.STATE_DISCONNECTED)));
            if (state != BluetoothProfile.STATE_DISCONNECTED && state != BluetoothProfile.STATE_CONNECTING) {
                clickGetFw();
                return;
            }

            // "otaState" is 1 between startOtaService and DFU completion; any other value leaves
            // the button with no effect here.
            int otaState = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState",String.valueOf(0)));

            if (otaState == 1) {
                newServerFwVer = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "newServerFwVer", "");
                // Without a saved server version there is no file to flash, so nothing happens.
                if (newServerFwVer.length() == 0) {
                    return;
                }
                //获取mac的值，如果有则什么操作都不做，如果无则插入数据
                BleDeviceItem device = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);//获取数据库中的数据
                String mac = device.getBleDeviceAddress();
                // If the device record has no address, it is rebuilt from the saved "otaMac" and
                // device name through PremierMainActivity.iBraceletplusHelper; with no saved
                // address, the resume stops.
                if (mac == null) {
                    String deviceName = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaDeviceName", "");
                    String otaMac = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaMac", "");
                    if (otaMac.length() == 0) {
                        return;
                    }
                    IBraceletplusSQLiteHelper.insertDeviceInfoData(PremierMainActivity.iBraceletplusHelper, deviceName, otaMac, "xMan");//对mac和deviceName进行插入
                }
                fwProjectCode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "fwProjectCode", "");
                // The dialog shows 0 to 100 and cannot be dismissed by touching outside it; the
                // receivers update it and hide or dismiss it later.
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
                progressDialog.setTitle(R.string.upgrade_new_firmware_version);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();
                startOtaService(newServerFwVer);
            }
    }

    /**
     * Appending the separator keeps a sibling such as ".../firmware2/x.zip" from matching the base
     * ".../firmware/"; a failure to resolve a canonical path counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static String generateDisplayMsg(String errStr, int elapsedTime, int byteRate) {
        return errStr + "\n" + elapsedTime + " s\n" + byteRate +" Bps";
    }
   /**
    * Sends a blocking form POST (method=bracelet.firmwareupgrade) to the URL from the
    * fw_upgrade_xml resource, filled with the project code, and returns the response body. Any
    * failure returns "", which the handler fails to parse, so no version broadcast is sent.
    */
   private String firmwareUpgrade(String fw) {
        try {
            HttpPost request = new HttpPost(String.format(getString(R.string.fw_upgrade_xml), fw));
            String xml = "";
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            request.setEntity(new UrlEncodedFormEntity(params));
            // Runs on the calling thread; only firmwareUpgradeRunnable calls it, keeping the
            // network call off the main thread.
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            xml = EntityUtils.toString(httpResponse.getEntity());
            return xml;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Worker-thread body: fetches the server reply and passes it to firmwareUpgradeHandler in a
     * Message bundle under "result".
     */
    class firmwareUpgradeRunnable implements Runnable {
        String fw;
        firmwareUpgradeRunnable(String fw){
            this.fw = fw;
        }
        @Override
        public void run() {
            String result = firmwareUpgrade(fw);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("result", result);
            msg.setData(b);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    }

    public void startGetFirmwareUpgradeInfoThread(String fw){
        new Thread(new firmwareUpgradeRunnable(fw)).start();
    }

    /**
     * Created during activity construction, so it handles messages on the main thread. It expects
     * JSON with an "updateInfo" object holding string "versionCode" and "fwUrl"; a missing key or
     * a non-string value is caught and nothing is broadcast.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int errorCode = 0;
            String firmwareVer, url;
            String result = msg.getData().getString("result");
            Log.i(TAG, "upgrade result:"+result);
            try {
                JSONObject jResult = new JSONObject(result);
                JSONObject updateInfo = jResult.getJSONObject("updateInfo");
                firmwareVer = (String) updateInfo.get("versionCode");
                url = (String) updateInfo.get("fwUrl");

                // errorCode is always 0 here, so the version comparison in mUpdateReceiver decides
                // which dialog appears.
                Log.w(TAG, "ble auth result : "+errorCode);
                Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
                intent.putExtra("errorCode", errorCode);
                intent.putExtra("firmwareVer", firmwareVer);
                intent.putExtra("url", url);
                sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });
    public String createTimeStamp(){
        // Formats the current time in the fixed GMT+8 zone, whatever the phone's own zone is.
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return dateFormat.format(new Date());
    }
}
