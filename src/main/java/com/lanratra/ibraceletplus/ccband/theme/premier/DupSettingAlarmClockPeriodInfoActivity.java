/*
 * Lays out one switch row per entry of keys, sets each from keysValues and copies every toggle
 * back into that array. The array is the only state, and nothing is written until finish. finish
 * stores each value through addRunningData and returns both arrays to the caller. The sync button
 * of the shared layout is hidden, so this screen offers no upload.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import me.imid.view.SwitchButton;

/**
 * Weekday picker started for a result with the extras "caption", "titles" (string ids, one per
 * day), "keys" (running-data keys) and "keysValues" ("true"/"false"). One switch per day; on
 * leaving each day's value is stored under its key and handed back in a result Intent, since the
 * callers ignore a null one.
 */
public class DupSettingAlarmClockPeriodInfoActivity extends Activity {
	private IBraceletplusSQLiteHelper iBraceletplusHelper;
	private String[] keys;
	private String[] keysValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camalarm_list_screen);
		// Building a helper here also makes it the static instance used by calls that pass null.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);

		Bundle bundle = getIntent().getExtras();
		// titles, keys and keysValues must have equal lengths; keys sets the row count, and a
		// shorter titles or keysValues array throws.
		int[] titles = bundle.getIntArray("titles");
		keys = bundle.getStringArray("keys");
		keysValues = bundle.getStringArray("keysValues");
		((TextView) findViewById(R.id.camalarm_caption)).setText(bundle.getString("caption"));
		// INVISIBLE hides the sync button but keeps its space in the layout.
		findViewById(R.id.llSync).setVisibility(View.INVISIBLE);

		LinearLayout llList = (LinearLayout) findViewById(R.id.camalarm_list);
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < keys.length; i++) {
			// A final copy of i for the listener, so each switch writes its own slot.
			final int day = i;
			View row = inflater.inflate(R.layout.setting_function_switch_view, llList, false);
			((TextView) row.findViewById(R.id.setting_function_title)).setText(titles[i]);
			SwitchButton sb = (SwitchButton) row.findViewById(R.id.switch_id);
			// Boolean.valueOf is true only for "true" in any case; any other string, including
			// null, leaves the switch off.
			sb.setChecked(Boolean.valueOf(keysValues[i]));
			sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the array changes here; storage waits for finish.
					keysValues[day] = String.valueOf(isChecked);
				}
			});
			llList.addView(row);
		}

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/** Back and the back key both end here: the days are stored and returned. */
	@Override
	public void finish() {
		// Every key is written, changed or not, so the stored values match the switches as they
		// were left.
		for (int i = 0; i < keys.length; i++) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, keys[i], keysValues[i]);
		}
		Intent data = new Intent();
		data.putExtra("keys", keys);
		data.putExtra("keysValues", keysValues);
		setResult(RESULT_OK, data);
		super.finish();
	}
}
