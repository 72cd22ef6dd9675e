/*
 * Reaches the settings fragment through the slide menu with UserSteps and checks its two lists.
 * The first test taps every function switch once from off and expects "true" under each key in row
 * order. It then checks that each account row opens its own activity and that the menu button
 * leads to the person centre. The second test stores a device and a firmware-version string for it
 * before opening the screen, and checks that the fragment drops the rows that band type does not
 * support. A fresh Host is made and stopped for each test.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.OtaActivity;
import com.lanratra.ibraceletplus.ccband.OtaFirstAidActivity;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from the slide menu: each switch stores its key, each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PremierSettingNotifyInfoRowsTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static String stored(String key) {
		// Passes a null helper and returns the empty string when the key has never been written.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
	}

	@Test
	public void switchesStoreTheirKeysAndRowsOpenTheirScreens() {
		UserSteps user = new UserSteps(host);
		// Index 3 of the slide menu is the settings entry; the assertion below confirms which
		// fragment actually loaded.
		user.menuRow(3); // settings
		PremierMainActivity main = user.main;
		assertTrue(user.content() instanceof PremierSettingNotifyInfoFragment);

		// music, camera, call, SMS, raise wrist, auto detection
		ViewGroup functions = (ViewGroup) main.findViewById(R.id.function_setting);
		String[] keys = {"Enable_Remote_Control_Music", "Enable_Remote_Control_Camera", "Enable_New_Call",
				"Enable_New_Sms", "Turnthewrist_switch", "automatic_detection_switch"};
		// The count check ties the key array to the row order, so a new row fails here rather than
		// shifting every later key.
		assertEquals(keys.length, functions.getChildCount());
		for (int i = 0; i < keys.length; i++) {
			functions.getChildAt(i).findViewById(R.id.switch_id).performClick();
			assertEquals(keys[i], "true", stored(keys[i]));
		}
		// At least one of the switch taps leaves the main activity's adUser dialog showing.
		assertTrue(main.adUser.isShowing());
		// Besides storing its key, the camera switch sets a static flag on BleFragmentActivity,
		// which outlives this activity.
		assertTrue(BleFragmentActivity.bEnableRemoteControlCamera);
		// A second tap on the call switch stores "false", so each tap flips the value rather than
		// setting it on.
		functions.getChildAt(2).findViewById(R.id.switch_id).performClick();
		assertEquals("false", stored("Enable_New_Call"));

		ViewGroup rows = (ViewGroup) main.findViewById(R.id.account_setting);
		// The third account row has its own switch, and tapping it stores the setting; the row's
		// own click, tested below, opens that row's screen instead.
		rows.getChildAt(2).findViewById(R.id.switch_id).performClick();
		assertEquals("true", stored("Enable_Alarm_Idle"));
		Class<?>[] screens = {AppShowNotificationActivity.class, HeartSetActivity.class, DupSettingAlarmIdleInfoActivity.class,
				SleepPreferenceActivity.class, DupSettingAlarmsInfoActivity.class, OtaActivity.class, OtaFirstAidActivity.class};
		assertEquals(screens.length, rows.getChildCount());
		for (int i = 0; i < screens.length; i++) {
			rows.getChildAt(i).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass sees only
			// the start fired by that row's click.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}

		main.findViewById(R.id.llMenu).performClick();
		// Running the clock by zero completes the fragment swap started by the menu button.
		host.run(Duration.ZERO);
		assertTrue(user.content() instanceof PremierSettingPersonCenterFragment);
	}

	@Test
	public void rowsFollowTheBandTypeInItsFirmwareVersion() {
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "CC Band", "C8:0F:10:00:00:01", "xMan");
		String hex = "";
		// Each character adds its hex code, two digits for every character here, so the
		// 12-character version becomes 24 hex digits.
		for (char c : "V100C7N20001".toCharArray()) hex += Integer.toHexString(c); // type C7N2: no music, camera or heart alarm
		// The key is "device_fw_" followed by the device's MAC with the colons removed, matching
		// the device row inserted above.
		IBraceletplusSQLiteHelper.addRunningData(helper, "device_fw_C80F10000001", hex);
		UserSteps user = new UserSteps(host);
		user.menuRow(3); // settings
		PremierMainActivity main = user.main;
		ViewGroup functions = (ViewGroup) main.findViewById(R.id.function_setting);
		assertEquals(4, functions.getChildCount()); // call, SMS, raise wrist, auto detection
		assertEquals(main.getString(R.string.setting_notify_base_function_new_call),
				((TextView) functions.getChildAt(0).findViewById(R.id.setting_function_title)).getText().toString());
		// The account list shows six rows, one fewer than the seven screens of the full list.
		assertEquals(6, ((ViewGroup) main.findViewById(R.id.account_setting)).getChildCount());
	}
}
