package wristband;

import static com.lanratra.ibraceletplus.ccband.BluetoothLeService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanratra.ibraceletplus.ccband.utils.MatchUtil;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the wristband: a plain device played on Robolectric's Bluetooth shadows. It
 * advertises through ShadowBluetoothLeScanner.addScanResult, takes each new BluetoothGatt through
 * ShadowBluetoothDevice's connection interceptor, offers its GATT service, and answers each frame
 * the app writes from its own state (steps, sleep, heart rate, mode, firmware version, the
 * settings it was sent). The frame table is in BluetoothLeService.
 */
public class Band {
	public static final String NAME = "CC Band";

	public final String mac;
	private final String name;
	/** 12 characters; 4 to 7 are the model code the app reads. */
	private String firmware;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;

	private int mode = 0x60;
	private boolean silence, finding, inRange = true, bootloader, streaming;
	private int sportMode, sportCount;
	/** hour start (ms) -> steps, deep, light, extremely light, awake (minutes), bpm, systolic, diastolic */
	private final TreeMap<Long, int[]> hours = new TreeMap<Long, int[]>();
	private final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
	private final List<String> messages = new ArrayList<String>();
	private final ByteArrayOutputStream messageParts = new ByteArrayOutputStream();

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic tx;
	private boolean linked;
	/** A connection asked for while the bootloader runs: it completes once the band is back, unless given up. */
	private BluetoothGatt waiting;

	public Band(String mac, String name, String firmware) {
		this.mac = mac;
		this.name = name;
		this.firmware = firmware;
		adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
	}

	public Band(String mac) {
		this(mac, NAME, "CCBDC7M3.101");
	}

	/** Puts the band in the air: scans find it, and a connection to its address reaches it. */
	public Band advertise() {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
		advertise(device, name);
		return this;
	}

	private void advertise(BluetoothDevice device, String name) {
		shadowOf(device).setName(name);
		byte[] n = name.getBytes(Charset.forName("UTF-8"));
		byte[] adv = new byte[n.length + 2];
		adv[0] = (byte) (n.length + 1);
		adv[1] = 0x09; // complete local name
		System.arraycopy(n, 0, adv, 2, n.length);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
				ScanRecord.parseFromBytes(adv), -50 - (Math.abs(device.getAddress().hashCode()) % 40),
				SystemClock.elapsedRealtimeNanos()));
	}

	// ------------------------------------------------------------------ what the wearer does

	/** One hour of the band's history, as its sensors filled it. */
	public void record(long hourStart, int steps, int deep, int light, int extremelyLight, int awake,
			int bpm, int systolic, int diastolic) {
		hours.put(hourStart, new int[] {steps, deep, light, extremelyLight, awake, bpm, systolic, diastolic});
	}

	/** Steps taken now; in sport mode the band reports its count. */
	public void walk(int steps) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int[] h = hours.get(c.getTimeInMillis());
		if (h == null) record(c.getTimeInMillis(), steps, 0, 0, 0, 0, 0, 0, 0); else h[0] += steps;
		if (sportMode != 0) {
			sportCount += steps;
			send(frame(CMD_SPORT_DATA, sportMode, sportCount >> 24, sportCount >> 16, sportCount >> 8, sportCount));
		}
	}

	public void pressShutter() {
		send(frame(CMD_KEY, 1));
	}

	/** The wearer switches sleeping mode on the band itself. */
	public void setSleeping(boolean sleeping) {
		mode = sleeping ? mode | 0x80 : mode & ~0x80;
		send(frame(CMD_MODE, mode));
	}

	public void setInRange(boolean in) {
		inRange = in;
		if (!in && linked) shadowOf(gatt).notifyDisconnection(mac);
	}

	public int mode() { return mode; }
	public boolean silence() { return silence; }
	public boolean finding() { return finding; }
	public boolean inBootloader() { return bootloader; }
	public boolean linked() { return linked; }
	/** The last accepted payload of a settings command (an alarm: CMD_ALARM + id << 8), or null. */
	public byte[] setting(int cmd) { return settings.get(cmd); }
	public List<String> messages() { return messages; }

	// ------------------------------------------------------------------ the link

	private void onNewGatt(BluetoothGatt newGatt) {
		if (!inRange) return; // nothing answers: the app's connect times out
		if (bootloader) {
			waiting = newGatt;
			return;
		}
		gatt = newGatt;
		ShadowBluetoothGatt sg = shadowOf(newGatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		tx = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(tx);
		app = sg.getGattCallback();
		sg.setGattCallback(new Relay());
		handler.post(() -> {
			linked = true;
			sg.notifyConnection(mac);
		});
	}

	/** Passes every call on to the app's callback and hears what the app writes. */
	private class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
				linked = false;
				streaming = false;
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			if (g == gatt && linked && c.getUuid().equals(WRITE_UUID)) { // a written frame has reached the band
				final byte[] f = c.getValue().clone();
				handler.post(() -> receive(f));
			}
		}

		@Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
		@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorWrite(g, d, s); }
		@Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { app.onDescriptorRead(g, d, s); }
		@Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { app.onDescriptorRead(g, d, s, v); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { app.onCharacteristicRead(g, c, s); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { app.onCharacteristicRead(g, c, v, s); }
		@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { app.onCharacteristicChanged(g, c); }
		@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
		@Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { app.onReliableWriteCompleted(g, s); }
		@Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) { app.onReadRemoteRssi(g, rssi, s); }
		@Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { app.onMtuChanged(g, mtu, s); }
		@Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { app.onPhyUpdate(g, tx, rx, s); }
		@Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { app.onPhyRead(g, tx, rx, s); }
		@Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
	}

	/** Notifies a frame to the app, as the band's notify characteristic does. */
	private void send(byte[] f) {
		if (!linked) return;
		tx.setValue(f);
		app.onCharacteristicChanged(gatt, tx, f);
	}

	private void ack(int cmd, boolean accepted) {
		send(frame(cmd, accepted ? 0 : 1));
	}

	// ------------------------------------------------------------------ the band's firmware

	private void receive(byte[] f) {
		if (f.length < 2) return;
		int cmd = f[0] & 0xff;
		int len = f[1] & 0xff;
		if (f.length < len + 2) return;
		byte[] p = Arrays.copyOfRange(f, 2, 2 + len);
		byte x = 0;
		for (byte b : p) x ^= b;
		// the temperature frame comes without its XOR byte; any XOR byte there must match
		if (f.length > len + 2 && f[len + 2] != x) {
			ack(cmd, false);
			return;
		}
		switch (cmd) {
		case CMD_TIME:
		case 0xF2: // temperature
		case CMD_PARAMS:
		case CMD_PARAMS_FF:
			settings.put(cmd, p);
			ack(cmd, true);
			break;
		case 0xF3: // find the band: 01 ring, A1 stop
			finding = p[0] == 1;
			ack(cmd, true);
			break;
		case CMD_MODE:
			mode = p[0] & 0xff;
			send(frame(CMD_MODE, mode));
			break;
		case CMD_PERSONAL:
			store(cmd, p, (p[2] & 0xff) >= 50 && (p[3] & 0xff) >= 10 && (p[4] & 0xff) > 0);
			break;
		case CMD_IDLE:
			store(cmd, p, p[0] == 0 || (p[1] > 0 && p[4] * 60 + p[5] > p[2] * 60 + p[3]));
			break;
		case CMD_HEART:
			if (!MatchUtil.supportHeartThreshold(firmware.substring(4, 8))) return; // unknown to this model
			store(cmd, p, p[0] == 0 || (p[2] & 0xff) < (p[1] & 0xff));
			break;
		case CMD_ALARM:
			store(cmd + (p[0] << 8), p, p[2] < 24 && p[3] < 60);
			break;
		case CMD_SILENCE:
			silence = p[0] == 1;
			ack(cmd, true);
			break;
		case CMD_INFO:
			byte[] info = (firmware + "    ").substring(0, 12).concat("V1.0").getBytes(Charset.forName("US-ASCII"));
			int[] v = new int[info.length];
			for (int i = 0; i < v.length; i++) v[i] = info[i];
			send(frame(CMD_INFO, v));
			break;
		case CMD_BOOT:
			ack(cmd, true);
			handler.post(() -> {
				bootloader = true;
				shadowOf(gatt).notifyDisconnection(mac);
				// the bootloader takes the update at MAC + 1, then the band restarts with it
				String dfuMac = SysUtils.calcNewDeviceAddress(mac, 1);
				DfuTarget[] dfu = new DfuTarget[1];
				dfu[0] = new DfuTarget(dfuMac, () -> handler.post(() -> {
					if (dfu[0].version() != null) firmware = dfu[0].version();
					bootloader = false;
					if (waiting != null && !shadowOf(waiting).isClosed()) onNewGatt(waiting);
					waiting = null;
				}));
				advertise(adapter.getRemoteDevice(dfuMac), "DfuTarg");
			});
			break;
		case CMD_SPORT:
			sportMode = p[4] == 1 ? p[0] & 0xff : 0;
			sportCount = 0;
			ack(cmd, true);
			break;
		case CMD_MESSAGE:
			messageParts.write(p, 3, p.length - 3);
			if (p[1] == p[2] - 1) {
				messages.add(p[0] + ":" + new String(messageParts.toByteArray(), Charset.forName("UTF-8")));
				messageParts.reset();
			}
			ack(cmd, true);
			break;
		case CMD_HISTORY:
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2000 + p[0], p[1] - 1, p[2], p[3], 0);
			ack(cmd, true);
			streaming = true;
			stream(hours.tailMap(c.getTimeInMillis()).entrySet().iterator(), 0);
			break;
		case CMD_HISTORY_STOP:
			ack(cmd, true);
			streaming = false;
			break;
		default:
			break; // not a command this band knows: no answer
		}
	}

	/** Keeps a valid setting (alarms under F8 + id << 8) and answers. */
	private void store(int key, byte[] p, boolean valid) {
		if (valid) settings.put(key, p);
		ack(key & 0xff, valid);
	}

	/** One record a turn, so a stop request can come in between; then the end frame. */
	private void stream(final Iterator<Map.Entry<Long, int[]>> it, final int sent) {
		handler.post(() -> {
			if (!linked) return;
			if (streaming && it.hasNext()) {
				Map.Entry<Long, int[]> e = it.next();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(e.getKey());
				int[] h = e.getValue();
				byte[] personal = settings.get(CMD_PERSONAL);
				int stride = personal == null ? 60 : personal[4] & 0xff;
				int weight = personal == null ? 70 : personal[3] & 0xff;
				int dist = h[0] * stride / 100;
				int kcal = dist * weight / 1000;
				send(frame(CMD_RECORD, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), h[0] >> 8, h[0], dist >> 8, dist,
						kcal >> 8, kcal, h[1], h[2], h[3], h[4], h[5], h[6], h[7]));
				stream(it, sent + 1);
			} else {
				streaming = false;
				send(frame(CMD_HISTORY_END, sent >> 8, sent));
			}
		});
	}
}
