/*
 * Plays Android's part around the app under test. The constructor starts StubServer and switches
 * on both the Bluetooth adapter and the LE feature. run advances the main looper in 100 ms slices,
 * and between slices hands each service start or stop the app requested to one controller per
 * service. next opens the activity another activity started. Services are created on their first
 * start intent and dropped on a stop intent, so bleService returns null until the app has started
 * BluetoothLeService.
 */
package com.lanratra.ibraceletplus.ccband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanratra.ibraceletplus.ccband.ota.DfuService;
import com.lanratra.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for tests and the start: what Android does around the app. It runs the server
 * stand-in, switches Bluetooth (LE) on, runs the services that the app starts (BluetoothLeService
 * and KeepAliveService get every start intent, as Android delivers them; DfuService, an
 * IntentService, works on its own thread), and opens the activities that the app starts. Call
 * stop() when done.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final StubServer server;
	private ServiceController<BluetoothLeService> ble;
	private ServiceController<KeepAliveService> keepAlive;
	/**
	 * A new controller is built for every DfuService start. All of them are kept so that stop can
	 * destroy each one.
	 */
	private final List<ServiceController<DfuService>> dfu = new ArrayList<ServiceController<DfuService>>();
	/**
	 * One counter for all services, so start ids never repeat across BluetoothLeService,
	 * KeepAliveService and DfuService.
	 */
	private int startId;

	public Host() throws IOException {
		server = StubServer.start();
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	public void stop() {
		server.stop();
		idleFor(1000); // lets a view that a failed test left moving come to rest; a service's destroy runs the looper with no time passing
		// The services are destroyed only after the server has stopped and the looper has settled.
		if (ble != null) ble.destroy();
		if (keepAlive != null) keepAlive.destroy();
		for (ServiceController<DfuService> s : dfu) s.destroy();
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
		// The number of 100 ms slices is d/100 with a minimum of 1. One second gives 10 slices and
		// 500 ms gives 5; 50 ms still gives one full 100 ms slice, so it runs longer than asked. A
		// zero duration gives one slice in which no time passes.
		long steps = Math.max(1, d.toMillis() / 100);
		for (long i = 0; i < steps; i++) {
			deliverServices();
			idleFor(d.isZero() ? 0 : 100);
			try {
				// Five real milliseconds per slice, because the network threads run outside the
				// looper and need actual time to answer.
				Thread.sleep(d.isZero() ? 0 : 5); // lets the app's network threads answer
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last delivery picks up starts that the final slice posted, and idleFor(0) runs the
		// work those starts caused.
		deliverServices();
		idleFor(0);
	}

	/**
	 * Runs the main looper's tasks due within ms, as ShadowLooper.idleFor does; but time passes
	 * while a looper works: after every 100 tasks at one instant a frame (16 ms) goes by, so an
	 * animation that posts itself until its time is up (the pull-to-refresh header) comes to its end.
	 */
	private static void idleFor(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		int busy = 0;
		// getNextScheduledTaskTime returns zero when nothing is queued, which ends the loop.
		// Otherwise tasks due by end run one at a time.
		for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; ) {
			long now = SystemClock.uptimeMillis();
			looper.runOneTask();
			// busy counts tasks run while the clock stays still. Every 100th such task moves the
			// clock 16 ms on, so a self-reposting task eventually sees its time run out.
			if (SystemClock.uptimeMillis() != now) busy = 0;
			else if (++busy % 100 == 0) SystemClock.setCurrentTimeMillis(now + 16);
		}
		// Advances the rest of the way, so the clock always ends at the requested end even when
		// the queue empties early.
		if (end > SystemClock.uptimeMillis()) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
	}

	private void deliverServices() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (DfuService.class.getName().equals(i.getComponent().getClassName())) {
				// an IntentService: the update runs on the service's own thread
				dfu.add(Robolectric.buildService(DfuService.class, i).create());
				dfu.get(dfu.size() - 1).startCommand(0, ++startId);
			}
			if (KeepAliveService.class.getName().equals(i.getComponent().getClassName())) {
				// KeepAliveService is built once, with its first intent, and reused for later
				// starts.
				if (keepAlive == null) keepAlive = Robolectric.buildService(KeepAliveService.class, i).create();
				keepAlive.startCommand(0, ++startId);
			}
			if (!BluetoothLeService.class.getName().equals(i.getComponent().getClassName())) continue;
			// BluetoothLeService is built without the intent; the intent arrives only through
			// onStartCommand.
			if (ble == null) ble = Robolectric.buildService(BluetoothLeService.class).create();
			ble.get().onStartCommand(i, 0, ++startId);
		}
		// A stop destroys the service and clears the field, so the next start creates a fresh
		// instance.
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			if (ble != null && BluetoothLeService.class.getName().equals(i.getComponent().getClassName())) {
				ble.destroy();
				ble = null;
			}
			if (keepAlive != null && KeepAliveService.class.getName().equals(i.getComponent().getClassName())) {
				keepAlive.destroy();
				keepAlive = null;
			}
		}
	}

	public BluetoothLeService bleService() {
		return ble == null ? null : ble.get();
	}

	/** Opens the activity that {@code from} started last, as Android would, or returns null. */
	public Activity next(Activity from) {
		// Taking the next started intent consumes it, so repeated calls open the started
		// activities one after another.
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
