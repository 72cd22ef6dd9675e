package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.BleFragmentActivity;
import com.lanratra.ibraceletplus.ccband.CameraFragment;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import wristband.Band;

/** The main screen: home dashboard, slide menu, Back, and what it syncs with the server at start. */
@RunWith(RobolectricTestRunner.class)
public class PremierMainActivityTest {
	private static final String ANN = "ann@example.com", MAC = "C8:0F:10:00:00:07";
	private Host host;
	private IBraceletplusSQLiteHelper h;
	private PremierMainActivity a;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		h = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		host.signIn(ANN, "secret1");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void launch() {
		a = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
	}

	/** Lets the app run until done holds, giving the network threads real time. */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			host.run(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	private String data(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(h, key, "");
	}

	private Fragment content() {
		return a.getFragmentManager().findFragmentById(R.id.content_pane);
	}

	/** The texts a custom-drawn view paints. */
	private static String drawn(View v) {
		StringBuilder sb = new StringBuilder();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text).append('|');
			}
		});
		return sb.toString();
	}

	/** Opens the slide menu with a swipe from the left edge, and taps a view of it. */
	private void swipeOpen() {
		View pane = a.findViewById(R.id.sliding_pane_layout);
		long t = SystemClock.uptimeMillis();
		int y = pane.getHeight() / 2;
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		for (int x = 2; x <= pane.getWidth(); x += 20) {
			pane.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, pane.getWidth(), y, 0));
		assertTrue(a.isOpened());
	}

	private void tapMenu(View v) {
		swipeOpen();
		v.performClick();
		host.run(Duration.ofMillis(300));
	}

	private void tapRow(int position) {
		swipeOpen();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(position), position, position);
		host.run(Duration.ofMillis(300));
	}

	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run(Duration.ofMillis(300));
	}

	/** What another phone of a user sends to the member or device server. */
	private static JSONObject call(String path, String action, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example:8081" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("action_cmd", action).put("body", body).toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void homeDialsShowTodayAndOpenTheRecords() throws Exception {
		IBraceletplusSQLiteHelper.addRunningData(h, "userid", "u1");
		Calendar c = Calendar.getInstance();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String today = day.format(c.getTime());
		c.add(Calendar.DATE, -1);
		String yesterday = day.format(c.getTime());
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "", 1, today + " 00", 4321, 3000, 150);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "", 1, yesterday + " 23", 0, 0, 1800, 1800);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "", 1, today + " 00", 0, 0, 0, 3600);
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 72, 0, today + " 00:00:00", 1, "", "u1");
		launch();
		host.run(Duration.ofSeconds(1));

		assertTrue(content() instanceof PremierMainFragment);
		assertEquals(8, ((ListView) a.findViewById(android.R.id.list)).getChildCount());
		System.out.println(drawn(a.findViewById(R.id.home_sport_tasks)));
		System.out.println(drawn(a.findViewById(R.id.home_sleep_tasks)));
		System.out.println(drawn(a.findViewById(R.id.home_pluse_tasks)));
		assertTrue(drawn(a.findViewById(R.id.home_sport_tasks)).contains("4321|"));
		assertTrue(drawn(a.findViewById(R.id.home_sleep_tasks)).contains("2.0"));
		assertTrue(drawn(a.findViewById(R.id.home_pluse_tasks)).contains("72|"));

		a.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(content() instanceof PremierRecordNewFragment);
		assertEquals(1, PremierMainActivity.currentPage);
		back();
		a.findViewById(R.id.home_sleep_area).performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(content() instanceof PremierRecordNewFragment);
		assertEquals(4, PremierMainActivity.currentPage);
	}


	@Test
	public void backGoesAlongTheScreensAndFromHomeToTheBackground() {
		launch();
		host.run(Duration.ofSeconds(1));
		tapRow(2); // goals
		back();
		assertTrue(content() instanceof PremierSettingPersonCenterFragment);
		back();
		assertTrue(content() instanceof PremierMainFragment);
		tapRow(1); // device
		back();
		assertTrue(content() instanceof PremierMainFragment);
		a.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(300));
		back();
		assertTrue(content() instanceof PremierMainFragment);
		assertFalse(shadowOf(a).isTaskMovedToBack());
		back();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());
	}


	@Test
	public void aNewUserIsAddedWithTheLocalProfile() throws Exception {
		IBraceletplusSQLiteHelper.addRunningData(h, "nickname", "Ann Lee");
		IBraceletplusSQLiteHelper.addRunningData(h, "Height", "165");
		launch();
		await(() -> host.server.profile(ANN) != null);
		assertEquals("Ann Lee", host.server.profile(ANN).get("name"));
		assertEquals("165", host.server.profile(ANN).get("height"));
		assertEquals(host.server.profile(ANN).get("uid"), data("userid"));
	}

	@Test
	public void boundDevicesAreListedFromTheServer() throws Exception {
		call("/ronaldo-gearcenter", "gear_auth", new JSONObject().put("tid", data("")).put("mac_id", MAC).put("device_name", "CC%20Band"));
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "Old", "AA:AA:AA:AA:AA:AA", "Old", "");
		launch();
		await(() -> IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems().size() == 1
				&& MAC.equals(IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems().values().iterator().next().getBleDeviceAddress()));
		boolean sent = false;
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			sent |= "PREMIER.ACTION_NOTIFY_UPDATED_BINDED_DEVICE".equals(i.getAction());
		}
		assertTrue(sent);
	}

	@Test
	public void startUploadsThePositionAndStoresTheWeatherKey() throws Exception {
		IBraceletplusSQLiteHelper.addRunningData(h, "latitude", "39.9");
		IBraceletplusSQLiteHelper.addRunningData(h, "longitude", "116.4");
		launch();
		await(() -> !data("weather_key").isEmpty());
		assertEquals("39.9,116.4", data("weather_key"));
		assertEquals(ANN, host.server.positions().get(0).get("username"));
	}

	@Test
	public void aBandBoundToAnotherUserIsRefusedAndDisconnected() throws Exception {
		host.server.addUser("bobby@example.com", "pw");
		call("/ronaldo-gearcenter", "gear_auth", new JSONObject().put("tid", host.server.openSession("bobby@example.com"))
				.put("mac_id", MAC).put("device_name", "CC%20Band"));
		Band band = new Band(MAC).advertise();
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, Band.NAME, MAC, "xMan");
		launch();
		tapRow(1); // the device screen authorises the band once it is connected
		await(() -> host.server.lastRequest("gear_auth") != null && data("Gear_Auth_Flag").equals("2"));
		host.run(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
		System.out.println(text);
		assertTrue(text.contains("bob***com"));
		assertFalse(band.linked());
	}


}
