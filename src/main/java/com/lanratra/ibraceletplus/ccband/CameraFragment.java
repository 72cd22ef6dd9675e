/*
 * Drives an android.hardware.Camera preview on a SurfaceView and captures either still JPEGs or
 * MP4 recordings into files named by the time. The camera is opened in onResume and released in
 * onPause, while the surface callbacks only track the holder. Whichever of the two arrives second
 * attaches the preview, so either order works. mCamera, mRecorder and mHolder are the shared
 * state: the public handlers that use the camera return early when mCamera is null, and a non-null
 * mRecorder marks a recording in progress. Gallery, share and trash all act on the newest jpg,
 * found by name order.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera screen shown in content_pane (menu tag 1200) and by CameraActivity. Its buttons name the
 * clicked* handlers of BleFragmentActivity, which pass here. Photos and videos go to the app folder
 * PHOTO_DIR under external storage; the "last photo" is the newest jpg there.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
	private final static String TAG = "CameraFragment";
	public final static String PHOTO_DIR = "/ccband/camera";

	/**
	 * Null while closed or after a failed open; the handlers test it before touching the camera.
	 */
	private Camera mCamera;
	/**
	 * Index passed to Camera.open; clickedSwitchCamera cycles it modulo the camera count, so with
	 * two cameras it goes 0, 1, 0.
	 */
	private int mCameraId = 0;
	/**
	 * Set only while the preview surface exists; openCamera and startRecording skip attaching a
	 * preview when it is null.
	 */
	private SurfaceHolder mHolder;
	/**
	 * Chooses between a photo and a recording on the shutter, and which idle label the shutter
	 * shows.
	 */
	private boolean bVideoMode = false;
	/**
	 * Non-null exactly while recording: takePicture uses it to toggle, and clickedSwitchCamera
	 * refuses to switch while it is set.
	 */
	private MediaRecorder mRecorder;
	/**
	 * Output of the current recording, kept so stopRecording can delete it when stop fails.
	 */
	private File mVideoFile;
	private Button btShutter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registers this fragment as the surface callback, so mHolder is filled once the surface
		// exists.
		View view = inflater.inflate(R.layout.camalarm_camera, container, false);
		((SurfaceView) view.findViewById(R.id.camalarm_preview)).getHolder().addCallback(this);
		btShutter = (Button) view.findViewById(R.id.camalarm_shutter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opening here and releasing in onPause gives the camera back while the fragment is not in
		// front.
		openCamera();
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void releaseCamera() {
		// A running recorder holds the unlocked camera, so it is stopped and the camera re-locked
		// before release; any release (pause or camera switch) therefore ends a recording.
		stopRecording();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private void openCamera() {
		try {
			// Throws when the camera is busy or missing; the catch then sets mCamera to null, so
			// the camera handlers do nothing.
			mCamera = Camera.open(mCameraId);
			setDisplayOrientation();
			// If the surface does not exist yet, surfaceCreated attaches it later.
			if (mHolder != null) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(TAG, "openCamera exception: " + e.getMessage());
			mCamera = null;
		}
	}

	/** Turns the preview upright for the screen's rotation (the camera's mount angle is its own). */
	private void setDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// getRotation gives 0..3 quarter turns, so degrees is 0, 90, 180 or 270.
		int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera is mirrored, so the sum is negated; e.g. orientation 270 with
			// rotation 90 gives (360 - 360 % 360) % 360 = 0.
			mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		} else {
			// Back camera: e.g. orientation 90 with the screen upright gives 90, and with the
			// screen at 90 gives 0.
			mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Kept for openCamera and startRecording, which may run later.
		mHolder = holder;
		try {
			// When the camera opened before the surface existed, the preview is attached and
			// started here instead.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		} catch (Exception e) {
			Log.e(TAG, "surfaceCreated exception: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With it cleared, later openCamera and startRecording calls skip the preview display.
		mHolder = null;
	}

	/** A new file in the app folder, named by the time, or null without external storage. */
	private File newFile(String ext) {
		// A zero-length result from createSDCardDir makes this return null, which savePhoto and
		// startRecording treat as nothing to do.
		String dir = SysUtils.createSDCardDir(PHOTO_DIR);
		if (dir.length() == 0) {
			return null;
		}
		// Fixed-width, zero-padded stamp with the largest unit first, so text order equals time
		// order; lastPhoto relies on this.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, name + ext);
	}

	private File lastPhoto() {
		// listFiles returns null when the folder cannot be read; that case ends in the toast
		// below.
		File[] files = new File(SysUtils.createSDCardDir(PHOTO_DIR)).listFiles();
		File last = null;
		if (files != null) {
			for (File f : files) {
				// Picks the greatest name, not the newest modification time; with the stamp names
				// that is the last capture.
				if (f.getName().endsWith(".jpg") && (last == null || f.getName().compareTo(last.getName()) > 0)) {
					last = f;
				}
			}
		}
		if (last == null) {
			// The toast is shown here, so callers only need to check for null.
			Toast.makeText(getActivity(), R.string.camalarm_no_photo, Toast.LENGTH_SHORT).show();
		}
		return last;
	}

	/** The shutter: a photo, or in video mode the start or stop of a recording. */
	public void takePicture() {
		// Also covers a failed openCamera.
		if (mCamera == null) {
			return;
		}
		if (bVideoMode) {
			// The first press starts a recording and the second stops it.
			if (mRecorder == null) {
				startRecording();
			} else {
				stopRecording();
			}
			return;
		}
		try {
			// Asynchronous: only the JPEG callback is given, and the bytes arrive in it after the
			// capture.
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					savePhoto(data);
					// The camera stops its preview after a capture, so the preview is restarted to
					// keep the viewfinder live.
					camera.startPreview();
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "takePicture exception: " + e.getMessage());
		}
	}

	private void savePhoto(byte[] data) {
		// A null file means no storage folder, and the captured bytes are dropped.
		File file = newFile(".jpg");
		if (file == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			Log.d(TAG, "photo saved " + file.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "savePhoto exception: " + e.getMessage());
		}
	}

	private void startRecording() {
		mVideoFile = newFile(".mp4");
		if (mVideoFile == null) {
			return;
		}
		try {
			// MediaRecorder.setCamera needs an unlocked camera; stopRecording locks it again.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			// MediaRecorder requires sources, then output format, then encoders, then output file,
			// all before prepare; reordering these calls makes them throw.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(mVideoFile.getAbsolutePath());
			// Without a holder no preview surface is given to the recorder.
			if (mHolder != null) {
				mRecorder.setPreviewDisplay(mHolder.getSurface());
			}
			mRecorder.prepare();
			mRecorder.start();
			// The label becomes "stop" only after start succeeded.
			btShutter.setText(R.string.camalarm_stop);
		} catch (Exception e) {
			Log.e(TAG, "startRecording exception: " + e.getMessage());
			// Releases a recorder that was built but failed to prepare or start; stop on it
			// throws, is caught there and deletes the file.
			stopRecording();
		}
	}

	private void stopRecording() {
		// Returns at once when not recording, so onPause, clickedSwitchVideo and the error path
		// can call it unconditionally.
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start leaves no usable file
			mVideoFile.delete();
		}
		// Release runs whether or not stop succeeded; the lock then returns the camera to this
		// fragment for preview and photos.
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();
		btShutter.setText(bVideoMode ? R.string.camalarm_record : R.string.camalarm_take_photo);
	}

	public void clickedGallery(View view) {
		File photo = lastPhoto();
		if (photo != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI of the jpg, shown by whatever app handles images.
			intent.setDataAndType(Uri.fromFile(photo), "image/*");
			startActivity(intent);
		}
	}

	public void clickedSwitchCamera(View view) {
		int count = Camera.getNumberOfCameras();
		// With a single camera, or while recording, the current camera stays.
		if (count < 2 || mRecorder != null) {
			return;
		}
		// The current camera is released before the next id is opened.
		releaseCamera();
		// E.g. with three cameras, id 2 becomes (2 + 1) % 3 = 0.
		mCameraId = (mCameraId + 1) % count;
		openCamera();
	}

	public void clickedSwitchVideo(View view) {
		// Any recording ends before the mode flips, so the new mode never starts with a live
		// recorder.
		stopRecording();
		bVideoMode = !bVideoMode;
		btShutter.setText(bVideoMode ? R.string.camalarm_record : R.string.camalarm_take_photo);
	}

	/** The mode after cur in the camera's list, wrapping round; null when it offers none. */
	private static String nextMode(List<String> modes, String cur) {
		if (modes == null || modes.isEmpty()) {
			return null;
		}
		// indexOf gives -1 for a mode not in the list, so that case starts at index 0; e.g. [off,
		// auto, on] with cur "on" gives (2 + 1) % 3 = 0, "off".
		return modes.get((modes.indexOf(cur) + 1) % modes.size());
	}

	public void clickedFlash(View view) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		// getSupportedFlashModes is null on a camera without flash; nextMode then returns null and
		// nothing changes.
		String mode = nextMode(p.getSupportedFlashModes(), p.getFlashMode());
		if (mode != null) {
			p.setFlashMode(mode);
			mCamera.setParameters(p);
			Toast.makeText(getActivity(), mode, Toast.LENGTH_SHORT).show();
		}
	}

	public void clickedFocusMode(View view) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		String mode = nextMode(p.getSupportedFocusModes(), p.getFocusMode());
		if (mode != null) {
			p.setFocusMode(mode);
			mCamera.setParameters(p);
			Toast.makeText(getActivity(), mode, Toast.LENGTH_SHORT).show();
		}
	}

	public void clickedShare(View view) {
		File photo = lastPhoto();
		if (photo != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
			// createChooser shows the app picker on every share.
			startActivity(Intent.createChooser(intent, getString(R.string.camalarm_share)));
		}
	}

	public void clickedTrash(View view) {
		File photo = lastPhoto();
		// The toast naming the file appears only when delete succeeded; the next lastPhoto call
		// then finds the photo before it.
		if (photo != null && photo.delete()) {
			Toast.makeText(getActivity(), photo.getName(), Toast.LENGTH_SHORT).show();
		}
	}

	/** One step up the exposure compensation, from the maximum back to the minimum. */
	public void clickedExposure(View view) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		// E.g. with a range of -3..3, value 3 steps to 4, which is above the maximum and wraps to
		// -3.
		int next = p.getExposureCompensation() + 1;
		if (next > p.getMaxExposureCompensation()) {
			next = p.getMinExposureCompensation();
		}
		p.setExposureCompensation(next);
		mCamera.setParameters(p);
		Toast.makeText(getActivity(), String.valueOf(next), Toast.LENGTH_SHORT).show();
	}

	public void clickedExposureLock(View view) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		// The lock toggles only on cameras that support it; otherwise the press does nothing.
		if (p.isAutoExposureLockSupported()) {
			p.setAutoExposureLock(!p.getAutoExposureLock());
			mCamera.setParameters(p);
		}
	}

	public void clickedSettings(View view) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters p = mCamera.getParameters();
		// Parameters are read when the button is pressed, so the dialog shows the camera id,
		// flash, focus, exposure step and lock as the camera reports them.
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.camalarm_settings)
				.setMessage(getString(R.string.camalarm_settings_text, mCameraId, p.getFlashMode(),
						p.getFocusMode(), p.getExposureCompensation(), String.valueOf(p.getAutoExposureLock())))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
