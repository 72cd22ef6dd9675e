package com.lanratra.ibraceletplus.ccband;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

public class NLService extends NotificationListenerService {
	private String TAG = this.getClass().getSimpleName();

	public static StatusBarNotification mPostedNotification;
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	@Override
	public void onCreate() {
		super.onCreate();
		logSave("onCreate");
	}

	@Override
	public void onDestroy() {
		logSave("onDestroy");
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		logSave("onNotificationPosted");
		logSave(sbn.getId() + "\t" + sbn.getNotification().tickerText + "\t"
				+ sbn.getPackageName()+"\t"+sbn.isClearable());
		if(!sbn.isClearable()){
			return;
		}

		String username1 = "";
		String content1 = "";
		if (sbn.getNotification().tickerText != null
				&& sbn.getNotification().tickerText.length() > 0) {
			content1 = sbn.getNotification().tickerText.toString();
			int idx = 0;
			int place = content1.indexOf(":");
			// text before the colon is taken as the sender
			if (place != -1) {
				username1 = content1.substring(idx, place).trim();
				content1 = content1.substring(place + 1, content1.length())
						.trim();
			} else {
				place = content1.indexOf("：");
				if (place != -1) {
					username1 = content1.substring(idx, place).trim();
					content1 = content1.substring(place + 1, content1.length())
							.trim();
				}
			}
		}
		logSave("username1: " + username1 + ",content1: " + content1);
		mPostedNotification = sbn;
		Bundle extras = sbn.getNotification().extras;
		CharSequence notificationTitle = extras.getCharSequence("android.title");
		CharSequence notificationText = extras.getCharSequence("android.text");
		CharSequence notificationSubText = extras.getCharSequence("android.subText");

		String username2 = "";
		String content2 = "";
		if(notificationTitle != null && notificationTitle.length() > 0){
			username2 = notificationTitle.toString();
			if (notificationText!=null && notificationText.length() > 0) {
				content2 = notificationText.toString();
				int idx = 0;
				int place = content2.indexOf(":");
				// text before the colon is taken as the sender
				if (place != -1) {
					username2 = content2.substring(idx, place).trim();
					content2 = content2.substring(place + 1, content2.length())
							.trim();
				} else {
					place = content2.indexOf("：");
					if (place != -1) {
						username2 = content2.substring(idx, place).trim();
						content2 = content2.substring(place + 1, content2.length())
								.trim();
					} 
				}
			}
			
		}
		logSave("username2: " + username2 + ",content2: " + content2);
		String mUserName = username1.isEmpty() ? username2:username1;
		String mContent = content1.isEmpty() ? content2:content1;
		String pkgName = sbn.getPackageName();
		
		if (pkgName.equals(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE)||pkgName.equals(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP)) {
			if(sbn.getNotification().tickerText==null){
				return;
			}
			
			if(username1.isEmpty() && !username2.isEmpty()){
				mUserName = username2;
				mContent = content2;
			}
		}
		
		if (!mUserName.isEmpty() && !mContent.isEmpty()) {
			logSave("username: " + mUserName + ",content: " + mContent);
			Intent i = new Intent("CCBAND.ACTION_NOTIFY_NLS");
			i.setPackage(getPackageName());
			i.putExtra("notification_user", mUserName);
			i.putExtra("notification_text", mContent);
			i.putExtra("notification_package", sbn.getPackageName());
			sendBroadcast(i);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
		logSave("onNotificationRemoved");
	}

	public void logSave(String msg){
		if(CommonAttributes.SAVE_NLS_LOG==1){
			Log.i(TAG, msg);
			SysUtils.writeTxtToFile(msg, "/ccband/logs/", "nls.log");
		}
	}

	class NLServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("command").equals("clearall")) {
				NLService.this.cancelAllNotifications();
			} else if (intent.getStringExtra("command").equals("list")) {
				Intent i1 = new Intent("CCBAND.ACTION_NOTIFY_NLS");
				i1.setPackage(getPackageName());
				i1.putExtra("notification_event", "=====================");
				sendBroadcast(i1);
				int i = 1;
				for (StatusBarNotification sbn : NLService.this
						.getActiveNotifications()) {
					Intent i2 = new Intent("CCBAND.ACTION_NOTIFY_NLS");
					i2.setPackage(getPackageName());
					i2.putExtra("notification_event", i + " "
							+ sbn.getPackageName() + "\n");
					sendBroadcast(i2);
					i++;
				}
				Intent i3 = new Intent("CCBAND.ACTION_NOTIFY_NLS");
				i3.setPackage(getPackageName());
				i3.putExtra("notification_event",
						"===== Notification List ====");
				sendBroadcast(i3);

			}
		}
	}
}
