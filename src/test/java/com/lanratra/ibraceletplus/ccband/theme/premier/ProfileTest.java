/*
 * Signs a user in on the host's simulated server, opens the profile from the slide menu, and
 * checks that edits are stored locally and uploaded when the user leaves. Helpers wrap the
 * repeated steps. leave taps the menu button and waits for the server to see user_update, and
 * pickers fills the NumberPicker dialogs. avatarFrom and answer drive the pick, capture and crop
 * chain through recorded activity starts and replayed results. MediaStandIn is registered as the
 * media-store provider so that a camera capture has a content Uri to write to. A last test opens
 * the bound-devices row and reads back each list row.
 */
package com.lanratra.ibraceletplus.ccband.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanratra.ibraceletplus.ccband.Host;
import com.lanratra.ibraceletplus.ccband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.ccband.LoginActivity;
import com.lanratra.ibraceletplus.ccband.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** E1 profile from the slide menu's user row, E2 its bound-devices row. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * This account is both signed in and read back from the server's stored profiles.
	 */
	private static final String USER = "paul@example.com";
	private Host host;
	private UserSteps user;

	@Before
	public void setUp() throws Exception {
		// Storage has to be mounted before the host starts so that photo and avatar files can be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		host.signIn(USER, "secret1");
		user = new UserSteps(host);
		user.openMenu();
		user.main.findViewById(R.id.menu_userinfo_layout).performClick();
		// until keeps advancing the host until the profile fragment is the content, because the
		// menu row opens it asynchronously.
		user.until(() -> user.content() instanceof PremierSettingUserInfoFragment);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private static String rd(String key) {
		// Passes a null helper and returns null, not "", when the key is absent.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, null);
	}

	/** Leaves the profile for the person centre and returns the profile the server then holds. */
	private Map<String, Object> leave() {
		user.tap(R.id.llMenu);
		// The profile is uploaded only when the user leaves, so the wait ends when the server has
		// recorded a user_update request.
		user.until(() -> host.server.lastRequest("user_update") != null);
		return host.server.profile(USER);
	}

	private void pickers(int... values) {
		// Callers pass three values for a birthday (year, month, day) or two for a height in feet
		// and inches; the count alone picks which pickers to fill.
		int[] ids = values.length == 3 ? new int[] {R.id.wheel_view_wv_year, R.id.wheel_view_wv_month, R.id.wheel_view_wv_day}
				: new int[] {R.id.wheel_view_wv_feet, R.id.wheel_view_wv_inch};
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) UserSteps.dialog().findViewById(ids[i])).setValue(values[i]);
		}
		// The values only take effect when the dialog's OK is pressed.
		user.ok();
	}

	@Test
	public void metricWheelsAreStoredAndUploadedOnLeaving() {
		user.wheel(R.id.llHeight, "180");
		user.wheel(R.id.llWeight, "75");
		user.wheel(R.id.llStepStride, "70");
		// The labels show one decimal and the unit, while the store keeps two decimals: 180
		// appears as "180.0 cm" and is stored as "180.00".
		assertEquals(Arrays.asList("180.0 cm", "75.0 kg", "70.0 cm"),
				Arrays.asList(user.text(R.id.etHeight), user.text(R.id.tvWeight), user.text(R.id.tvStepStride)));
		assertEquals(Arrays.asList("180.00", "75.00", "70.00"), Arrays.asList(rd("Height"), rd("Weight"), rd("StepStride")));

		Map<String, Object> p = leave();
		// On the server, the same values sit under height, weight and stride, formatted as they
		// are stored.
		assertEquals(Arrays.asList("180.00", "75.00", "70.00"), Arrays.asList(p.get("height"), p.get("weight"), p.get("stride")));
	}

	@Test
	public void nameGenderBirthdayAndImperialUnitsAreStoredInMetricAndUploaded() {
		((EditText) user.view(R.id.etNickName)).setText("Paula");
		// The premier profile stores female as "2", unlike the standalone activity, which stores
		// "0".
		user.tap(R.id.ivFemale);
		user.tap(R.id.llBirthday);
		pickers(1990, 7, 21);
		user.wheel(R.id.llUnit, "Imperial");
		user.tap(R.id.llHeight);
		// 5 ft 9 in is 69 in × 2.54 = 175.26 cm, which is stored as "175.3"; 165 lb × 0.45359237
		// gives "74.84" kg, and 28 in × 2.54 gives "71.12" cm.
		pickers(5, 9);
		user.wheel(R.id.llWeight, "165.0");
		user.wheel(R.id.llStepStride, "28.0");
		assertEquals(Arrays.asList("1990-07-21", "5 ft 9 in", "165.0 lb", "28.0 in"), Arrays.asList(user.text(R.id.tvBirthday),
				user.text(R.id.tvHeight), user.text(R.id.tvWeight), user.text(R.id.tvStepStride)));
		// Imperial is stored as DistanceUnit "1", and every measurement is kept in metric whatever
		// unit is displayed.
		assertEquals(Arrays.asList("Paula", "2", "1990-07-21", "1", "175.3", "74.84", "71.12"), Arrays.asList(rd("nickname"),
				rd("Gender"), rd("Birthday"), rd("DistanceUnit"), rd("Height"), rd("Weight"), rd("StepStride")));

		Map<String, Object> p = leave();
		assertEquals(Arrays.asList("Paula", 2, "1990-07-21", "175.3", "74.84", "71.12"), Arrays.asList(p.get("name"),
				((Number) p.get("gender")).intValue(), p.get("birth"), p.get("height"), p.get("weight"), p.get("stride")));
	}

	private static void jpeg(File f, int w, int h) throws IOException {
		// Missing parent directories are created first, and the bitmap is blank because only its
		// size matters to the tests.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Taps the avatar and picks the source (0 album, 1 camera); returns the request the app made. */
	private IntentForResult avatarFrom(int source) {
		user.tap(R.id.civUserIcon);
		// Clicks item 0 for the album or 1 for the camera in the chooser dialog.
		shadowOf(UserSteps.dialog()).clickOnItem(source);
		host.run(Duration.ofMillis(300));
		// Returns and removes the next recorded request, which is the pick or capture intent this
		// choice started.
		return shadowOf(user.main).getNextStartedActivityForResult();
	}

	private void answer(IntentForResult request, Intent result) {
		// The recorded intent is replayed with RESULT_OK so that it reaches the activity's
		// onActivityResult with its original request code.
		shadowOf(user.main).receiveResult(request.intent, Activity.RESULT_OK, result);
		host.run(Duration.ofMillis(300));
	}

	private int uploadedWidth() {
		byte[] img = host.server.avatar(USER);
		// Returns 0 while nothing has been uploaded, so the until checks below can simply compare
		// widths.
		return img == null ? 0 : BitmapFactory.decodeByteArray(img, 0, img.length).getWidth();
	}

	/** The host's media store: indexes the camera's output file, as Android 10 and earlier do for file Uris. */
	public static class MediaStandIn extends ContentProvider {
		private int count;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The pre-increment makes the first Uri end in 1 and gives every later call a distinct
			// id.
			Uri uri = Uri.parse("content://media/external/images/media/" + ++count);
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(path);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void avatarFromAlbumOrCameraIsCroppedAndUploaded() throws IOException {
		// Registering under MediaStore.AUTHORITY makes the app's resolver calls reach this
		// provider.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		IntentForResult pick = avatarFrom(0);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
		jpeg(photo, 300, 200);
		answer(pick, new Intent().setData(Uri.fromFile(photo)));
		IntentForResult crop = shadowOf(user.main).getNextStartedActivityForResult();
		// The album path crops the picked file itself, and the crop result's "data" bitmap, 160 px
		// wide, is what gets uploaded.
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		answer(crop, new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
		user.until(() -> uploadedWidth() == 160);
		assertEquals(160, uploadedWidth());

		IntentForResult shoot = avatarFrom(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		Uri shot = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writing through the content Uri the app supplied reaches a file via the registered
		// supplier, just as a camera app's output would.
		try (OutputStream out = host.app.getContentResolver().openOutputStream(shot)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		answer(shoot, new Intent());
		crop = shadowOf(user.main).getNextStartedActivityForResult();
		File taken = new File(crop.intent.getData().getPath());
		// The crop's input is a file path, and its width of 640 shows that the captured bytes
		// reached that file.
		assertEquals(640, BitmapFactory.decodeFile(taken.getPath()).getWidth());
		// the crop app writes its result to the output it was given and returns no bitmap
		jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 120, 120);
		answer(crop, null);
		user.until(() -> uploadedWidth() == 120);
		assertEquals(120, uploadedWidth());
		// The cropped avatar is saved as headimg.jpg in the same directory as the captured photo.
		assertEquals(120, BitmapFactory.decodeFile(taken.getParent() + "/headimg.jpg").getWidth());
	}

	@Test
	public void cancelledOrUnsavableAvatarsLeaveTheProfileWorking() throws IOException {
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		IntentForResult shoot = avatarFrom(1);
		shadowOf(user.main).receiveResult(shoot.intent, Activity.RESULT_CANCELED, null);
		host.run(Duration.ofMillis(300));
		// A cancelled capture must not start a crop, so whatever starts next is not the crop
		// action.
		assertNotEquals("com.android.camera.action.CROP", shadowOf(user.main).getNextStartedActivityForResult().intent.getAction()); // no crop of an old photo

		IntentForResult pick = avatarFrom(0);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
		jpeg(photo, 300, 200);
		answer(pick, new Intent().setData(Uri.fromFile(photo)));
		// Cancelling the crop of a picked photo leaves the server with no avatar.
		shadowOf(user.main).receiveResult(shadowOf(user.main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		host.run(Duration.ofMillis(300));
		assertNull(host.server.avatar(USER));

		// the avatar's file cannot be written
		new File(Environment.getExternalStorageDirectory(), "ccband/imgs/headimg.jpg").mkdirs();
		answer(avatarFrom(0), new Intent().setData(Uri.fromFile(photo)));
		answer(shadowOf(user.main).getNextStartedActivityForResult(),
				new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
		assertTrue(user.content() instanceof PremierSettingUserInfoFragment);
	}

	@Test
	public void loggingOutAfterAnEditUploadsTheEditThenClearsTheUser() {
		((EditText) user.view(R.id.etNickName)).setText("Paula");
		user.tap(R.id.llLogin);
		// Logging out with an unsaved edit uploads that edit before the user is cleared.
		user.until(() -> host.server.profile(USER) != null && "Paula".equals(host.server.profile(USER).get("name")));
		assertEquals("Paula", host.server.profile(USER).get("name"));
		// The extra 3 s lets the logout finish before the next activity is checked.
		host.run(Duration.ofSeconds(3));
		assertNull(rd(""));
		assertTrue(host.next(user.main) instanceof LoginActivity);
	}

	private void changePassword(String old, String pwd) {
		user.tap(R.id.llChangePwd);
		// Each pair is a field id and a flag: 0 takes the old password, and 1 takes the new one
		// for both new-password fields.
		for (int[] f : new int[][] {{R.id.etOldPwd, 0}, {R.id.etNewPwd, 1}, {R.id.etNewPwd2, 1}}) {
			((TextView) UserSteps.dialog().findViewById(f[0])).setText(f[1] == 0 ? old : pwd);
		}
		// Resetting the toasts makes the wait below stop only at this attempt's toast.
		ShadowToast.reset();
		user.ok();
		user.until(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void changePasswordNeedsTheRightOldPassword() {
		changePassword("wrong-old", "newsecret");
		assertEquals(user.main.getString(R.string.app_change_password_error_499), ShadowToast.getTextOfLatestToast());
		changePassword("secret1", "newsecret");
		assertEquals(user.main.getString(R.string.app_change_password_success), ShadowToast.getTextOfLatestToast());
		// After the successful change, the old password is wrong, so the third attempt gets the
		// same error as the first.
		changePassword("secret1", "another1");
		assertEquals(user.main.getString(R.string.app_change_password_error_499), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void boundDevicesRowListsTheBoundBands() {
		// Both devices are bound before the row is opened so the list is built with them; the list
		// keeps the order they were inserted in.
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(null, "CC Band", "C8:0F:10:00:00:01", "Left wrist", "2026-01-05 10:00:00");
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(null, "CC Band", "C8:0F:10:00:00:02", "Spare", "2026-02-07 18:30:00");
		user.tap(R.id.llBindedDevices);
		assertEquals(PremierManageBindedDeviceInfoFragment.class, user.content().getClass());
		ListView list = user.view(R.id.binded_devices_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so no recycled view can hide a
			// binding error.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] {R.id.binded_device_name, R.id.binded_device_alias, R.id.binded_device_mac, R.id.binded_device_time}) {
				// Fields are joined with ", ", and each row ends with a newline after its time
				// field.
				rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.binded_device_time ? "\n" : ", ");
			}
		}
		assertEquals("CC Band, Left wrist, C8:0F:10:00:00:01, 2026-01-05 10:00:00\n"
				+ "CC Band, Spare, C8:0F:10:00:00:02, 2026-02-07 18:30:00\n", rows.toString());
	}
}
