/*
 * Shows a full-screen CameraFragment and lets the band's shutter key take a photo. onResume and
 * onPause keep a static reference to the screen that is in front, and takePicture goes through
 * that reference.
 */
package com.lanratra.ibraceletplus.ccband;

import android.os.Bundle;

/**
 * The camera screen that the band's shutter button opens (PremierMainActivity.capturePicture) and
 * the person centre starts. It hosts a CameraFragment, so the layout's clicked* handlers of
 * BleFragmentActivity serve here too.
 */
public class CameraActivity extends BleFragmentActivity {
	/**
	 * This is true only between onResume and onPause, so other code can see whether the camera is
	 * in front.
	 */
	public static boolean CameraActivityIsShow = false;
	private static CameraActivity shownActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The band service belongs to the main screen and must outlive this one.
		bStopService = false;
		CameraFragment cameraFragment = new CameraFragment();
		// The fragment replaces the window's content root, so this screen needs no layout of its
		// own.
		getFragmentManager().beginTransaction().replace(android.R.id.content, cameraFragment).commit();
		setFragment(cameraFragment);
		setmCurFragmentName("CameraFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		shownActivity = this;
		CameraActivityIsShow = true;
	}

	@Override
	protected void onPause() {
		CameraActivityIsShow = false;
		shownActivity = null;
		super.onPause();
	}

	/** Takes a photo (or starts or stops a recording) through the screen in front. */
	public static void takePicture() {
		// When no camera screen is resumed, the request is dropped silently. The null view stands
		// in for a clicked button.
		if (shownActivity != null) {
			shownActivity.clickedTakePhoto(null);
		}
	}
}
