/*
 * Drives the app from its launcher entry under Robolectric with native graphics and records where
 * it goes. A band is made to advertise, SplashActivity is built from the package's launch intent,
 * and each of up to five screens gets two seconds of host time, a printed name and a PNG. Host
 * steps the looper (run), hands over to whichever activity was started next (next, null when none)
 * and cleans up (stop). stop sits in finally so it runs even when a step throws.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import wristband.Band;

/**
 * The start: does the host's part and no more. It starts the server and band stand-ins, launches
 * SplashActivity as the launcher does, lets the looper run, and prints each screen it lands on
 * (activity and content fragment), saving a screenshot of it under target/.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		try {
			new Band("C8:0F:10:00:00:01").advertise();
			Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
			Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
			// Stops after five screens, or as soon as host.next finds no further activity.
			for (int step = 0; activity != null && step < 5; step++) {
				host.run(Duration.ofSeconds(2));
				show(activity, step);
				activity = host.next(activity);
			}
		} finally {
			host.stop();
		}
	}

	private static void show(Activity activity, int step) throws Exception {
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.content_pane);
		System.out.println("Screen: " + activity.getClass().getSimpleName()
				+ (fragment != null ? " / " + fragment.getClass().getSimpleName() : ""));
		View root = activity.getWindow().getDecorView();
		// Math.max keeps both sizes at least 1, because Bitmap.createBitmap rejects a zero width
		// or height, which a decor view not yet laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named by step and class: step 0 on SplashActivity gives
		// target/screen-0-SplashActivity.png; FileOutputStream fails if the target folder does not
		// exist.
		File png = new File("target/screen-" + step + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getPath());
	}
}
