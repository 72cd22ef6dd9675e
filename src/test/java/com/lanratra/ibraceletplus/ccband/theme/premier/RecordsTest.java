/*
 * Tests the records screen opened from the home step dial, and the heart-rate and blood-pressure
 * history lists. Each test first stores history rows for the signed-in user and the band, then
 * opens a screen and reads back what it shows. setUp signs in and stores the band before every
 * test. openRecords must run before any history is stored, because it captures the uid that every
 * stored row has to carry, and showRecords must come after the rows are stored. charts() turns the
 * seven chart boxes into one string, so a single assertion checks each title, total and average.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.widget.newChartEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** D1 records screen from the home dashboard, D2 the heart-rate and blood-pressure history lists. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * The band address without colons, as the history rows and the firmware key use it; setUp
	 * stores the same address with colons as the paired device.
	 */
	private static final String MAC = "C80F10000001";
	/**
	 * charts() writes one line per id in this order, so expected strings run Steps, Calories,
	 * Distance, Sleep (new_total), Deep sleep, Heart rate, Blood pressure.
	 */
	private static final int[] CHARTS = {R.id.new_step0, R.id.new_calorie, R.id.new_distance, R.id.new_total, R.id.new_deep,
			R.id.new_heart, R.id.new_bloodPressure};
	/**
	 * Gives the "yyyy-MM-dd" prefix that daysAgo returns and that the steps helper extends with an
	 * hour, as in "yyyy-MM-dd 08".
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
	private Host host;
	private UserSteps user;
	private String uid;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.signIn("ann@example.com", "secret1");
		IBraceletplusSQLiteHelper.insertDeviceInfoData(null, "CC Band", "C8:0F:10:00:00:01", "");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Launches the main screen; the band reported firmware of this model code at its last connection. */
	private void openRecords(String model) {
		// The firmware text is "CCBD", the model code and ".101", stored hex-encoded under a key
		// made from MAC; the heart-rate test shows another model code hiding the blood-pressure
		// chart.
		IBraceletplusSQLiteHelper.addRunningData(null, "device_fw_" + MAC, hex("CCBD" + model + ".101"));
		user = new UserSteps(host);
		// Read only after the main screen is up, so it holds the userid the sign-in left behind;
		// rows stored under any other uid are left out of the charts, as the 5000-step row for
		// "someone" shows.
		uid = IBraceletplusSQLiteHelper.getRunningData(null, "userid", "");
	}

	/** The home screen's step dial opens the records screen. */
	private void showRecords() {
		user.tap(R.id.home_step_area);
	}

	private static String hex(String s) {
		StringBuilder b = new StringBuilder();
		// Each char becomes two uppercase hex digits, so 'C' (67) becomes "43" and the output is
		// twice as long as the input.
		for (char c : s.toCharArray()) b.append(String.format("%02X", (int) c));
		return b.toString();
	}

	private String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year, so daysAgo(1) on the first of a month gives the
		// last day of the month before.
		c.add(Calendar.DATE, -days);
		return day.format(c.getTime());
	}

	private void steps(String hour, int steps) {
		// Stores one hour of steps for the current uid and MAC; the hour must be "yyyy-MM-dd HH"
		// or it lands in no chart.
		IBraceletplusSQLiteHelper.insertSportHistory(null, uid, MAC, 1, hour, steps, 0, 0);
	}

	/** The sign shown over a date arrow. */
	private String sign(int arrow) {
		// The arrow and its sign share a parent whose child 1 is the sign text, so this reads the
		// sibling and not the arrow itself.
		return ((TextView) ((android.view.ViewGroup) user.view(arrow).getParent()).getChildAt(1)).getText().toString();
	}

	/** One line per chart: title, value shown, average shown; "-" for a hidden chart. */
	private String charts() {
		StringBuilder b = new StringBuilder();
		for (int id : CHARTS) {
			View box = user.view(id);
			// A hidden chart gives "-", which lets tests check which charts a period or firmware
			// hides, as in the week view ending "\n-\n-\n".
			if (box.getVisibility() != View.VISIBLE) {
				b.append("-\n");
				continue;
			}
			// The chart view is the box's first child and keeps its data in a private field named
			// entity, read here through reflection; an empty averageData leaves the trailing space
			// in the heart and blood-pressure lines.
			newChartEntity e = ReflectionHelpers.getField(((android.view.ViewGroup) box).getChildAt(0), "entity");
			b.append(e.title).append(' ').append(e.lastDataValue).append(' ').append(e.averageData).append('\n');
		}
		return b.toString();
	}

	@Test
	public void dayChartsShowTheStoredHistoryOfTheUserAndBand() {
		openRecords("C7M3");
		String today = daysAgo(0), yesterday = daysAgo(1);
		// Steps total 1200 + 800 = 2000; the rows for the other band and the other user would
		// raise it to 12000 if they were counted.
		steps(today + " 08", 1200);
		steps(today + " 09", 800);
		IBraceletplusSQLiteHelper.insertSportHistory(null, uid, "C80F10000099", 1, today + " 10", 5000, 0, 0);
		IBraceletplusSQLiteHelper.insertSportHistory(null, "someone", MAC, 1, today + " 10", 5000, 0, 0);
		// A night that starts at 23:00 yesterday still counts for today: each sleep row sums to
		// 3600 s, so the two rows give 120 min of sleep, and their last columns give (1200 + 1800)
		// / 60 = 50 min of deep sleep.
		IBraceletplusSQLiteHelper.insertSleepHistory(null, uid, MAC, 1, yesterday + " 23", 0, 600, 1800, 1200);
		IBraceletplusSQLiteHelper.insertSleepHistory(null, uid, MAC, 1, today + " 03", 300, 0, 1500, 1800);
		// Of the two type-1 readings the chart shows the later one, 80, not their mean of 75; the
		// type-4 row supplies 121/79.
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 70, 0, today + " 08:10:00", 1, MAC, uid);
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 80, 0, today + " 08:40:00", 1, MAC, uid);
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 121, 79, today + " 09:00:00", 4, MAC, uid);
		showRecords();

		// Every average expected below is half its total for this data, e.g. 2000 steps average
		// 1000 and 50 min deep sleep average 25.
		assertEquals(PremierRecordNewFragment.class, user.content().getClass());
		// distance and calories come from the steps, the stride (60 cm) and the weight (70 kg)
		assertEquals("Steps 2000 1000\nCalories 68 34\nDistance 1200 600\nSleep 120 60\nDeep sleep 50 25\n"
				+ "Heart rate 80.0 \nBlood pressure 121/79 \n", charts());

		user.tap(R.id.llShare);
		// Sharing starts a chooser, and the real send intent travels in its EXTRA_INTENT, which is
		// why the PNG intent is unwrapped first.
		Intent send = shadowOf(user.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
	}

	@Test
	public void periodArrowsChartThePeriodShownAndStopAtToday() {
		openRecords("C7M3");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);
		// Seven days back, then that week's Sunday; with a Sunday-first week, adding 3 days below
		// lands on Wednesday of the same week, so last week totals 8000 steps over two days
		// (average 4000).
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		steps(day.format(c.getTime()) + " 10", 3000);
		c.add(Calendar.DATE, 3);
		steps(day.format(c.getTime()) + " 10", 5000);
		c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		// month becomes "yyyy-MM-" for two months back, where two back-arrow taps in the month
		// view land; its rows total 6000 (average 3000).
		c.add(Calendar.MONTH, -1); // as two taps on the back arrow
		String month = day.format(c.getTime()).substring(0, 8);
		steps(month + "01 10", 4000);
		steps(month + "10 10", 2000);
		c.add(Calendar.YEAR, -1);
		// The same day one year earlier, reached by one year-view back tap from the date the month
		// view stopped at; the day view later shows 600 + 1000 = 1600 (average 800).
		String dayShown = day.format(c.getTime());
		steps(dayShown + " 07", 600);
		steps(dayShown + " 18", 1000);
		// Picks another day in dayShown's year but outside its month (30 December if dayShown is
		// in January, else 2 January), so it adds to the year total of 600 + 1000 + 9000 = 10600
		// but not to the day.
		steps(dayShown.substring(0, 5) + (dayShown.startsWith("01", 5) ? "12-30" : "01-02") + " 10", 9000);
		showRecords();
		String dateShown = user.text(R.id.tv_history_date);
		// On opening, the date is today and the arrows read "<" and ">".
		assertEquals("<>", sign(R.id.ivHistoryPrePage) + sign(R.id.ivHistoryNextPage));

		user.tap(R.id.ivHistoryNextPage);
		// The next arrow does nothing while today is shown.
		assertEquals(dateShown, user.text(R.id.tv_history_date));
		user.tap(R.id.ll_history_week);
		String thisWeek = user.text(R.id.tv_history_date);
		user.tap(R.id.ivHistoryPrePage);
		assertEquals("Steps 8000 4000\n", charts().substring(0, 16));
		// The week view hides the heart-rate and blood-pressure charts, giving two "-" lines at
		// the end.
		assertTrue(charts().endsWith("\n-\n-\n"));
		user.tap(R.id.ivHistoryNextPage);
		user.tap(R.id.ivHistoryNextPage);
		// The second next tap is stopped at the current week.
		assertEquals(thisWeek, user.text(R.id.tv_history_date));

		user.tap(R.id.ll_history_month);
		user.tap(R.id.ivHistoryPrePage);
		user.tap(R.id.ivHistoryPrePage);
		assertEquals("Steps 6000 3000\n", charts().substring(0, 16));
		user.tap(R.id.ll_history_year);
		user.tap(R.id.ivHistoryPrePage);
		assertEquals("Steps 10600 " , charts().substring(0, 12));
		user.tap(R.id.ll_history_day);
		// Switching to the day view keeps the date the earlier taps reached, so the day shown is
		// dayShown and not today.
		assertEquals("Steps 1600 800\n", charts().substring(0, 15));
	}

	/** Two nights of 120 min this month, one in the same month last year: the year's sleep averages are per night. */
	@Test
	public void yearSleepAverageIsPerNight() {
		openRecords("C7M3");
		String month = daysAgo(0).substring(0, 8);
		// Each row's last two columns give 3600 + 3600 s = 120 min of sleep, and its last column
		// gives 60 min of deep sleep.
		IBraceletplusSQLiteHelper.insertSleepHistory(null, uid, MAC, 1, month + "01 02", 0, 0, 3600, 3600);
		IBraceletplusSQLiteHelper.insertSleepHistory(null, uid, MAC, 1, month + "02 02", 0, 0, 3600, 3600);
		// Same month and day one year earlier, made by lowering the year digits of month.
		IBraceletplusSQLiteHelper.insertSleepHistory(null, uid, MAC, 1, (Integer.parseInt(month.substring(0, 4)) - 1) + month.substring(4) + "01 02", 0, 0, 3600, 3600);
		showRecords();
		user.tap(R.id.ll_history_year);
		String shown = charts();
		// This year has two nights, 240 min in total; its average of 120 divides by nights with
		// data, not by months or days in the year.
		assertEquals("Sleep 240 120\nDeep sleep 120 60\n-\n-\n", shown.substring(shown.indexOf("Sleep")));
		user.tap(R.id.ivHistoryPrePage);
		shown = charts();
		// Last year has one night, so total and average are both 120 min of sleep and 60 min of
		// deep sleep.
		assertEquals("Sleep 120 120\nDeep sleep 60 60\n", shown.substring(shown.indexOf("Sleep"), shown.indexOf("-")));
	}

	/** In miles the distance chart plots where it does in km, and its average is converted. */
	@Test
	public void distanceInMilesPlotsAgainstTheGoalAndConvertsTheAverage() {
		openRecords("C7M3");
		// 10000 steps at a 60 cm stride gives 6 km, the week's only day of data.
		steps(daysAgo(0) + " 10", 10000);
		showRecords();
		user.tap(R.id.ll_history_week);
		View chart = ((android.view.ViewGroup) user.view(R.id.new_distance)).getChildAt(0);
		String[] km = drawn(chart);
		// The unit is changed after the screen is up, and drawn() repeats the draw, so the second
		// capture picks up the new setting.
		IBraceletplusSQLiteHelper.addRunningData(null, "DistanceUnit", "1");
		String[] miles = drawn(chart);
		assertEquals(km[1], miles[1]);
		// 6 km times 0.6214 gives 3.728 mi, while the point heights compared above stay the same
		// as in km.
		assertEquals("Average:3.728mi", miles[0]);
	}

	/** The average text a chart draws, then the heights of its points. */
	private static String[] drawn(View v) {
		StringBuilder average = new StringBuilder(), points = new StringBuilder();
		// A Canvas subclass records the draw calls instead of painting; Bitmap.createBitmap throws
		// if the view has zero width or height, so the chart must already be laid out.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.startsWith("Average")) average.append(text);
			}

			@Override
			public void drawCircle(float x, float y, float r, Paint paint) {
				// Only each circle's y is kept, so two equal strings mean every point sits at the
				// same height.
				points.append(y).append(' ');
			}
		});
		return new String[] {average.toString(), points.toString()};
	}

	@Test
	public void heartAndBloodPressureChartsFollowTheFirmware() {
		// With this firmware model code the heart-rate chart stays shown and the blood-pressure
		// chart is removed, unlike C7M3 in the first test.
		openRecords("C7N2");
		showRecords();
		assertEquals(View.VISIBLE, user.view(R.id.new_heart).getVisibility());
		assertEquals(View.GONE, user.view(R.id.new_bloodPressure).getVisibility());
	}

	@Test
	public void historyListsShowTheStoredReadings() {
		// The history screens must now work without the static helper any main screen would have
		// set.
		BleFragmentActivity.iBraceletplusHelper = null; // a fresh process: no main screen has run
		IBraceletplusSQLiteHelper.addRunningData(null, "userid", "u7");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 72, 0, "2026-03-04 08:05:00", 16, MAC, "u7");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 64, 0, "2026-03-05 09:30:00", 16, MAC, "u7");
		// This reading is from another band, so 99 never appears in the list.
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 99, 0, "2026-03-05 10:00:00", 16, "C80F10000099", "u7");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(null, 118, 76, "2026-03-05 09:30:00", 2, MAC, "u7");
		// The heart list takes only type-16 rows, newest first, with a formatted time; the
		// blood-pressure list takes only the type-2 row and shows its stored timestamp.
		assertEquals("64 BPM 2026.03.5 09:30 AM\n72 BPM 2026.03.4 08:05 AM\n", rows(DupHeartRateHistoryActivity.class, 16));
		assertEquals("118 mmHg 76 mmHg 2026-03-05 09:30:00\n", rows(DupHealthDataActivity.class, 2));
	}

	private String rows(Class<? extends Activity> screen, int type) {
		Bundle extras = new Bundle();
		extras.putInt("type", type);
		Activity a = Robolectric.buildActivity(screen, new Intent().putExtras(extras)).setup().get();
		// The list can still be empty right after setup, so this waits up to 50 × 100 ms = 5 s of
		// host time for rows; if none arrive, rows returns "" and the assertion fails.
		for (int i = 0; i < 50 && ((ListView) a.findViewById(R.id.lvContent)).getAdapter().getCount() == 0; i++) {
			host.run(Duration.ofMillis(100));
		}
		ListView list = a.findViewById(R.id.lvContent);
		ListAdapter adapter = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for every index.
			View row = adapter.getView(i, null, list);
			b.append(((TextView) row.findViewById(R.id.ItemTitle)).getText());
			TextView min = row.findViewById(R.id.blood_min);
			// blood_min is shown only on blood-pressure rows and adds the diastolic value after
			// the title.
			if (min.getVisibility() == View.VISIBLE) b.append(' ').append(min.getText());
			b.append(' ').append(((TextView) row.findViewById(R.id.ItemDate)).getText()).append('\n');
		}
		return b.toString();
	}
}
