/*
 * Supplies the Nordic DFU base service with the activity that its progress notification opens.
 */
package com.lanratra.ibraceletplus.ccband.ota;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return NotificationActivity.class;
	}
}
