/*
 * Checks the goal screen reached by slide-menu row 2: values set on the wheels show with their
 * units, land in running data, and reach a connected band through the sync screen. setUp signs in
 * on a fresh Host for each test, and tearDown stops it. openGoals builds a new UserSteps each
 * time, so a second call gives a fresh main screen that reads the goals back from storage. rd
 * reads running data with a null helper and a null default.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import wristband.Band;

/** D3: the goal screen from the slide menu: chosen on the wheels, stored, sent to the band. */
@RunWith(RobolectricTestRunner.class)
public class GoalSettingTest {
	private Host host;
	private UserSteps user;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.signIn("gina@example.com", "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void openGoals() {
		user = new UserSteps(host);
		user.menuRow(2);
	}

	private static String rd(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/**
	 * Distance goals are picked in km and stored in metres, so 9 becomes 9000 and 12 becomes
	 * 12000. Steps, calories and sleep hours are stored as picked.
	 */
	@Test
	public void goalsChosenOnTheWheelsAreStoredAndSentToTheBand() {
		Band band = new Band("C8:0F:10:00:00:07").advertise();
		// Storing the advertising band as the device makes the goals screen connect to it, which
		// the connected-state text then checks.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, Band.NAME, band.mac, "");
		openGoals();
		assertEquals(user.main.getString(R.string.state_connected_completed), user.text(R.id.tvConnectState));
		user.wheel(R.id.llStep, "12000");
		user.wheel(R.id.llCalorie, "450");
		user.wheel(R.id.llSleep, "7");
		user.wheel(R.id.llDistance, "9");
		user.wheel(R.id.llRunning, "12");
		assertEquals(Arrays.asList("12000", "450 kcal", "7h", "9 km", "12 km"), Arrays.asList(user.text(R.id.tvStep),
				user.text(R.id.tvCalorie), user.text(R.id.tvSleep), user.text(R.id.tvDistance), user.text(R.id.tvrunning)));
		assertEquals(Arrays.asList("12000", "450", "7", "9000", "12000"), Arrays.asList(rd("goal_step"), rd("goal_calorie"),
				rd("goal_sleep"), rd("goal_distance"), rd("goal_distance_running")));
		user.tap(R.id.llDistance); // the distance wheels open on the saved goals
		user.ok();
		user.tap(R.id.llRunning);
		user.ok();
		// Confirming the reopened wheels without a change leaves 9000 and 12000, so the wheels
		// start from the stored goals converted back to km.
		assertEquals(Arrays.asList("9000", "12000"), Arrays.asList(rd("goal_distance"), rd("goal_distance_running")));

		user.tap(R.id.llSync);
		// Sync starts SetPersonalInfoActivity, which sends the goals; the one-second run lets the
		// band receive them.
		SetPersonalInfoActivity sending = (SetPersonalInfoActivity) host.next(user.main);
		host.run(Duration.ofSeconds(1));
		byte[] f5 = band.setting(0xF5);
		// step(3) kcal(2) sleep-hours distance(3)
		assertArrayEquals(new byte[] {0, 0x2E, (byte) 0xE0, 0x01, (byte) 0xC2, 7, 0, 0x23, 0x28}, Arrays.copyOfRange(f5, 6, 15));
		assertEquals(sending.getString(R.string.setting_purpose) + ": " + sending.getString(R.string.heart_save_success), ((TextView) sending.findViewById(R.id.tvState)).getText());
	}

	/**
	 * With DistanceUnit 1, 8000 m is about 4.97 mi and shows as 4 mi, so the fraction is dropped.
	 * Picking 5 mi stores 8047, which is 5 × 1609.344 m rounded, and 8047 read back on a fresh
	 * screen gives 5 mi again. With no band stored, sync stops at the device-not-available dialog.
	 */
	@Test
	public void milesAreStoredInMetresAndShownAgainAsPickedAndNoBandRefusesTheSync() {
		IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", "1");
		IBraceletplusSQLiteHelper.addRunningData(null, "goal_distance", "8000");
		openGoals();
		assertEquals("4 mi", user.text(R.id.tvDistance));
		user.wheel(R.id.llDistance, "5");
		assertEquals("5 mi", user.text(R.id.tvDistance));
		assertEquals("8047", rd("goal_distance")); // metres, as every reader takes it
		openGoals();
		assertEquals("5 mi", user.text(R.id.tvDistance));

		user.tap(R.id.llSync);
		assertEquals(user.main.getString(R.string.app_device_error_not_available), shadowOf(UserSteps.dialog()).getMessage());
	}
}
