/*
 * Tests the main screen with a signed-in user: the home dials, the slide menu and bar buttons,
 * Back, and the calls the screen makes to the server when it starts. setUp opens a database helper
 * on the app's file before sign-in, so tests can seed running data and history. launch then builds
 * the screen through UserSteps, which is why seeding always comes first. call plays another phone
 * writing to the server, await gives the background network threads real time, and drawn reads the
 * text that custom views paint.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.CameraFragment;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import wristband.Band;

/** The main screen: home dashboard, slide menu, Back, and what it syncs with the server at start. */
@RunWith(RobolectricTestRunner.class)
public class PremierMainActivityTest {
	private static final String ANN = "ann@example.com", MAC = "C8:0F:10:00:00:07";
	private Host host;
	private IBraceletplusSQLiteHelper h;
	private UserSteps user;
	private PremierMainActivity a;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		h = new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2);
		host.signIn(ANN, "secret1");
	}

	private void launch() {
		user = new UserSteps(host);
		a = user.main;
	}

	@After
	public void tearDown() {
		// lets the device screen's scan and pull-to-refresh header come to their end first: stop()
		// idles the looper without letting time pass
		host.run(Duration.ofSeconds(6));
		host.stop();
	}

	/** Lets the app run until done holds, giving the network threads real time. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Each of up to 200 turns sleeps 50 ms of real time and moves the app's clock 100 ms, so
		// the wait ends within about 10 real seconds. The closing assertion fails the test if done
		// never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			host.run(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	private String data(String key) {
		// The empty default lets callers compare strings with equals without a null check on
		// missing keys.
		return IBraceletplusSQLiteHelper.getRunningData(h, key, "");
	}

	/** The texts a custom-drawn view paints. */
	private static String drawn(View v) {
		StringBuilder sb = new StringBuilder();
		// The canvas subclass records each drawText(String, float, float, Paint) call as the text
		// plus '|', so "|4321|" matches a text drawn between two others and "72|" matches the
		// first text drawn. Other drawText overloads are not recorded. The view must already be
		// laid out, because createBitmap rejects a zero width or height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				sb.append(text).append('|');
			}
		});
		return sb.toString();
	}

	private void tapMenu(int id) {
		user.openMenu();
		((ListView) a.findViewById(android.R.id.list)).getChildAt(0).findViewById(id).performClick();
		host.run(Duration.ofMillis(300));
	}

	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run(Duration.ofMillis(300));
	}

	/** What another phone of a user sends to the member or device server. */
	private static JSONObject call(String path, String action, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example:8081" + path).openConnection();
		// setDoOutput makes the request a POST carrying the action name and body as one JSON
		// object. getInputStream throws on an error status, so a refused call fails the test
		// rather than returning.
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
		// Today's sport row supplies the 4321 the step dial must draw.
		IBraceletplusSQLiteHelper.insertSportHistory(h, "u1", "", 1, today + " 00", 4321, 3000, 150);
		// The expected 2.0h matches 7200 s, the sum of the last two values across both sleep rows.
		// The row begun at hour 23 yesterday therefore counts toward today.
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "", 1, yesterday + " 23", 0, 0, 1800, 1800);
		IBraceletplusSQLiteHelper.insertSleepHistory(h, "u1", "", 1, today + " 00", 0, 0, 0, 3600);
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 72, 0, today + " 00:00:00", 1, "", "u1");
		launch();

		assertTrue(user.content() instanceof PremierMainFragment);
		// The slide menu list shows eight rows.
		assertEquals(8, ((ListView) a.findViewById(android.R.id.list)).getChildCount());
		assertTrue(drawn(a.findViewById(R.id.home_sport_tasks)).contains("|4321|"));
		assertTrue(drawn(a.findViewById(R.id.home_sleep_tasks)).contains("|2.0h|"));
		assertTrue(drawn(a.findViewById(R.id.home_pluse_tasks)).startsWith("72|"));

		a.findViewById(R.id.home_sleep_area).performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(user.content() instanceof PremierRecordNewFragment);
		// currentPage records which record tab opened: 4 for the sleep area and 1 for the step
		// area.
		assertEquals(4, PremierMainActivity.currentPage);
		back();
		a.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(user.content() instanceof PremierRecordNewFragment);
		assertEquals(1, PremierMainActivity.currentPage);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void homeTitleAndConnectionStateDoNotOverlap() throws Exception {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "CC Band", MAC, "");
		new Band(MAC).advertise();
		launch();
		TextView state = a.findViewById(R.id.home_connect_state);
		await(() -> state.getText().toString().equals(a.getString(R.string.state_connected_completed)));
		View title = ((ViewGroup) state.getParent()).getChildAt(0);
		// The title, the first child of the state's parent, must end at or before the point where
		// the state text starts.
		assertTrue(title.getRight() <= state.getLeft());
	}

	@Test
	public void menuRowsAndBarButtonsOpenTheirScreens() {
		launch();
		// Each pair is a menu row and the fragment class it must put in the content pane. Row 5 is
		// left out because it starts an activity instead.
		Object[][] rows = { { 1, PremierSettingDeviceInfoFragment.class }, { 2, PremierGoalSettingFragment.class },
				{ 3, PremierSettingNotifyInfoFragment.class }, { 4, CameraFragment.class }, { 6, PremierRecordNewFragment.class },
				{ 7, PremierAboutFragment.class } };
		for (Object[] row : rows) {
			user.menuRow((Integer) row[0]);
			assertEquals(row[1], user.content().getClass());
		}
		// The queue is cleared first so that the next started intent is the one row 5 fires, not
		// one queued by launch.
		shadowOf(a).clearNextStartedActivities();
		user.menuRow(5);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals(RunningGMapActivity.class.getName(), run.getComponent().getClassName());
		// The extra "type" must be 6; 0 is the fallback if the extra is missing.
		assertEquals(6, run.getIntExtra("type", 0));

		tapMenu(R.id.menu_home_layout);
		assertTrue(user.content() instanceof PremierMainFragment);
		tapMenu(R.id.menu_userinfo_layout);
		assertTrue(user.content() instanceof PremierSettingUserInfoFragment);
		tapMenu(R.id.civSetting);
		assertTrue(user.content() instanceof PremierSettingNotifyInfoFragment);
		tapMenu(R.id.civCamera);
		assertTrue(user.content() instanceof CameraFragment);
		tapMenu(R.id.civUser);
		assertTrue(user.content() instanceof PremierSettingUserInfoFragment);
	}

	@Test
	public void backGoesAlongTheScreensAndFromHomeToTheBackground() {
		launch();
		user.menuRow(2); // goals
		back();
		assertTrue(user.content() instanceof PremierSettingPersonCenterFragment);
		back();
		assertTrue(user.content() instanceof PremierMainFragment);
		user.menuRow(1); // device
		back();
		assertTrue(user.content() instanceof PremierMainFragment);
		a.findViewById(R.id.home_step_area).performClick();
		host.run(Duration.ofMillis(300));
		back();
		assertTrue(user.content() instanceof PremierMainFragment);
		assertFalse(shadowOf(a).isTaskMovedToBack());
		back();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());
	}

	@Test
	public void profileAndAvatarComeFromTheServer() throws Exception {
		// The same running-data entry the app holds is sent as tid, so the seeded profile and
		// photo belong to the signed-in account.
		String tid = data("");
		// The name is sent with %20 and must come back decoded, with a space, in nickname.
		call("/ronaldo-member", "user_add", new JSONObject().put("tid", tid).put("uid", "u-ann").put("name", "Ann%20Lee")
				.put("gender", 0).put("height", "165").put("weight", "55").put("stride", "62").put("birth", "1990-05-04"));
		// A blank 7×5 PNG, base64-encoded, gives the screen an avatar it can decode.
		BufferedImage img = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		call("/ronaldo-member", "user_headimg_upload", new JSONObject().put("tid", tid)
				.put("img", Base64.getEncoder().encodeToString(png.toByteArray())));
		launch();
		await(() -> data("Height").equals("165"));
		assertEquals("u-ann", data("userid"));
		assertEquals("Ann Lee", data("nickname"));
		assertEquals("0", data("Gender"));
		assertEquals("1990-05-04", data("Birthday"));
		await(() -> {
			ImageView avatar = (ImageView) ((ListView) a.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.civUser);
			// A value of -1 means the drawable was not made from a resource id, so the downloaded
			// photo has replaced the layout's image.
			return shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1; // the photo in place of the layout's image
		});
		// The photo is also saved as headimg.jpg under the imgs folder on external storage.
		assertTrue(new File(SysUtils.createSDCardDir("/ccband/imgs"), "headimg.jpg").exists());
	}

	@Test
	public void anExpiredSessionAsksToLogInAgain() throws Exception {
		host.server.expireSessions(ANN);
		launch();
		// await holds until Gear_Auth_Flag reads 2, and only then is the error dialog read.
		await(() -> data("Gear_Auth_Flag").equals("2"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.error_41004), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		shadowOf(a).clearNextStartedActivities();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofMillis(300));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After the positive button, the empty-key entry reads as the default, so it was removed
		// or emptied.
		assertEquals("", data(""));
	}

	@Test
	public void aNewUserIsAddedWithTheLocalProfile() throws Exception {
		IBraceletplusSQLiteHelper.addRunningData(h, "nickname", "Ann Lee");
		IBraceletplusSQLiteHelper.addRunningData(h, "Height", "165");
		launch();
		// The profile appears on the server only after start uploads the seeded nickname and
		// height. The uid the server assigns is stored back as userid.
		await(() -> host.server.profile(ANN) != null);
		assertEquals("Ann Lee", host.server.profile(ANN).get("name"));
		assertEquals("165", host.server.profile(ANN).get("height"));
		assertEquals(host.server.profile(ANN).get("uid"), data("userid"));
	}

	@Test
	public void boundDevicesAreListedFromTheServer() throws Exception {
		// The server holds one bound band and the phone an older one. After start, the local list
		// must hold only the server's band, so the old row is dropped and a device-updated
		// broadcast must have gone out.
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
		IBraceletplusSQLiteHelper.addRunningData(h, "latitude", "-33.4");
		IBraceletplusSQLiteHelper.addRunningData(h, "longitude", "-70.6");
		launch();
		await(() -> !data("weather_key").isEmpty());
		// Latitude and longitude are joined with a comma into weather_key, and the position upload
		// carries the signed-in username.
		assertEquals("-33.4,-70.6", data("weather_key"));
		assertEquals(ANN, host.server.positions().get(0).get("username"));
	}

	@Test
	public void aBandBoundToAnotherUserIsRefusedAndDisconnected() throws Exception {
		host.server.addUser("bobby@example.com", "pw");
		// Another account binds the band first through its own session, so the later bind by the
		// signed-in user is refused.
		call("/ronaldo-gearcenter", "gear_auth", new JSONObject().put("tid", host.server.openSession("bobby@example.com"))
				.put("mac_id", MAC).put("device_name", "CC%20Band"));
		Band band = new Band(MAC).advertise();
		launch();
		DeviceScreenTest.openDeviceScreen(host, a);
		DeviceScreenTest.tap(host, a, MAC); // binds the band, which the server then refuses
		assertEquals("2", data("Gear_Auth_Flag"));
		Map<?, ?> sent = (Map<?, ?>) host.server.lastRequest("gear_auth").get("body");
		assertEquals(data(""), sent.get("tid"));
		assertEquals(MAC, sent.get("mac_id"));
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text);
		// The message masks the other account as its first three and last three characters around
		// ***.
		assertEquals(a.getString(R.string.error_42003, "bob***com"), text.getText().toString());
		// A refused bind also drops the band link, not just reports the refusal.
		assertFalse(band.linked());
	}

	@Test
	public void musicPickerStoresTheChosenApp() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.player";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.nonLocalizedLabel = "Player";
		shadowOf(host.app.getPackageManager()).installPackage(p);
		launch();
		user.menuRow(3); // settings
		// The music switch sits in the same row as a.tvMusic, and clicking it opens the app
		// chooser a.adUser.
		View row = (View) a.tvMusic.getParent();
		row.findViewById(R.id.switch_id).performClick();
		host.run(Duration.ofMillis(300));
		assertTrue(a.adUser.isShowing());
		ListAdapter apps = a.adUser.getListView().getAdapter();
		// Each item is a map holding a packageName, and the loop clicks the one that matches the
		// installed package.
		for (int i = 0; i < apps.getCount(); i++) {
			if ("com.example.player".equals(((Map<?, ?>) apps.getItem(i)).get("packageName"))) {
				shadowOf(a.adUser).clickOnItem(i);
			}
		}
		assertEquals("com.example.player", data("P_ENABLE_REMOTE_PACKAGENAME_MUSIC"));
	}

	@Test
	public void gpsOffDialogOpensLocationSettings() throws Exception {
		// With GPS turned off, launch shows a dialog whose neutral button opens the system
		// location settings.
		shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		shadowOf(a).clearNextStartedActivities();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.run(Duration.ofMillis(300));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}
}
