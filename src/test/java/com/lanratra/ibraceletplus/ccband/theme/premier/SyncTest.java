/*
 * Checks that the band's step history reaches the database in three cases: on its own after a
 * connect, by hand from the sync screen that the records screen opens, and not at all when the
 * server refuses the band. Each test signs a user in on a fresh Host, binds a wristband.Band at
 * address A through DeviceScreenTest's helpers, and then moves steps and screens. Stored steps are
 * read back through getSportHistoryByDate for the signed-in user and today's date. The sync
 * screen's text, progress bar and close button show the outcome.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static com.lanratra.ibraceletplus.ccband.theme.premier.DeviceScreenTest.A;
import static com.lanratra.ibraceletplus.ccband.theme.premier.DeviceScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.SyncDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import wristband.Band;

/** Job C5: the band's history comes into the database after a connect and by hand from the records screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Host host;
	private ActivityController<PremierMainActivity> app;
	private PremierMainActivity main;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.signIn("ann@example.com", "secret1");
		// a new process: nothing bound or syncing yet
		PremierMainActivity.FirstStartAppByDevice = true;
		PremierMainActivity.isSyncHistory = false;
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static String rd(String key) {
		// A missing key gives null here, which is what bind waits on before the user id exists.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** Today's steps of the user and band in the database. */
	private static int stored() {
		// The band's MAC with its colons removed is the device part of the key, and today is
		// written as yyyy-MM-dd, for example 2024-03-05.
		return IBraceletplusSQLiteHelper.getSportHistoryByDate(null, rd("userid"), A.replaceAll(":", ""),
				new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 1).getStep();
	}

	/** Starts the app and binds the band on the device screen, once the profile sync has given the user an id. */
	private void bind(Band band) throws Exception {
		// The band must be advertising before the app starts, so that the start-up scan can find
		// it.
		band.advertise();
		app = DeviceScreenTest.start(host);
		main = app.get();
		DeviceScreenTest.waitFor(host, () -> rd("userid") != null);
		DeviceScreenTest.openDeviceScreen(host, main);
		DeviceScreenTest.tap(host, main, A);
	}

	/** From the device screen to home, then the step dial opens the records screen. */
	private void openRecords() {
		main.findViewById(R.id.main_tab_home_layout).performClick();
		// Each half-second run gives the tab switch time to take effect before the next view is
		// looked up on main.
		host.run(Duration.ofMillis(500));
		main.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(500));
	}

	private Activity syncByHand() {
		main.findViewById(R.id.llSyncBandData).performClick();
		Activity sync = host.next(main);
		assertTrue(sync instanceof SyncDataActivity);
		return sync;
	}

	@Test
	public void syncRunsAfterConnectingAndByHandFromTheRecordsScreen() throws Exception {
		Band band = new Band(A);
		// These 1200 steps are on the band before binding, so they can only reach the database
		// through the sync that follows the connect.
		band.walk(1200);
		bind(band);
		assertEquals(1200, stored());
		main.findViewById(R.id.main_tab_home_layout).performClick();
		host.run(Duration.ofMillis(500));
		// mCount is read by reflection and holds the count as a String, hence "1200" rather than
		// 1200.
		assertEquals("1200", ReflectionHelpers.getField(main.findViewById(R.id.home_sport_tasks), "mCount"));

		band.walk(300);
		main.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(500));
		View chart = ((ViewGroup) main.findViewById(R.id.new_step0)).getChildAt(0);
		// The 300 steps walked after the connect are not on the chart yet, because no sync has run
		// since then.
		assertEquals("1200", ReflectionHelpers.getField(chart, "lastDataValue"));
		Activity sync = syncByHand();
		// The day has no leading zero in this form, for example 2024.03.5, to match how the last
		// sync time is shown.
		String today = new SimpleDateFormat("yyyy.MM.d").format(new Date());
		assertTrue(text(sync, R.id.tvLastSyncDatetime).startsWith(today)); // the last sync, at the connect
		// While the sync runs the close button stays invisible; it becomes visible again only once
		// the sync ends or is cancelled.
		assertEquals(View.INVISIBLE, sync.findViewById(R.id.llClose).getVisibility());
		host.run(Duration.ofSeconds(2));
		assertEquals(sync.getString(R.string.app_history_data_reach_newest), text(sync, R.id.tvState));
		assertEquals(100, ((ProgressBar) sync.findViewById(R.id.pbSyncState)).getProgress());
		assertTrue(text(sync, R.id.tvLastSyncDatetime).startsWith(today));
		// 1200 from the connect plus the 300 walked since gives 1500.
		assertEquals(1500, stored());
		band.setInRange(false); // the band is taken away: the keep-alive's band check cannot reach it
		host.run(Duration.ZERO);
		host.app.startService(new Intent(host.app, BluetoothLeService.class).putExtra("cmd", "connect_test"));
		// The band is out of range, so the connect check can only fail; 11 seconds gives that
		// failure time to reach the sync screen.
		host.run(Duration.ofSeconds(11));
		assertEquals(sync.getString(R.string.state_connected_failed), text(sync, R.id.tvState));
		sync.findViewById(R.id.llClose).performClick();
		assertTrue(sync.isFinishing());
		// Robolectric does not hand a finished activity's result back to its caller by itself, so
		// the sync's intent and result code are given to main here.
		shadowOf(main).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), null); // as Android returns to the caller
		host.run(Duration.ofMillis(500));
		chart = ((ViewGroup) main.findViewById(R.id.new_step0)).getChildAt(0);
		// The chart is looked up again because the records screen may rebuild it after the result,
		// and it now shows the 1500 steps.
		assertEquals("1500", ReflectionHelpers.getField(chart, "lastDataValue"));
	}

	@Test
	public void backOnTheSyncScreenCancelsTheSync() throws Exception {
		bind(new Band(A));
		// The key has the form User_<userid>_Mac_<MAC without colons>_Last_Read_Band_Data_Time.
		String key = "User_" + rd("userid") + "_Mac_" + A.replaceAll(":", "") + "_Last_Read_Band_Data_Time";
		openRecords();
		String lastRead = rd(key);
		Activity sync = syncByHand();
		// Only the key-down half of a back press is sent, and the screen stays open and starts
		// cancelling instead of finishing.
		sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(sync.isFinishing());
		assertEquals(sync.getString(R.string.app_history_data_cancel_proceeding), text(sync, R.id.tvState));
		host.run(Duration.ofSeconds(2));
		assertEquals(sync.getString(R.string.app_history_data_canceled), text(sync, R.id.tvState));
		assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
		// A cancelled sync leaves the last-read time as it was before the sync started.
		assertEquals(lastRead, rd(key));
	}

	@Test
	public void syncIsRefusedWhileTheServerRefusesTheBand() throws Exception {
		// its owner bound the band on the server, then forgot it on this phone
		host.signIn("bob@example.com", "secret2");
		Band band = new Band(A);
		bind(band);
		main.findViewById(R.id.btDisconnect).performClick();
		host.run(Duration.ofSeconds(1));
		// The activity is torn down so that the next bind starts a new main screen under the other
		// user.
		app.pause().stop().destroy();
		host.run(Duration.ofMillis(500));

		host.signIn("ann@example.com", "secret1");
		bind(band);
		// After the server refuses the band to ann, Gear_Auth_Flag holds "2" and the band is left
		// unlinked.
		assertEquals("2", rd("Gear_Auth_Flag"));
		assertFalse(band.linked());
		app.pause().stop().destroy();
		host.run(Duration.ofMillis(500));

		// the next start connects the stored band but syncs nothing; the records screen refuses to sync it
		int before = stored();
		band.walk(300);
		app = DeviceScreenTest.start(host);
		main = app.get();
		// On the next start the stored band is connected at once, even though the server still
		// refuses it.
		assertTrue(band.linked());
		host.run(Duration.ofSeconds(2));
		// The 300 new steps are not stored, because the start connected without syncing.
		assertEquals(before, stored());
		main.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(500));
		main.findViewById(R.id.llSyncBandData).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(main.getString(R.string.app_auth_error_499), shadowOf(refused).getMessage().toString());
		Intent started; // no screen opens: only the start's permission request went out
		while ((started = shadowOf(main).getNextStartedActivity()) != null) assertNull(started.getComponent());
	}
}
