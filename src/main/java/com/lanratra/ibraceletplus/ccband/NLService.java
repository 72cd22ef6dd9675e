/*
 * Receives posted status-bar notifications, extracts a sender and a message text from each
 * clearable one and broadcasts them within this app under the action CCBAND.ACTION_NOTIFY_NLS. The
 * sender and text are worked out twice: once from the ticker text and once from the title and text
 * extras, each time splitting on the first colon. Ticker values win when they are non-empty. Every
 * step goes through logSave, which writes only while CommonAttributes.SAVE_NLS_LOG is 1. An inner
 * receiver can clear all notifications or broadcast a numbered list of the active ones.
 */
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

	/**
	 * Static and overwritten by every clearable notification that reaches this point, including
	 * those that are never broadcast.
	 */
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
		// Non-clearable notifications are logged above and then ignored completely.
		if(!sbn.isClearable()){
			return;
		}

		String tickerUser = "";
		String tickerContent = "";
		if (sbn.getNotification().tickerText != null
				&& sbn.getNotification().tickerText.length() > 0) {
			tickerContent = sbn.getNotification().tickerText.toString();
			// The ASCII colon is tried first and the full-width colon only if it is absent.
			// Example: "Team: lunch at noon" gives the sender "Team" and the content "lunch at
			// noon"; with no colon the sender stays empty and the whole ticker is the content.
			int place = tickerContent.indexOf(":");
			// text before the colon is taken as the sender
			if (place != -1) {
				tickerUser = tickerContent.substring(0, place).trim();
				tickerContent = tickerContent.substring(place + 1, tickerContent.length())
						.trim();
			} else {
				place = tickerContent.indexOf("：");
				if (place != -1) {
					tickerUser = tickerContent.substring(0, place).trim();
					tickerContent = tickerContent.substring(place + 1, tickerContent.length())
							.trim();
				}
			}
		}
		logSave("username1: " + tickerUser + ",content1: " + tickerContent);
		mPostedNotification = sbn;
		Bundle extras = sbn.getNotification().extras;
		CharSequence notificationTitle = extras.getCharSequence("android.title");
		CharSequence notificationText = extras.getCharSequence("android.text");
		CharSequence notificationSubText = extras.getCharSequence("android.subText");

		String extrasUser = "";
		String extrasContent = "";
		// The title is the default sender, but a colon in the text replaces it with the text's
		// prefix. If the text is empty, the content stays empty even when a title exists.
		if(notificationTitle != null && notificationTitle.length() > 0){
			extrasUser = notificationTitle.toString();
			if (notificationText!=null && notificationText.length() > 0) {
				extrasContent = notificationText.toString();
				int place = extrasContent.indexOf(":");
				// text before the colon is taken as the sender
				if (place != -1) {
					extrasUser = extrasContent.substring(0, place).trim();
					extrasContent = extrasContent.substring(place + 1, extrasContent.length())
							.trim();
				} else {
					place = extrasContent.indexOf("：");
					if (place != -1) {
						extrasUser = extrasContent.substring(0, place).trim();
						extrasContent = extrasContent.substring(place + 1, extrasContent.length())
								.trim();
					} 
				}
			}
			
		}
		logSave("username2: " + extrasUser + ",content2: " + extrasContent);
		// Each field picks its source separately, so the sender can come from the ticker while the
		// content comes from the extras.
		String userName = tickerUser.isEmpty() ? extrasUser:tickerUser;
		String content = tickerContent.isEmpty() ? extrasContent:tickerContent;
		String pkgName = sbn.getPackageName();
		
		// For the two packages named by these constants, notifications without ticker text are
		// dropped. When the ticker gives no sender but the extras do, both values are taken from
		// the extras so that they stay paired.
		if (pkgName.equals(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE)||pkgName.equals(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP)) {
			if(sbn.getNotification().tickerText==null){
				return;
			}
			
			if(tickerUser.isEmpty() && !extrasUser.isEmpty()){
				userName = extrasUser;
				content = extrasContent;
			}
		}
		
		// A notification is broadcast only when both sender and content are non-empty; setPackage
		// limits delivery to this app.
		if (!userName.isEmpty() && !content.isEmpty()) {
			logSave("username: " + userName + ",content: " + content);
			Intent i = new Intent("CCBAND.ACTION_NOTIFY_NLS");
			i.setPackage(getPackageName());
			i.putExtra("notification_user", userName);
			i.putExtra("notification_text", content);
			i.putExtra("notification_package", sbn.getPackageName());
			sendBroadcast(i);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
		logSave("onNotificationRemoved");
	}

	/**
	 * All logging goes through this method, so nothing reaches logcat or nls.log while
	 * SAVE_NLS_LOG is not 1.
	 */
	public void logSave(String msg){
		if(CommonAttributes.SAVE_NLS_LOG==1){
			Log.i(TAG, msg);
			SysUtils.writeTxtToFile(msg, "/ccband/logs/", "nls.log");
		}
	}

	/**
	 * Handles a "command" extra. "clearall" cancels every notification; "list" sends a header, one
	 * numbered package line per active notification and a footer. All of these use the same action
	 * as the posted-notification broadcast but carry notification_event instead of the user and
	 * text keys.
	 */
	class NLServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("command").equals("clearall")) {
				NLService.this.cancelAllNotifications();
			} else if (intent.getStringExtra("command").equals("list")) {
				Intent headerIntent = new Intent("CCBAND.ACTION_NOTIFY_NLS");
				headerIntent.setPackage(getPackageName());
				headerIntent.putExtra("notification_event", "=====================");
				sendBroadcast(headerIntent);
				int i = 1;
				for (StatusBarNotification sbn : NLService.this
						.getActiveNotifications()) {
					Intent itemIntent = new Intent("CCBAND.ACTION_NOTIFY_NLS");
					itemIntent.setPackage(getPackageName());
					itemIntent.putExtra("notification_event", i + " "
							+ sbn.getPackageName() + "\n");
					sendBroadcast(itemIntent);
					i++;
				}
				Intent footerIntent = new Intent("CCBAND.ACTION_NOTIFY_NLS");
				footerIntent.setPackage(getPackageName());
				footerIntent.putExtra("notification_event",
						"===== Notification List ====");
				sendBroadcast(footerIntent);

			}
		}
	}
}
