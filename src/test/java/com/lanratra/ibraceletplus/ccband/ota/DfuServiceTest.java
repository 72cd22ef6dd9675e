package com.lanratra.ibraceletplus.ccband.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wristband.DfuTarget;

@RunWith(RobolectricTestRunner.class)
public class DfuServiceTest {

	/** DfuService as the app declares it, without its notification screen (OtaActivity is not in the build yet). */
	public static class Service extends DfuBaseService {
		@Override
		protected Class<? extends Activity> getNotificationTarget() {
			return Activity.class;
		}
	}

	@Test
	public void sendsPackageToBootloaderAndCompletes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		DfuTarget target = new DfuTarget("C0:11:22:33:44:56", null);
		byte[] image = new byte[9000];
		for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
		File zip = new File(app.getExternalFilesDir(""), "CCBDC7M3.102.zip");
		Files.write(zip.toPath(), DfuTarget.makePackage("CCBDC7M3.102", image));

		final List<Integer> progress = new ArrayList<Integer>();
		final int[] error = { 0 };
		IntentFilter filter = new IntentFilter(DfuBaseService.BROADCAST_PROGRESS);
		filter.addAction(DfuBaseService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int v = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
				if (DfuBaseService.BROADCAST_ERROR.equals(intent.getAction())) error[0] = v; else progress.add(v);
			}
		}, filter);

		// as OtaActivity.startOtaService starts it
		DfuServiceInitiator initiator = new DfuServiceInitiator("C0:11:22:33:44:56")
				.setForeground(false)
				.setDisableNotification(true)
				.setKeepBond(false);
		initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		initiator.setZip(null, zip.getAbsolutePath());
		initiator.start(app, Service.class);

		// the host runs the started service
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 30000;
		while (error[0] == 0 && !progress.contains(DfuBaseService.PROGRESS_COMPLETED) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals(0, error[0]);
		assertEquals(Integer.valueOf(DfuBaseService.PROGRESS_COMPLETED), progress.get(progress.size() - 1));
		assertTrue(progress.contains(100));
		assertArrayEquals(image, target.image());
		assertEquals("CCBDC7M3.102", target.version());
	}
}
