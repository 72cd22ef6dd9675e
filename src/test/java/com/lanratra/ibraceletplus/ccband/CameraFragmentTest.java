/*
 * Builds CameraActivity after registering two camera descriptions, the back camera at index 0 and
 * the front camera at index 1, with external storage marked as mounted. Each test then clicks the
 * screen's buttons and checks the photo files in the photo directory. It also reads the
 * MediaRecorder state and Camera parameters from the fragment's private fields by reflection, so
 * renaming mCamera or mRecorder breaks these tests.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.lanratra.ibraceletplus.ccband.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen's buttons, each bound by android:onClick to BleFragmentActivity and passed on. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
	private CameraActivity activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The front camera's 270° is what later leads to the display orientation of 90 that
		// switchCameraOpensTheOtherCamera asserts.
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private Camera camera() {
		return ReflectionHelpers.getField(activity.getFragment(), "mCamera");
	}

	private String[] photos() {
		String[] names = new File(SysUtils.createSDCardDir(CameraFragment.PHOTO_DIR)).list();
		// File.list has no fixed order. Sorting makes the order deterministic, and the trash test
		// relies on the last photo taken sorting last.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void bandShutterTakesAPhotoOnlyWithTheRemoteCameraSwitchOn() {
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).create().get();
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(main, "ibraceletplus.db", null, 2);
		// The flag is already true because setUp built a CameraActivity, so the main activity's
		// shutter broadcasts have a camera screen to reach.
		assertTrue(CameraActivity.CameraActivityIsShow);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("PREMIER.TAKE_PICTURE"));
		shadowOf(Looper.getMainLooper()).idle();
		// With the remote camera switch off, the band's shutter broadcast saves no photo.
		assertEquals(0, photos().length);

		IBraceletplusSQLiteHelper.addRunningData(helper, "Enable_Remote_Control_Camera", "true");
		// initSettings rereads the switch from running data. Without this call, the new value
		// would not be seen until the activity next loaded its settings.
		main.initSettings();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("PREMIER.TAKE_PICTURE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, photos().length);
	}

	@Test
	public void shutterSavesPhotosAndTrashRemovesTheLastOne() {
		click(R.id.camalarm_shutter);
		// The clock moves one second between the two shots, and the test expects two separate
		// files.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		click(R.id.camalarm_shutter);
		String[] taken = photos();
		assertEquals(2, taken.length);
		assertTrue(taken[0].endsWith(".jpg"));

		click(R.id.camalarm_trash);
		// The trash button deletes only the newest photo, leaving the first one in place.
		assertArrayEquals(new String[] {taken[0]}, photos());
	}

	@Test
	public void videoModeShutterStartsAndStopsARecording() {
		// The video button switches the shutter to recording. The first press starts the recorder,
		// saves no photo, and the second press releases it.
		click(R.id.camalarm_video);
		click(R.id.camalarm_shutter);
		MediaRecorder recorder = ReflectionHelpers.getField(activity.getFragment(), "mRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(0, photos().length);

		click(R.id.camalarm_shutter);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void handlersStepTheCameraParameters() {
		Camera.Parameters p = camera().getParameters();
		// With "auto" and "macro" as the only focus modes, one focus press steps auto to macro. In
		// the same way, flash steps off to auto, and exposure steps from one below the maximum to
		// the maximum.
		shadowOf(p).setSupportedFocusModes("auto", "macro");
		// The lock button toggles only when this flag marks the auto-exposure lock as supported.
		p.set("auto-exposure-lock-supported", "true");
		p.setFlashMode("off");
		p.setFocusMode("auto");
		p.setExposureCompensation(p.getMaxExposureCompensation() - 1);

		click(R.id.camalarm_flash);
		click(R.id.camalarm_focus);
		click(R.id.camalarm_exposure);
		click(R.id.camalarm_exposure_lock);
		p = camera().getParameters();
		assertEquals("auto", p.getFlashMode());
		assertEquals("macro", p.getFocusMode());
		assertEquals(p.getMaxExposureCompensation(), p.getExposureCompensation());
		assertTrue(p.getAutoExposureLock());

		// Another exposure press at the maximum wraps around to the minimum, and another lock
		// press releases the lock.
		click(R.id.camalarm_exposure);
		click(R.id.camalarm_exposure_lock);
		assertEquals(p.getMinExposureCompensation(), camera().getParameters().getExposureCompensation());
		assertFalse(camera().getParameters().getAutoExposureLock());
	}

	@Test
	public void switchCameraOpensTheOtherCamera() {
		Camera first = camera();

		click(R.id.camalarm_switch_camera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Switching releases the old camera before opening the other one. The second switch goes
		// back to camera 0.
		assertTrue(shadowOf(first).isReleased());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		click(R.id.camalarm_switch_camera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
