/*
 * Runs as a sticky foreground service that keeps the app alive in the background. onCreate starts
 * a worker loop that, every five minutes, sends "connect_test" to BluetoothLeService, then posts
 * an ongoing notification and subscribes to call-state changes. Each call-state change is
 * rebroadcast inside the app as PREMIER.NEWCALL_BROADCAST with the state and number. onDestroy
 * removes the listener and stops the loop by clearing mProcessCmd and interrupting the thread.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

public class KeepAliveService extends Service {

	private String TAG = getClass().getSimpleName();

	// 数据交互模块
	protected boolean mProcessCmd = true;
	private Thread mProcessCmdThread = null;

	private Runnable process_cmd_runnable = new Runnable() {
		@Override
		public void run() {
			// 5 × 60 × 1000 = 300000 ms between probes.
			int sleep_milli_sec = 5 * 60 * 1000;
			lastTimeMillis = System.currentTimeMillis();
			
			// Built once and reused on every pass.
			Intent sendIntent = new Intent(KeepAliveService.this,
					BluetoothLeService.class);
			Bundle data = new Bundle();
			data.putString("cmd", "connect_test");
			sendIntent.putExtras(data);

			while (mProcessCmd) {
				try {
					Thread.sleep(sleep_milli_sec);

					// Below API 26 the loop only sleeps and sends nothing.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(sendIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	protected long lastTimeMillis;

	@Override
	public void onCreate() {
		super.onCreate();
		
		logSave("onCreate");

		// Ensures only one worker thread is created per service instance.
		if (mProcessCmdThread == null) {
			mProcessCmdThread = new Thread(process_cmd_runnable);
			mProcessCmdThread.start();
		}

		initServiceForeground();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// Paired with the LISTEN_NONE call in onDestroy.
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * 监听来电状态的监听器
	 */
	private PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, java.lang.String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			logSave("onCallStateChanged " + state + " " + incomingNumber );
			
			switch(state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// A ringing event with no number returns without broadcasting; every other case
				// broadcasts, even with an empty number.
				if(incomingNumber == null || incomingNumber.length() == 0)
					return;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			}
			
			Intent intent = new Intent("PREMIER.NEWCALL_BROADCAST");
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("state", state);
			intent.putExtra("number", incomingNumber);
			sendBroadcast(intent);
		}		
	};
	
	@Override
	public void onDestroy() {
		logSave("onDestroy");

		TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		tm.listen(listener, PhoneStateListener.LISTEN_NONE);

		mProcessCmd = false;

		if (mProcessCmdThread != null) {
			mProcessCmdThread.interrupt();
			mProcessCmdThread = null;
		}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is ignored; START_STICKY asks the system to recreate the service after it is
		// killed.
		return START_STICKY;
	}

	private void initServiceForeground() {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id is the package name and the channel name is the class's simple name;
			// the inner SDK check repeats the outer one.
			String CHANNEL_ONE_ID = getPackageName();
			String CHANNEL_ONE_NAME = getClass().getSimpleName();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(
						CHANNEL_ONE_ID, CHANNEL_ONE_NAME,
						NotificationManager.IMPORTANCE_DEFAULT);

				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.createNotificationChannel(notificationChannel);
			}
			
			Intent mainIntent = new Intent(this, PremierMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification mNotification;
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					this, CHANNEL_ONE_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getResources().getString(R.string.app_background_info));
		
			mNotification = notificationBuilder.build();
			
			// These flags are added after build, marking the notification as ongoing and not
			// clearable by the user.
			mNotification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;

			startForeground(getClass().hashCode(), mNotification);
			logSave("call initServiceForeground : ");
		}
	}

	public void logSave(String message) {
		Log.i(TAG, message);
		// When SAVE_NLS_LOG is 1, each message is also appended to nls.log under /ccband/logs/.
		if (CommonAttributes.SAVE_NLS_LOG == 1) {
			SysUtils.writeTxtToFile(message, "/ccband/logs/", "nls.log");
		}
	}
}
