/*
 * Displays the progress of a history-data sync from the band and lets the user cancel it with the
 * back key. On creation it shows the time of the last stored read, then updates a progress bar,
 * status text and timestamp from broadcasts sent during the sync. A close button appears only when
 * the sync ends, is canceled, or fails to update personal info. Pressing back while the band is
 * connected sends a cancel command to BluetoothLeService, and once the cancel-finished broadcast
 * arrives bCanceled stops all further updates. The receiver registered in init() is unregistered
 * in onDestroy().
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncDataActivity extends Activity {
    private final static String TAG = "SyncDataActivity";
    private final static String TAG_CONTENT = "ble ";

    private TextView tvLastSyncDatetime;
    private ProgressBar pbSyncState;
    private TextView tvState;
    private LinearLayout llClose;
    /**
     * The display format is chosen by the system 12/24-hour setting; formatter is the fixed
     * machine format that timestamps arrive in.
     */
    private boolean is24HourFormat;
    private SimpleDateFormat sdf24;
    private SimpleDateFormat sdf12;
    private SimpleDateFormat formatter;

    /**
     * Static and replaced on every initDb(), so the most recently created instance decides which
     * helper is shared.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * Set once the service confirms cancellation. From then on, broadcasts and state changes are
     * ignored and back leaves normally.
     */
    protected boolean bCanceled = false;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.syncdata);

        is24HourFormat = DateFormat.is24HourFormat(this);
        sdf24 = new SimpleDateFormat("yyyy.MM.d HH:mm", Locale.getDefault());
        sdf12 = new SimpleDateFormat("yyyy.MM.d hh:mm a", Locale.getDefault());
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        init();
    }

    private void init() {
        initDb();

        IntentFilter ifLocal = new IntentFilter();
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        ifLocal.addAction("PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        ifLocal.addAction("PREMIER.BLESTATECHANGED_BROADCAST");
        registerReceiver(receiver, ifLocal);

        tvLastSyncDatetime = (TextView) findViewById(R.id.tvLastSyncDatetime);
        pbSyncState = (ProgressBar) findViewById(R.id.pbSyncState);
        tvState = (TextView) findViewById(R.id.tvState);
        llClose = (LinearLayout) findViewById(R.id.llClose);
        // Hidden until the sync reaches a terminal state, so the user cannot close it mid-sync.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncDataActivity.this.finish();
            }
        });

        String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();
        String mac_str = "";
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            // Colons are stripped so the address fits into the running-data key.
            mac_str = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        }

        // The key combines user and MAC, so userid 42 and AA:BB:CC:DD:EE:FF give
        // User_42_Mac_AABBCCDDEEFF_Last_Read_Band_Data_Time. A missing entry defaults to 0.
        long lastSyncTime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper,
                String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", userid, mac_str),
                String.valueOf(0)));
        if (lastSyncTime == 0)
            lastSyncTime = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper,
                    "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time",
                    String.valueOf(0)));
        Date dt = new Date(lastSyncTime);
        Calendar now = Calendar.getInstance();
        // When more than 168 whole hours (seven days) have passed, the shown start is replaced.
        // Never synced (0, which is always over the limit) shows midnight of yesterday; otherwise
        // it shows midnight six days back. A last read ten days ago thus displays as 00:00 six
        // days before today.
        if ((now.getTimeInMillis() - lastSyncTime) / 3600000 > (7 * 24)) {
            if (lastSyncTime == 0) {
                now.add(Calendar.DATE, -1); //showing the last 24 hours
            } else {
                now.add(Calendar.DATE, -6); //showing the last 6 days
            }
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            lastSyncTime = now.getTimeInMillis();
            dt = new Date(lastSyncTime);
        }
        // Formatted to the machine format and reparsed so the same 12/24-hour conversion as the
        // receiver applies. If reparsing fails, the machine-format string is shown as is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String upTime = sdf.format(dt);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formatter.parse(upTime));
            // A time of 14:30 shows as 14:30 under the 24-hour setting and as 02:30 PM otherwise,
            // with the day of month unpadded.
            if (is24HourFormat) {
                upTime = sdf24.format(calendar.getTime());
            } else {
                upTime = sdf12.format(calendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        tvLastSyncDatetime.setText(upTime);

        Log.i("BLE service", "ble SyncDataActivity init finish.");
    }

    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                "ibraceletplus.db", null, 2);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a confirmed cancel, late broadcasts from the service must not overwrite the
            // canceled status.
            if (bCanceled)
                return;

            String action = intent.getAction();
            if (action.equals("PREMIER.BLESTATECHANGED_BROADCAST")) {
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
                tvState.setText(getResources().getString(R.string.app_history_data_title));
                String upTime = intent.getStringExtra("datetime");
                long startMilliSeconds = intent.getLongExtra("startdatetime", 0);
                long expiredHour = intent.getLongExtra("expiredhour", 0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date dt = sdf.parse(upTime, new ParsePosition(0));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dt);
                // Progress is the share of the sync window covered. A record 12 hours after
                // startdatetime with expiredhour 48 gives 12h×100/48h = 25. An expiredhour of 0
                // leaves it at 100 so there is no division by zero.
                long currMilliSeconds = calendar.getTimeInMillis() - startMilliSeconds;
                int progress = 100;
                if (expiredHour != 0)
                    progress = (int) (currMilliSeconds * 100 / (expiredHour * 3600 * 1000));

                Calendar calendar2 = Calendar.getInstance();
                try {
                    calendar2.setTime(formatter.parse(upTime));
                    if (is24HourFormat) {
                        upTime = sdf24.format(calendar2.getTime());
                    } else {
                        upTime = sdf12.format(calendar2.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }

                pbSyncState.setProgress(progress);
                tvLastSyncDatetime.setText(upTime);
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
                // Normal completion: the bar is full and the close button is shown.
                tvState.setText(getResources().getString(R.string.app_history_data_reach_newest));
                pbSyncState.setProgress(100);
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING")) {
                //do nothing
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
                // Terminal cancel state; later broadcasts and back presses see this flag.
                bCanceled = true;
                tvState.setText(getResources().getString(R.string.app_history_data_canceled));
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
                // The sync stopped on a personal-info update error, so only close is offered.
                tvState.setText(getResources().getString(R.string.app_history_data_update_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {

            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {

            } else if (action.equals("PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {

            }
        }
    };

    /**
     * Maps connection state codes to status text. Codes 0 and 1 leave the text unchanged, matching
     * isBleStateConnected(), which treats them as not connected.
     */
    public void onNotifyBleState(int state) {
        if (bCanceled)
            return;

        Resources res = getResources();
        switch (state) {
            case 0:
            case 1:
                //do nothing
                break;
            case 2:
                //已连接
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected));
                }
                break;
            case 3:
                //连接完成
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected_completed));
                }
                break;
            case 4:
                //连接失败
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_connected_failed));
                }
                break;
            case 5:
                //发送数据失败
                if (tvState != null) {
                    tvState.setText(res.getString(R.string.state_send_data_failed));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves normally when already canceled or when no band is connected, since there
            // is then nothing to cancel.
            if (bCanceled)
                return super.onKeyDown(keyCode, event);
            if (!isBleStateConnected())
                return super.onKeyDown(keyCode, event);

            tvState.setText(getResources().getString(R.string.app_history_data_cancel_proceeding));
            // Close stays hidden until the service answers with the cancel-finished broadcast.
            llClose.setVisibility(View.INVISIBLE);

            // 请求后台服务取消历史数据同步
            Intent intent = new Intent(SyncDataActivity.this, BluetoothLeService.class);
            Bundle data = new Bundle();
            String cmd = "cancelsynchistory";
            data.putString("cmd", cmd);
            intent.putExtras(data);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName name = startService(intent);
            Log.d(TAG, "cancelsynchistory request result=" + name.toString());
        }
        // Returning false without calling super skips the default back handling, so the screen
        // stays open until the cancel completes.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in init(), so the receiver is removed before the activity
        // goes away.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Reads the last state stored under cur_ble_state, defaulting to 0. Any value other than 0 or
     * 1 counts as connected, including the failure codes 4 and 5.
     */
    public boolean isBleStateConnected() {
        int curState = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
        if (curState == 0 || curState == 1) {
            return false;
        }
        return true;
    }
}
