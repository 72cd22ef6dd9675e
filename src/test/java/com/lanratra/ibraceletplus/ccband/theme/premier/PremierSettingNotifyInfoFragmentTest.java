/*
 * Runs the premier main activity against a simulated band and host clock and checks that each
 * settings switch controls what reaches the band. setUp stores the band as the known device,
 * builds the main activity, advances 3 s so the band connects, drains any start prompts, and then
 * swaps the settings fragment into the content pane. Each test toggles a switch through its title
 * row and advances the clock so the resulting write or broadcast is delivered. It then reads back
 * band.setting for parameter commands or band.messages for calls, SMS and app alerts. Statics
 * survive from one test to the next, so a test resets any it depends on.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lanratra.ibraceletplus.ccband.BluetoothLeService;
import com.lanratra.ibraceletplus.ccband.CameraActivity;
import com.lanratra.ibraceletplus.ccband.CameraFragment;
import com.lanratra.ibraceletplus.ccband.EnterSleepingActivityTest;
import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.NLService;
import com.lanratra.ibraceletplus.ccband.R;
import com.lanratra.ibraceletplus.ccband.utils.ReceiverHelper;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import wristband.Band;

/** The settings screen's switches and what they let reach the band: parameters, camera shutter, calls, SMS, apps. */
@RunWith(RobolectricTestRunner.class)
public class PremierSettingNotifyInfoFragmentTest {
	/**
	 * Built fresh in every setUp and stopped in tearDown, so the clock and the simulated links
	 * never carry over between tests.
	 */
	private Host host;
	private Band band;
	private PremierMainActivity main;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		band = new Band("C0:11:22:33:44:55").advertise();
		// The device row has to exist before the activity is built, because the connection waited
		// for in the next steps is to this stored band.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(new IBraceletplusSQLiteHelper(host.app, "ibraceletplus.db", null, 2),
				Band.NAME, band.mac, "xMan");
		main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		host.run(Duration.ofSeconds(3)); // the stored band connects
		while (shadowOf(main).getNextStartedActivity() != null) ; // start prompts
		show(new PremierSettingNotifyInfoFragment());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Puts a screen into the content pane, as the menu does. */
	private void show(Fragment screen) {
		// Running the clock by zero after the commit flushes the queued transaction, so the
		// fragment's views exist before the test looks them up.
		main.getFragmentManager().beginTransaction().replace(R.id.content_pane, screen).commit();
		host.run(Duration.ZERO);
	}

	private View row(int title) {
		// Rows are found by their title text rather than their position, so the tests keep working
		// if rows are reordered or hidden.
		return EnterSleepingActivityTest.row(main.findViewById(R.id.content_pane), main.getString(title));
	}

	private void toggle(int title) {
		row(title).findViewById(R.id.switch_id).performClick();
		// Half a second gives the switch's write time to travel over the simulated link before the
		// band is read.
		host.run(Duration.ofMillis(500));
	}

	@Test
	public void raiseWristAutoDetectAndUnitReachTheBand() {
		toggle(R.string.setting_notify_Bright_Screen);
		// Raise-wrist sets the second byte of CMD_PARAMS; the unit change later in this test turns
		// {0, 1} into {1, 1}, so the first byte carries the distance unit.
		assertArrayEquals(new byte[] {0, 1}, band.setting(BluetoothLeService.CMD_PARAMS));
		toggle(R.string.automatic_detection_switch);
		// Auto detection is sent as a separate single-byte command, not inside CMD_PARAMS.
		assertArrayEquals(new byte[] {1}, band.setting(BluetoothLeService.CMD_PARAMS_FF));

		show(new PremierSettingUserInfoFragment());
		main.findViewById(R.id.llUnit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) ((ViewGroup) d.findViewById(R.id.wheel_view_wv)).getChildAt(0)).getChildAt(1).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ofMillis(500));
		assertArrayEquals(new byte[] {1, 1}, band.setting(BluetoothLeService.CMD_PARAMS));
	}

	@Test
	public void bandShutterOpensTheCameraThenTakesAPhoto() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Without this reset, the flag could still be left set by an earlier test, and the first
		// shutter press would not open the camera.
		CameraActivity.CameraActivityIsShow = false; // as in a fresh process: statics outlive other tests' screens
		toggle(R.string.setting_notify_base_function_remote_control_camera);
		// The first press opens the camera because none is showing; the second press, with the
		// camera activity running, takes the photo.
		band.pressShutter();
		host.run(Duration.ofMillis(500));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, opened).setup();
		band.pressShutter();
		host.run(Duration.ofMillis(500));
		// The photo directory is listed before the camera is destroyed, and the assertion comes
		// after teardown, so the camera is released even when the count is wrong.
		String[] photos = new File(SysUtils.createSDCardDir(CameraFragment.PHOTO_DIR)).list();
		camera.pause().stop().destroy();
		assertEquals(1, photos.length);
	}

	@Test
	public void callsAndSmsReachTheBandOnceSwitchedOn() {
		TelephonyManager phone = host.app.getSystemService(TelephonyManager.class);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		host.app.sendBroadcast(sms("Hi there"));
		host.run(Duration.ofMillis(500));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// With both switches still off, neither the ringing call nor the SMS produces any band
		// message.
		assertEquals(List.of(), band.messages());

		toggle(R.string.setting_notify_base_function_new_call);
		toggle(R.string.setting_notify_base_function_new_sms);
		for (int i = 0; i < 2; i++) { // the first call's ring and end: Android makes a new receiver for each phone-state broadcast
			new ReceiverHelper().onReceive(host.app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		// Clearing the recorded broadcasts means the count below covers only the ring that
		// follows.
		shadowOf(host.app).clearBroadcastIntents();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		host.run(Duration.ofMillis(500));
		// one report from the keep-alive service and one from ReceiverHelper, however many phone-state broadcasts came
		assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "PREMIER.NEWCALL_BROADCAST".equals(i.getAction())).count());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		host.app.sendBroadcast(sms("Hi there"));
		host.run(Duration.ofMillis(500));
		// Band messages read "1:number" for a ring, "0:" when the call ends, and "2:number:text"
		// for an SMS, in the order they arrived.
		assertEquals(List.of("1:5551234", "0:", "2:5551234:Hi there"), band.messages());
	}

	/** The SMS_RECEIVED broadcast of a text from 5551234, as a GSM deliver PDU in UCS-2. */
	private static Intent sms(String text) {
		// The fixed header is followed by a one-byte body length and then the UTF-16BE body; the
		// header is 17 bytes.
		byte[] head = {0, 4, 7, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0, 0};
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For "Hi there", the body is 8 chars × 2 = 16 bytes, so the PDU is 17 + 1 + 16 = 34
		// bytes.
		byte[] pdu = new byte[head.length + 1 + body.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		// A single byte holds a length of at most 255, so this only works for texts of up to 127
		// characters.
		pdu[head.length] = (byte) body.length;
		System.arraycopy(body, 0, pdu, head.length + 1, body.length);
		// The PDUs go in as an Object[] of byte arrays under "pdus", one element per message part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});
	}

	@Test
	public void onlySwitchedOnAppsReachTheBandAndThePromptOpensAccessSettings() {
		((View) row(R.string.message_push).getParent()).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The started intent is used to build the app-list activity directly, since Robolectric
		// only records the start.
		AppShowNotificationActivity apps = Robolectric.buildActivity(AppShowNotificationActivity.class, opened).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(apps.getString(R.string.app_access_notification_permission_title), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(Duration.ZERO);
		// Accepting the prompt starts the system's notification-listener settings, which is
		// checked by its action string.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(apps).getNextStartedActivity().getAction());

		ListView list = (ListView) apps.findViewById(R.id.lv);
		// getView(5) builds the sixth row of the app list; its first switch turns that app on.
		DupSettingAlarmClockPeriodInfoActivityTest.switches(list.getAdapter().getView(5, null, list),
				new ArrayList<CompoundButton>()).get(0).performClick(); // Whatsapp
		// The listener service is created directly and fed StatusBarNotification objects, so no
		// system binding is involved.
		NLService listener = Robolectric.buildService(NLService.class).create().get();
		// Both apps post a message, but only the switched-on one should reach the band; the ticker
		// "sender: text" is split at the colon and the space after it is dropped.
		for (String app : new String[] {"com.tencent.mm", "com.whatsapp"}) {
			Notification n = new Notification.Builder(host.app, "chat").setSmallIcon(R.drawable.ic_launcher)
					.setTicker("Ann: hello from " + app).build();
			listener.onNotificationPosted(new StatusBarNotification(app, app, 1, null, 10001, 0, n,
					Process.myUserHandle(), null, 0));
		}
		SpannableString bold = new SpannableString("Bob"); // a sender's name as a styled title
		bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
		// The ticker here is only a generic line, so the band message takes the sender from the
		// styled content title and the body from the content text, and the bold span must come
		// through as plain text.
		Notification n = new Notification.Builder(host.app, "chat").setSmallIcon(R.drawable.ic_launcher)
				.setTicker("New message").setContentTitle(bold).setContentText("see you at six").build();
		listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 2, null, 10001, 0, n,
				Process.myUserHandle(), null, 0));
		host.run(Duration.ofMillis(500));
		assertEquals(List.of("3:Ann:hello from com.whatsapp", "3:Bob:see you at six"), band.messages());
		for (ShadowLog.LogItem line : ShadowLog.getLogs()) { // the debug log is off: no message text in the system log
			assertFalse(line.msg, line.msg.contains("hello from") || line.msg.contains("see you"));
		}
	}
}
