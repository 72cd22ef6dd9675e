/*
 * Drives the standalone notify-settings and user-info activities under Robolectric and reads back
 * what each tap stored through the running-data store. The notify test clicks every switch of the
 * function list in row order, then the first row of the other-settings list, and checks the
 * activity it starts. The profile test seeds a username, taps the gender icons, turns two popup
 * wheels with synthetic touch drags, and finally taps the login row to log out. Each assertion
 * reads the store right after the click, so every write has to happen synchronously inside the
 * click handler.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older standalone twins of the settings and profile screens. */
@RunWith(RobolectricTestRunner.class)
public class PremierSettingActivitiesTest {

	private static String stored(String key) {
		// Passes a null helper and falls back to the empty string when the key has no value.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
	}

	@Test
	public void notifySwitchesAreStoredAndTheManualRowOpensTheManual() {
		Activity screen = Robolectric.buildActivity(PremierSettingNotifyInfoActivity.class).setup().get();
		ViewGroup functions = (ViewGroup) screen.findViewById(R.id.function_setting);
		String[] keys = {"Enable_Anti_Lost", "Enable_Remote_Control_Music", "Enable_Remote_Control_Camera",
				"Enable_New_Call", "Enable_New_Sms", "Enable_New_Email", "Enable_Vibrate_Mode"};
		// The count check ties the key array to the row order, so an added or removed row fails
		// here rather than shifting every later key.
		assertEquals(keys.length, functions.getChildCount());
		for (int i = 0; i < keys.length; i++) {
			functions.getChildAt(i).findViewById(R.id.switch_id).performClick();
			// e-mail and vibrate start on, the rest off
			assertEquals(keys[i], String.valueOf(i < 5), stored(keys[i]));
		}

		((ViewGroup) screen.findViewById(R.id.other_setting)).getChildAt(0).performClick();
		// Takes the first intent the screen started, which is the one the manual row just fired.
		Intent manual = shadowOf(screen).getNextStartedActivity();
		assertEquals(HtmlContentActivity.class.getName(), manual.getComponent().getClassName());
		assertEquals(screen.getString(R.string.user_manual), manual.getStringExtra("title_name"));
	}

	@Test
	public void profileGenderHeightAndUnitAreStoredAndLogoutClearsTheUser() {
		// Seeds a signed-in name so the logout step at the end has something to clear; the helper
		// is opened on the application with the same database name and version used by the other
		// tests.
		IBraceletplusSQLiteHelper.addRunningData(new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(),
				"ibraceletplus.db", null, 2), "username", "ann@example.com");
		Activity screen = Robolectric.buildActivity(PremierSettingUserInfoActivity.class).setup().get();
		screen.findViewById(R.id.ivFemale).performClick();
		// This screen stores female as "0" and male as "1".
		assertEquals("0", stored("Gender"));
		screen.findViewById(R.id.ivMale).performClick();
		assertEquals("1", stored("Gender"));

		turnWheelOfRow(screen, R.id.llHeight); // 170 cm, two rows on
		// No confirm button is pressed, so the wheel commits when the drag ends, and both the
		// store and the label already hold the new value.
		assertEquals("172", stored("Height"));
		assertEquals("172", text(screen, R.id.tvHeight));
		turnWheelOfRow(screen, R.id.llUnit); // metric, on to US
		assertEquals("1", stored("DistanceUnit"));
		assertEquals(screen.getString(R.string.setting_user_info_unit_us), text(screen, R.id.tvUnit));

		// Logging out clears the stored username to the empty string and puts the demo-user text
		// back in the name label.
		screen.findViewById(R.id.llLogin).performClick();
		assertEquals("", stored("username"));
		assertEquals(screen.getString(R.string.demo_user), text(screen, R.id.tvUserName));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the row and drags its popup wheel up by a little over two rows of 100 px. */
	private static void turnWheelOfRow(Activity screen, int row) {
		screen.findViewById(row).performClick();
		// The row's click opens a PopupWindow, so the wheel is taken from the application's most
		// recent popup and not from the activity's own views.
		View wheel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sport_purpose);
		// The wheel is measured and laid out by hand at 200 by 500 px, so its touch handling works
		// against real bounds.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 200, 500);
		// The pointer goes down at 400 px, then up 110 px and 110 px more, for a total of 220 px,
		// or 2.2 rows of 100 px, which settles two rows on; the repeated 180 makes the release
		// land where the last move ended.
		float[] ys = {400, 290, 180, 180};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			// Event times step by 10 ms (0, 10, 20, 30), and every event uses the same x of 100
			// px.
			wheel.onTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 100, ys[i], 0));
		}
	}
}
