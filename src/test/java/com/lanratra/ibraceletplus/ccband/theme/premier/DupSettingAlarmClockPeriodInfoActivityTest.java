/*
 * Checks the multi-choice day picker. It opens with a caption, string-resource titles,
 * running-data keys and their current values in the intent, and shows one switch per key. On the
 * back button it writes each switch state as "true" or "false" under its key, and returns the same
 * values in a RESULT_OK intent. The switches helper is shared with the alarms test.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DupSettingAlarmClockPeriodInfoActivityTest {

	/**
	 * Collects CompoundButtons depth-first in layout order, appending them to found and returning
	 * it; the children of a CompoundButton are not searched.
	 */
	static List<CompoundButton> switches(View v, List<CompoundButton> found) {
		if (v instanceof CompoundButton) {
			found.add((CompoundButton) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				switches(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void storesTheChosenDaysOnLeavingAndReturnsThem() {
		String[] keys = {"Enable_Alarm_Idle_Period_1", "Enable_Alarm_Idle_Period_2", "Enable_Alarm_Idle_Period_3"};
		Intent intent = new Intent()
				.putExtra("caption", "Days")
				.putExtra("titles", new int[] {R.string.setting_notify_alarm_period_1,
						R.string.setting_notify_alarm_period_2, R.string.setting_notify_alarm_period_3})
				.putExtra("keys", keys)
				.putExtra("keysValues", new String[] {"true", "false", "false"});
		Activity picker = Robolectric.buildActivity(DupSettingAlarmClockPeriodInfoActivity.class, intent).setup().get();
		List<CompoundButton> days = switches(picker.getWindow().getDecorView(), new ArrayList<CompoundButton>());
		assertEquals(3, days.size());
		// Starting from true, false, false, the two flips give false, false, true; the untouched
		// middle entry shows that an unchanged value is still written.
		days.get(0).setChecked(false);
		days.get(2).setChecked(true);

		picker.findViewById(R.id.llBack).performClick();

		String[] chosen = {"false", "false", "true"};
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(picker, "ibraceletplus.db", null, 2);
		for (int i = 0; i < 3; i++) {
			// The "none" default makes a key that was never written fail instead of matching.
			assertEquals(chosen[i], IBraceletplusSQLiteHelper.getRunningData(helper, keys[i], "none"));
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertArrayEquals(chosen, shadowOf(picker).getResultIntent().getStringArrayExtra("keysValues"));
	}
}
