package com.lanratra.ibraceletplus.ccband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanratra.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;

/**
 * The host's part for tests and the start: what Android does around the app. It runs the server
 * stand-in, switches Bluetooth on, runs the services that the app starts (BluetoothLeService
 * gets every start intent, as Android delivers them), and opens the activities that the app
 * starts. Call stop() when done.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final StubServer server;
	private ServiceController<BluetoothLeService> ble;
	private int startId;

	public Host() throws IOException {
		server = StubServer.start();
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	public void stop() {
		server.stop();
		if (ble != null) ble.destroy();
	}

	/** A registered user with an open session, stored as LoginActivity stores a login. */
	public void signIn(String username, String password) {
		server.addUser(username, password);
		IBraceletplusSQLiteHelper h = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 2);
		IBraceletplusSQLiteHelper.addRunningData(h, "username", username);
		IBraceletplusSQLiteHelper.addRunningData(h, "", server.openSession(username));
	}

	/** Lets the main looper run for d in small steps, delivering each service start and stop on the way. */
	public void run(Duration d) {
		long steps = Math.max(1, d.toMillis() / 100);
		for (long i = 0; i < steps; i++) {
			deliverServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d.isZero() ? 0 : 100));
			try {
				Thread.sleep(d.isZero() ? 0 : 5); // lets the app's network threads answer
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		deliverServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliverServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!BluetoothLeService.class.getName().equals(i.getComponent().getClassName())) continue;
			if (ble == null) ble = Robolectric.buildService(BluetoothLeService.class).create();
			ble.get().onStartCommand(i, 0, ++startId);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (ble != null && BluetoothLeService.class.getName().equals(i.getComponent().getClassName())) {
				ble.destroy();
				ble = null;
			}
		}
	}

	public BluetoothLeService bleService() {
		return ble == null ? null : ble.get();
	}

	/** Opens the activity that {@code from} started last, as Android would, or returns null. */
	public Activity next(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) return null;
		try {
			return Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
