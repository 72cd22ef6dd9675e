/*
 * Starts and stops a repeating AlarmManager wakeup that sends an Intent to the given Service
 * class, carrying a cmd extra and a start flag. The stop method rebuilds a matching PendingIntent
 * so that it can cancel the one registered by the start method.
 */
package com.lanratra.ibraceletplus.ccband.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public class PollingUtils {

	// 开启轮询服务
	public static void startPollingService(Context context, int seconds,Class<?> cls, String action) {
		// 获取AlarmManager系统服务
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// 包装需要执行Service的Intent
		Intent intent = new Intent(context, cls);
		Bundle b = new Bundle();
	    b.putString("cmd", "requestLocationUpdate");
	    b.putBoolean("start", true);		
	    intent.putExtras(b);
	    intent.setAction(action);

		// Uses request code 0 with FLAG_UPDATE_CURRENT, so a second start with the same class and
		// action updates the extras of the existing PendingIntent instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 使用AlarmManger的setRepeating方法设置定期执行的时间间隔（seconds秒）和需要执行的Service
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), seconds * 1000, pendingIntent);
	}

	// 停止轮询服务
	public static void stopPollingService(Context context, Class<?> cls,String action) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, cls);
	    Bundle b = new Bundle();
	    b.putString("cmd", "requestLocationUpdate");
	    b.putBoolean("start", false);		
	    intent.putExtras(b);
	    intent.setAction(action);
	    // PendingIntent matching ignores extras, so this finds the start call's PendingIntent even
	    // though start is false here.
	    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.cancel(pendingIntent);
	}
}
