/*
 * Tests the band screen reached from the slide menu: scanning with pull-to-refresh, binding by
 * tapping a found band, the connection state shown elsewhere, disconnecting, and the find-band
 * call. Every test signs in through Host and resets two static flags of PremierMainActivity. The
 * package-visible helpers start, openDeviceScreen, tap and waitFor are used in that order: start
 * the main screen, open the device screen (which starts a scan), then tap an advertising band.
 * Band objects report link and ringing state for the assertions.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.ptr.PtrFrameLayout;
import wristband.Band;

/** Jobs C1-C4 on the device screen (slide menu row with tag 800): scan, bind and connect, forget, find the band. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
	/**
	 * A and B carry Band.NAME, so the screen lists them; the other names in the scan test are
	 * filtered out.
	 */
	static final String A = "C8:0F:10:00:00:01", B = "C8:0F:10:00:00:02";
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

	/** The main screen as the launcher opens it after a login. */
	static ActivityController<PremierMainActivity> start(Host host) {
		ActivityController<PremierMainActivity> app = Robolectric.buildActivity(PremierMainActivity.class).setup();
		// One second of host time lets startup work, such as reconnecting a stored band, run
		// before the caller asserts.
		host.run(Duration.ofSeconds(1));
		return app;
	}

	/** The user swipes the slide menu open and taps the band row; the screen starts a scan by itself. */
	static void openDeviceScreen(Host host, PremierMainActivity main) {
		main.openPane();
		// A 1x1 canvas is enough: drawing only advances the pane animation, and nothing in the
		// image is checked.
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 10 && !main.isOpened(); i++) {
			host.run(Duration.ofMillis(100));
			main.getWindow().getDecorView().draw(frame); // the frames that move the pane
		}
		ListView menu = ((PremierSlideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.slide_list)).getListView();
		// Row 1 is the band row; after one second the content pane must hold
		// PremierSettingDeviceInfoFragment.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		host.run(Duration.ofSeconds(1));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PremierSettingDeviceInfoFragment);
	}

	/** Taps the found band with this address, then waits until the server has authorised it. */
	static void tap(Host host, Activity main, String mac) throws InterruptedException {
		ListView list = (ListView) main.findViewById(R.id.nearby_device_listView);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches the address shown in ItemDate and clicks every matching row; with no match
			// nothing is clicked, and the wait below ends only at its bound.
			if (mac.equals(text(list.getChildAt(i), R.id.ItemDate))) list.performItemClick(list.getChildAt(i), i, i);
		}
		// Gear_Auth_Flag appears in running data once authorisation is done; one more second
		// follows so the connection can settle.
		waitFor(host, () -> IBraceletplusSQLiteHelper.getRunningData(null, "Gear_Auth_Flag", null) != null);
		host.run(Duration.ofSeconds(1));
	}

	/** A bounded wait for the app's network threads (the run's first HTTP client sets up slowly). */
	static void waitFor(Host host, BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds of 100 ms host time plus a 50 ms real sleep, about 30 s of sleeping
		// alone. It returns quietly on timeout, leaving the failure to the caller's assertions.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			host.run(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private void connect(Band band) throws Exception {
		band.advertise();
		app = start(host);
		main = app.get();
		openDeviceScreen(host, main);
		tap(host, main, band.mac);
		assertTrue(band.linked());
	}

	/** A pull on the list: the finger goes down on it and drags it down past the header. */
	private static void pull(View ptr) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, moves in 20 px steps to 400 with event times t+y, and
		// lifts at t+500, well past the header.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void pullToRefreshListsSupportedBandsStrongestFirstUntilTheScanTimesOut() {
		new Band(A).advertise();
		new Band("C8:0F:10:00:00:03", "Other Watch", "CCBDC7M3.101").advertise();
		new Band("C8:0F:10:00:00:04", "...", "CCBDC7M3.101").advertise();
		main = start(host).get();
		openDeviceScreen(host, main);
		ListView list = (ListView) main.findViewById(R.id.nearby_device_listView);
		// Three bands advertise but only the one named Band.NAME is listed; "Other Watch" and
		// "..." are dropped.
		assertEquals(1, list.getAdapter().getCount()); // names the screen does not know are left out
		assertEquals(Band.NAME, text(list.getChildAt(0), R.id.ItemTitle));
		assertEquals(A, text(list.getChildAt(0), R.id.ItemDate));

		// the scan ends after 5 s: the scanner stops and the header goes back
		PtrFrameLayout ptr = (PtrFrameLayout) main.findViewById(R.id.rotate_header_grid_view_frame);
		assertTrue(ptr.isRefreshing());
		// The 5 s scan timeout ends the refresh and unregisters every scan callback.
		host.run(Duration.ofSeconds(5));
		assertFalse(ptr.isRefreshing());
		assertTrue(shadowOf(host.app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
				.getScanCallbacks().isEmpty());

		// a band switched on since: a pull finds both, the stronger first
		new Band(B).advertise();
		pull(ptr);
		host.run(Duration.ofSeconds(1));
		assertTrue(ptr.isRefreshing());
		assertEquals(2, list.getChildCount());
		// B was switched on last yet sorts first, because rows are ordered by RSSI with the
		// strongest on top, as the ItemRssi comparison below checks.
		assertEquals(B, text(list.getChildAt(0), R.id.ItemDate));
		assertTrue(Integer.parseInt(text(list.getChildAt(0), R.id.ItemRssi)) > Integer.parseInt(text(list.getChildAt(1), R.id.ItemRssi)));
	}

	@Test
	public void aTappedBandIsBoundConnectedShownEverywhereAndReconnectsAtTheNextStart() throws Exception {
		Band band = new Band(A);
		connect(band);
		// Binding stores the address locally and registers the signed-in account as its owner on
		// the server.
		assertEquals(A, IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		assertEquals("ann@example.com", host.server.deviceOwner(A));
		String connected = main.getString(R.string.state_connected_completed);
		assertEquals(connected, text(main, R.id.tvConnectState));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llConnected).getVisibility());
		assertEquals(A, text(main, R.id.tvConnectedMac));

		// The same connected text must appear on the home tab, and again after the step area opens
		// PremierRecordNewFragment.
		main.findViewById(R.id.main_tab_home_layout).performClick();
		host.run(Duration.ofMillis(500));
		assertEquals(connected, text(main, R.id.home_connect_state));
		main.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(500));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof PremierRecordNewFragment);
		assertEquals(connected, text(main, R.id.tvConnectState));

		// Destroying the activity drops the link; the next start reconnects from the stored
		// address without any tap.
		app.pause().stop().destroy();
		host.run(Duration.ofMillis(500));
		assertFalse(band.linked());
		main = start(host).get();
		assertTrue(band.linked());
		assertEquals(connected, text(main, R.id.home_connect_state));
	}

	@Test
	public void disconnectDropsAndForgetsTheBand() throws Exception {
		Band band = new Band(A);
		connect(band);
		// The band is made to ring first, so the disconnect must also stop the ringing before the
		// link goes.
		main.findViewById(R.id.btCallBand).performClick();
		host.run(Duration.ofMillis(500));
		main.findViewById(R.id.btDisconnect).performClick();
		host.run(Duration.ofSeconds(1));
		assertFalse(band.linked());
		assertFalse(band.finding()); // the ringing band was stopped before the link went
		// The stored address is cleared, which is why the restart below does not reconnect.
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(null).getBleDeviceAddress());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.llConnected).getVisibility());
		assertEquals(main.getString(R.string.state_disconnected), text(main, R.id.tvConnectState));

		app.pause().stop().destroy();
		host.run(Duration.ofMillis(500));
		start(host);
		assertFalse(band.linked());
	}

	@Test
	public void findBandRingsTheBandUntilTappedAgainOrItsTimeIsUp() throws Exception {
		Band band = new Band(A);
		connect(band);
		View call = main.findViewById(R.id.btCallBand);
		call.performClick();
		host.run(Duration.ofSeconds(8));
		assertTrue(band.finding());
		// At 8 s the band still rings; by 9 s it has stopped by itself, so the call lasts between
		// 8 and 9 s.
		host.run(Duration.ofSeconds(1)); // the call ends by itself after about 8.2 s
		assertFalse(band.finding());

		call.performClick();
		host.run(Duration.ofSeconds(7));
		assertTrue(band.finding());
		// A tap while the band rings ends the call early.
		call.performClick();
		host.run(Duration.ofMillis(500));
		assertFalse(band.finding());

		// The third call starts 7.5 s after the second, whose own end at about 8.2 s would fall
		// 0.7 s into it; the band still ringing at 2 s shows that earlier end no longer applies.
		call.performClick(); // each call rings its whole 8 s
		host.run(Duration.ofSeconds(2));
		assertTrue(band.finding());
	}
}
