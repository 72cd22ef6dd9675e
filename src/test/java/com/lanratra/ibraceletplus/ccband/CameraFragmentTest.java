package com.lanratra.ibraceletplus.ccband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
	private CameraFragment fragment;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		fragment = new CameraFragment();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	}

	private Camera camera() {
		return ReflectionHelpers.getField(fragment, "mCamera");
	}

	private String[] photos() {
		String[] names = new File(SysUtils.createSDCardDir(CameraFragment.PHOTO_DIR)).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void shutterSavesPhotosAndTrashRemovesTheLastOne() {
		fragment.takePicture();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		fragment.takePicture();
		String[] taken = photos();
		assertEquals(2, taken.length);
		assertTrue(taken[0].endsWith(".jpg"));

		fragment.clickedTrash(null);
		assertArrayEquals(new String[] {taken[0]}, photos());
	}

	@Test
	public void videoModeShutterStartsAndStopsARecording() {
		fragment.clickedSwitchVideo(null);
		fragment.takePicture();
		MediaRecorder recorder = ReflectionHelpers.getField(fragment, "mRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(0, photos().length);

		fragment.takePicture();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void handlersStepTheCameraParameters() {
		Camera.Parameters p = camera().getParameters();
		shadowOf(p).setSupportedFocusModes("auto", "macro");
		p.set("auto-exposure-lock-supported", "true");
		p.setFlashMode("off");
		p.setFocusMode("auto");
		p.setExposureCompensation(p.getMaxExposureCompensation() - 1);

		fragment.clickedFlash(null);
		fragment.clickedFocusMode(null);
		fragment.clickedExposure(null);
		fragment.clickedExposureLock(null);
		p = camera().getParameters();
		assertEquals("auto", p.getFlashMode());
		assertEquals("macro", p.getFocusMode());
		assertEquals(p.getMaxExposureCompensation(), p.getExposureCompensation());
		assertTrue(p.getAutoExposureLock());

		fragment.clickedExposure(null);
		fragment.clickedExposureLock(null);
		assertEquals(p.getMinExposureCompensation(), camera().getParameters().getExposureCompensation());
		assertFalse(camera().getParameters().getAutoExposureLock());
	}

	@Test
	public void switchCameraOpensTheOtherCamera() {
		Camera first = camera();

		fragment.clickedSwitchCamera(null);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(first).isReleased());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		fragment.clickedSwitchCamera(null);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
