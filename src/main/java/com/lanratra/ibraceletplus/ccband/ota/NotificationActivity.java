/*
 * Forwards a tapped notification to OtaActivity, copying over this intent's extras, but only when
 * nothing sits beneath this activity in its task, then closes itself either way.
 */
package com.lanratra.ibraceletplus.ccband.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanratra.ibraceletplus.ccband.OtaActivity;

@SuppressLint("NewApi")
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isTaskRoot()) {
			final Intent parentIntent = new Intent(this, OtaActivity.class);
			parentIntent.putExtras(getIntent().getExtras());
			startActivity(parentIntent);
		}
		finish();
	}
}
