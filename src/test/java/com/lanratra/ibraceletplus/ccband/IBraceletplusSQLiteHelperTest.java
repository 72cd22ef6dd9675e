/*
 * Exercises IBraceletplusSQLiteHelper's static accessors against a helper opened afresh for each
 * test. The areas covered are running data, the current band, the bound-device list, and hour, day
 * and month aggregation of sport, sleep and health history. Several calls pass null for the helper
 * and still see the same rows, and getHealthDataHistoryInfo takes no helper at all, so the static
 * methods reach one shared database without a helper being passed.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanratra.ibraceletplus.ccband.utils.HealthDataHistoryInfos;
import com.lanratra.ibraceletplus.ccband.utils.HealthHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.ccband.utils.SportHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class IBraceletplusSQLiteHelperTest {
	private IBraceletplusSQLiteHelper h;

	@Before
	public void setUp() {
		h = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 2);
	}

	@Test
	public void runningDataDefaultsReplacesAndDeletesAlsoThroughNullHelper() {
		// A key that was never written returns the default that was passed in.
		assertEquals("70", IBraceletplusSQLiteHelper.getRunningData(h, "Weight", "70"));
		IBraceletplusSQLiteHelper.addRunningData(h, "", "tid1");
		// Adding through a null helper replaces the earlier value under the same key, and reading
		// through h returns "tid2". This shows that a key holds one value and that both paths
		// reach the same store.
		IBraceletplusSQLiteHelper.addRunningData(null, "", "tid2");
		assertEquals("tid2", IBraceletplusSQLiteHelper.getRunningData(h, "", ""));
		IBraceletplusSQLiteHelper.delRunningData(h, "");
		// After the delete, the default comes back, even when reading through a null helper.
		assertEquals("none", IBraceletplusSQLiteHelper.getRunningData(null, "", "none"));
	}

	@Test
	public void currentBandIsAbsentThenTheLastStoredThenForgotten() {
		// With no stored band, the result is an item whose address is null, not a null item.
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "A", "AA:AA:AA:AA:AA:AA", "xMan");
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "B", "BB:BB:BB:BB:BB:BB", "xMan");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(null);
		// The most recently inserted band, B, is the current one.
		assertEquals("B", item.getBleDeviceName());
		assertEquals("BB:BB:BB:BB:BB:BB", item.getBleDeviceAddress());
		IBraceletplusSQLiteHelper.deleteDeviceInfoData(h, "");
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());
	}

	@Test
	public void boundDevicesAreReplacedByTheNextList() {
		// Deleting clears the whole list, so only B with its nickname remains.
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "A", "AA:AA:AA:AA:AA:AA", "", "1");
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(h);
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "B", "BB:BB:BB:BB:BB:BB", "my band", "2");
		HashMap<Integer, BleDeviceItem> all = IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems();
		assertEquals(1, all.size());
		BleDeviceItem item = all.values().iterator().next();
		assertEquals("BB:BB:BB:BB:BB:BB", item.getBleDeviceAddress());
		assertEquals("my band", item.getNickname());
	}

	@Test
	public void sportHistoryKeepsUserBandAndRangeAtHourDayAndMonth() {
		// For u1 and MAC1 the steps are: 03-09 23 → 50; 03-10 08 → 100, then 300 for the same
		// hour; 03-10 09 → 200; 03-11 00 → 7. The last two rows differ only in user or band and
		// must never be counted.
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC1", 1, "2024-03-09 23", 50, 40, 2);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC1", 1, "2024-03-10 08", 100, 80, 4);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC1", 1, "2024-03-10 08", 300, 240, 12);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC1", 1, "2024-03-10 09", 200, 160, 8);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC1", 1, "2024-03-11 00", 7, 5, 0);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u2", "MAC1", 1, "2024-03-10 10", 1000, 800, 40);
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "MAC2", 1, "2024-03-10 10", 2000, 1600, 80);

		HashMap<String, SportHistoryItem> hours = IBraceletplusSQLiteHelper.getSportHistory(h,
				"sport_history_statistic_hour", "u1", "MAC1", 1, "2024-03-10", "2024-03-11").getAlHistoryItem();
		assertEquals(2, hours.size());
		// The repeated hour keeps the later value, 300, rather than the sum of 400. The range
		// returns the two hours 08 and 09 of 03-10.
		assertEquals(300, hours.get("2024-03-10 08").getStep());

		HashMap<String, SportHistoryItem> days = IBraceletplusSQLiteHelper.getSportHistory(h,
				"sport_history_statistic_day", "u1", "MAC1", 1, "2024-03-10", "2024-03-16").getAlHistoryItem();
		assertEquals(2, days.size());
		// The day is 300 + 200 = 500 steps, and the distance is 240 + 160 = 400.
		assertEquals(500, days.get("2024-03-10").getStep());
		assertEquals(400, days.get("2024-03-10").getDistance());
		assertEquals(500, IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "u1", "MAC1", "2024-03-10", 1).getStep());
		// A date with no rows still returns an item, with 0 steps.
		assertEquals(0, IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "u1", "MAC1", "2024-03-12", 1).getStep());

		HashMap<String, SportHistoryItem> months = IBraceletplusSQLiteHelper.getSportHistory(h,
				"sport_history_statistic_month", "u1", "MAC1", 1, "2024-01", "2024-12").getAlHistoryItem();
		assertEquals(1, months.size());
		// The month is 50 + 300 + 200 + 7 = 557. It covers 03-09 and 03-11, while the replaced 100
		// is gone.
		assertEquals(557, months.get("2024-03").getStep());
	}

	@Test
	public void sleepHourCountsForTheNightEndingAtNoon() {
		// The four values are, in this order, awake, extremely light, light and deep; the
		// assertions below show this.
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "MAC1", 1, "2024-03-31 11", 600, 0, 0, 0);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "MAC1", 1, "2024-03-31 23", 0, 0, 1200, 1800);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "MAC1", 1, "2024-04-01 03", 0, 300, 0, 3000);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u2", "MAC1", 1, "2024-04-01 03", 0, 0, 0, 3600);

		SleepHistoryItem result = IBraceletplusSQLiteHelper.getSleepHistory(h, "sleep_history_statistic_hour",
				"u1", "MAC1", 1, "2024-03-31 12:00:00", "2024-04-01 12:00:00");
		// The noon-to-noon range holds the rows at 03-31 23 and 04-01 03. The 11:00 row lies
		// before the range starts.
		assertEquals(2, result.getAlHistoryItem().size());

		HashMap<String, SleepHistoryItem> days = IBraceletplusSQLiteHelper.getSleepHistory(h, "sleep_history_statistic_day",
				"u1", "MAC1", 1, "2024-03-01", "2024-04-30").getAlHistoryItem();
		// The 11:00 row on 03-31 stays on 03-31. The 23:00 row on the same date counts for 04-01,
		// giving deep 1800 + 3000 = 4800, light 1200 and extremely light 300.
		assertEquals(600, days.get("2024-03-31").getmAwake());
		SleepHistoryItem night = days.get("2024-04-01");
		assertEquals(4800, night.getmDeep());
		assertEquals(1200, night.getmLight());
		assertEquals(300, night.getmExtremelyLight());

		HashMap<String, SleepHistoryItem> months = IBraceletplusSQLiteHelper.getSleepHistory(h, "sleep_history_statistic_month",
				"u1", "MAC1", 1, "2024-03", "2024-04").getAlHistoryItem();
		assertEquals(600, months.get("2024-03").getmAwake());
		// Months follow the same shift: the 23:00 row on 03-31 lands in April.
		assertEquals(4800, months.get("2024-04").getmDeep());
	}

	@Test
	public void healthHistoryAveragesPerPeriodAndKeepsTypeUserAndBand() {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 60, 0, "2024-03-10 08:05:00", 1, "MAC1", "u1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 80, 0, "2024-03-10 09:00:00", 1, "MAC1", "u1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 70, 0, "2024-03-11 09:00:00", 1, "MAC1", "u1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 120, 80, "2024-03-10 09:00:00", 4, "MAC1", "u1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 200, 0, "2024-03-10 09:00:00", 1, "MAC1", "u2");

		ArrayList<HealthHistoryItem> days = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo("u1", "MAC1", 1,
				"2024-03-10", "2024-03-11", "%Y-%m-%d");
		// Only 03-10 is returned, with (60 + 80) / 2 = 70. The other user's 200 and the type-4 row
		// are left out, and so is the 03-11 row at the upper bound.
		assertEquals(1, days.size());
		assertEquals("2024-03-10", days.get(0).getTime());
		assertEquals(70f, days.get(0).getAvgData(), 0.01f);
		ArrayList<HealthHistoryItem> pressure = IBraceletplusSQLiteHelper.getHealthDataHistoryInfo("u1", "MAC1", 4,
				"2024-03", "2024-04", "%Y-%m");
		assertEquals("2024-03", pressure.get(0).getTime());
		// For type 4 the second stored value is averaged per month, giving 80.
		assertEquals(80f, pressure.get(0).getAvgshrinkvalue(), 0.01f);

		HealthDataHistoryInfos list = IBraceletplusSQLiteHelper.getHealthDataHistoryInfos(h, 1, "u1", "MAC1");
		assertEquals(3, list.getAllItem().size());
		// The list holds all three type-1 rows for u1 and MAC1, with the newest first.
		assertEquals("2024-03-11 09:00:00", list.getAllItem().get(0).addDate);
	}
}
