/*
 * With the system clock set to 24-hour form, this test opens the sleep screen from the settings
 * row of the slide menu and checks the default window of 22:00 to 08:00. It then sets a new start
 * and end time through each row's TimePicker dialog. Finally it checks both the running data
 * written for each time and the text the rows show afterwards.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sleep start and end times, from the settings screen's sleep preference row. */
@RunWith(RobolectricTestRunner.class)
public class SleepPreferenceActivityTest {

	@Test
	public void startAndEndTimesPickedAreStoredAndShown() throws Exception {
		Host host = new Host();
		try {
			// The expected labels such as "22:00" and "06:05" are in 24-hour form, so this system
			// setting must be in place before the screen opens and formats them.
			Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
			UserSteps user = new UserSteps(host);
			user.menuRow(3); // settings
			PremierMainActivity main = user.main;
			((ViewGroup) main.findViewById(R.id.account_setting)).getChildAt(3).performClick();
			Activity sleep = host.next(main);
			assertEquals("22:00", time(sleep, R.id.function_start));
			assertEquals("08:00", time(sleep, R.id.function_end));

			pick(sleep, R.id.function_start, 23, 15);
			pick(sleep, R.id.function_end, 6, 5);
			assertEquals("23", stored("Enable_START_Hour"));
			assertEquals("15", stored("Enable_START_Min"));
			// The stored hour "6" has no leading zero while the stored minute "05" has one, so the
			// hour and minute keys are checked in the two forms the screen writes them in.
			assertEquals("6", stored("Enable_END_Hour"));
			assertEquals("05", stored("Enable_END_Min"));
			assertEquals("23:15", time(sleep, R.id.function_start));
			assertEquals("06:05", time(sleep, R.id.function_end));
		} finally {
			// Runs in finally so the host is stopped even when an assertion above fails.
			host.stop();
		}
	}

	private static String stored(String key) {
		// A key that was never written reads as "" here, so an unset time fails the equality
		// checks rather than throwing.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
	}

	private static String time(Activity screen, int table) {
		return ((TextView) screen.findViewById(table).findViewById(R.id.tvData)).getText().toString();
	}

	private static void pick(Activity screen, int table, int hour, int minute) {
		((ViewGroup) screen.findViewById(table)).getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.tp_time);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The work that the positive button posts runs only when the main looper idles, so the
		// stored values and labels are read after this.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
