/*
 * Tests a run started from the slide menu's trajectory row, fed with GPS fixes. Under a zh-rCN
 * locale the row opens RunningActivity; otherwise it opens RunningGMapActivity, which first
 * prompts to turn GPS on. Fixes spaced a real second apart turn into elapsed time and distance.
 * Pausing stops both, and leaving the screen starts a 2 s location poll. Ending the run writes one
 * key row and its track points, and destroying the screen drops every GPS request. setUp grants
 * fine location, mounts external storage and stores userid "u1", and openRun must run before any
 * fix is fed.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A run from the slide menu's trajectory row, on a GPS fed by the test. */
@RunWith(RobolectricTestRunner.class)
public class RunningActivityTest {
	private Host host;
	private LocationManager gps;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gps = host.app.getSystemService(LocationManager.class);
		alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
		// Stores the userid "u1" that the saved run must carry.
		IBraceletplusSQLiteHelper.addRunningData(new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2), "userid", "u1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private ActivityController<? extends Activity> openRun() {
		UserSteps user = new UserSteps(host);
		// Row 5 is the trajectory row; the intent's type extra of 6 becomes the stored run's type.
		user.menuRow(5); // trajectory
		PremierMainActivity main = user.main;
		Intent run = shadowOf(main).getNextStartedActivity();
		assertEquals(6, run.getIntExtra("type", 0));
		try {
			// The target class is taken from the started intent, so one helper serves both map
			// screens and the locale decides which one opens.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(run.getComponent().getClassName()).asSubclass(Activity.class), run).setup();
			host.run(Duration.ZERO); // BluetoothLeService answers startLocation: the location client starts
			return c;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** A GPS fix with 5 m accuracy, metres north of 39.9 N 116.4 E, a real second after the last one. */
	private void fix(double metresNorth) throws InterruptedException {
		// The sleep is real time, not host time, because each fix is stamped with
		// System.currentTimeMillis.
		Thread.sleep(1000); // the screen drops fixes less than a second apart
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// About 111195 m make one degree of latitude (6371 km × π / 180), so fix(100) lies 100 m
		// north of fix(0).
		l.setLatitude(39.9 + metresNorth / 111195);
		l.setLongitude(116.4);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(l);
		// Each fix is followed by 5 s of host time, which counts toward the run clock.
		host.run(Duration.ofSeconds(5));
	}

	/** Pause: hold the start button for 2 s. */
	private void pause(Activity run) {
		View start = run.findViewById(R.id.llStartRunning);
		start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Holding for 2100 ms passes the 2 s hold just before the finger lifts; the visible end
		// panel confirms the run is paused.
		host.run(Duration.ofMillis(2100));
		start.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.VISIBLE, run.findViewById(R.id.llEndRunningPanel).getVisibility());
	}

	private static String text(Activity run, int id) {
		return ((TextView) run.findViewById(id)).getText().toString();
	}

	private Cursor query(String sql, String... args) {
		// Each query opens its own helper on the app database and moves to the first row, so
		// callers read columns at once.
		Cursor c = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2).getReadableDatabase().rawQuery(sql, args);
		c.moveToFirst();
		return c;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void runInChinaOnTheBaiduMapIsTimedPausedAndStoredWithItsTrack() throws Exception {
		ActivityController<? extends Activity> controller = openRun();
		Activity run = controller.get();
		assertTrue(run instanceof RunningActivity);

		run.findViewById(R.id.llStartRunning).performClick();
		fix(0);
		fix(100);
		fix(200);
		host.run(Duration.ofSeconds(15));
		// Three fixes with 5 s each plus 15 s make 30 s, and the first tick at start makes 31.
		assertEquals("00:00:31", text(run, R.id.start_walk_times)); // a first tick at once, then one a second
		// Fixes at 0, 100 and 200 m give 200 m, shown as 0.20 km.
		assertEquals("0.20", text(run, R.id.tvDistance));

		// G2: in the background the screen polls the location every 2 s
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm poll = alarms.peekNextScheduledAlarm();
		// Pausing the activity schedules a repeating alarm every 2000 ms.
		assertEquals(2000, poll.interval);
		final List<String> answers = new ArrayList<String>();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getStringExtra("type") + " " + intent.getBooleanExtra("start", false));
			}
		}, new IntentFilter("ACTION_NOTIFY_LOCATIONCLIENT_STATE"));
		alarms.fireAlarm(poll);
		host.run(Duration.ZERO);
		// Each poll broadcasts a requestLocationUpdate request with start set to true.
		assertEquals(List.of("requestLocationUpdate true"), answers);
		controller.resume();
		// Resuming cancels the poll alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// while paused the clock stops and the way walked counts for nothing
		pause(run);
		String paused = text(run, R.id.start_walk_times);
		fix(300);
		assertEquals(paused, text(run, R.id.start_walk_times));
		run.findViewById(R.id.llContinueRunning).performClick();
		fix(400);
		// Neither the fix taken while paused nor the first fix after continuing adds distance, so
		// it stays 0.20.
		assertEquals("0.20", text(run, R.id.tvDistance));
		host.run(Duration.ofSeconds(3));

		run.findViewById(R.id.llShare).performClick();
		Intent share = shadowOf(run).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());

		String pace = text(run, R.id.tvPace), kcal = text(run, R.id.tvRunningCalories);
		run.findViewById(R.id.llEndRunning).performClick();
		assertTrue(run.isFinishing());
		Cursor key = query("SELECT running_id, type, totaltime, totaldistance, closed, uid, pace, totalcalories FROM running_history_keyinfo");
		assertEquals(6, key.getInt(1));
		long seconds = key.getLong(2);
		int metres = key.getInt(3);
		assertTrue(metres > 195 && metres <= 200); // whole metres a step
		assertEquals(1, key.getInt(4));
		assertEquals("u1", key.getString(5));
		long secPerKm = 1000L * seconds / metres;
		// Pace is seconds per km from the stored time and distance; for example, 40 s over 200 m
		// gives 200 s/km, shown as 03'20".
		assertEquals(String.format("%1$02d'%2$02d\"", secPerKm / 60, secPerKm % 60), pace);
		// Calories are km × 70 × 1.036; for example, 0.2 km gives 14.504, shown as "14.50" and
		// stored as 14.
		assertEquals(new java.text.DecimalFormat(",##0.00").format(metres / 1000.0 * 70 * 1.036f), kcal);
		assertEquals(secPerKm, key.getInt(6)); // the record keeps the pace and kcal shown
		assertEquals((int) (metres / 1000.0 * 70 * 1.036f), key.getInt(7));
		Cursor track = query("SELECT COUNT(*), MAX(latitude) FROM running_history_detailinfo WHERE running_id = ?", key.getString(0));
		// Four points are stored, for the fixes at 0, 100, 200 and 400 m; the fix taken while
		// paused at 300 m is not stored, and the highest latitude is the 400 m fix.
		assertEquals(4, track.getInt(0));
		assertEquals(39.9 + 400 / 111195.0, track.getDouble(1), 1e-9);
		// Every location broadcast is addressed to the app's own package.
		assertEquals(Set.of(host.app.getPackageName()), shadowOf(host.app).getBroadcastIntents().stream() // each fix stays in the app
				.filter(i -> "CCB.ACTION_NOTIFY_LOCATION_DATA".equals(i.getAction())).map(Intent::getPackage).collect(Collectors.toSet()));
		controller.destroy(); // the screen gone, the GPS is let go
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void elsewhereTheGoogleMapScreenPromptsForGpsAndStoresTheRun() throws Exception {
		// With GPS off, the Google map screen opens with a prompt whose positive button leads to
		// the location settings.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<? extends Activity> controller = openRun();
		Activity run = controller.get();
		assertTrue(run instanceof RunningGMapActivity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(run.getString(R.string.app_access_gps_message), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ZERO);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run).getNextStartedActivity().getAction());

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is turned back on before starting, so the fixes below are accepted.
		run.findViewById(R.id.llStartRunning).performClick();
		fix(0);
		fix(100);
		String time = text(run, R.id.start_walk_times), distance = text(run, R.id.tvDistance);
		run.findViewById(R.id.llStartRunning).performClick(); // a tap while running: the run carries on
		host.run(Duration.ofSeconds(1));
		// The "HH:mm:ss" strings have equal width, so comparing them as text orders them as times.
		assertTrue(text(run, R.id.start_walk_times).compareTo(time) > 0);
		assertEquals(distance, text(run, R.id.tvDistance));
		pause(run);
		fix(200);
		run.findViewById(R.id.llContinueRunning).performClick();
		fix(300);
		assertEquals(distance, text(run, R.id.tvDistance));
		run.findViewById(R.id.llEndRunning).performClick();
		assertEquals(1, query("SELECT COUNT(*) FROM running_history_keyinfo").getInt(0));
		Cursor key = query("SELECT totaldistance, closed, totaltime, pace, totalcalories FROM running_history_keyinfo");
		// Only the 0 to 100 m leg counts: the 200 m fix comes while paused and the 300 m fix is
		// the first after continuing.
		assertTrue(key.getInt(0) > 97 && key.getInt(0) <= 100);
		assertEquals(1, key.getInt(1));
		// Integer seconds per km: 1000 × total time / distance.
		assertEquals(1000 * key.getInt(2) / key.getInt(0), key.getInt(3));
		assertEquals((int) (key.getInt(0) / 1000.0 * 70 * 1.036f), key.getInt(4));
		// Three points are stored, at 0, 100 and 300 m; the fix taken while paused is dropped.
		assertEquals(3, query("SELECT COUNT(*) FROM running_history_detailinfo").getInt(0));
		assertEquals(Set.of(run.getPackageName()), shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "CCB.ACTION_NOTIFY_LOCATION_DATA".equals(i.getAction())).map(Intent::getPackage).collect(Collectors.toSet()));
		controller.destroy();
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}
}
