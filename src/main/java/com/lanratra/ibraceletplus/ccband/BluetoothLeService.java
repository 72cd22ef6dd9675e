/*
 * Screens send it commands through onStartCommand, and it turns each one into frames that are
 * queued, written one at a time and matched against the band's reply by command byte. Each
 * command's frames share a Job, which reports success once after its last frame is accepted, or
 * failure once on the first refusal, timeout or lost link. All GATT callbacks are posted to the
 * main looper, so the queue, the link fields and the sync flags are only touched on that thread.
 * Connection state is both saved in running data and broadcast. History sync runs from the band's
 * first ready moment until an end frame, a cancel, a silence timeout or a dropped link.
 */
package com.lanratra.ibraceletplus.ccband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.ccband.theme.premier.DupSettingAlarmsInfoActivity;
import com.lanratra.ibraceletplus.ccband.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.ccband.utils.AlarmInfos;
import com.lanratra.ibraceletplus.ccband.utils.SysUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * The band's side of every job. Screens start it with a "cmd" extra and listen for its global
 * broadcasts; it talks to the band over one GATT service with a write and a notify
 * characteristic. Every frame is: command byte, payload length, payload, XOR of the payload.
 * Each frame the app writes is answered by the band with a frame of the same command byte (a
 * status byte 0 = accepted for settings); history, key presses and sport data come unasked.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * The CCCD is the standard client configuration descriptor; writing it is what turns the
	 * notify characteristic's notifications on.
	 */
	public final static UUID SERVICE_UUID = UUID.fromString("0000ccb0-0000-1000-8000-00805f9b34fb");
	public final static UUID WRITE_UUID = UUID.fromString("0000ccb1-0000-1000-8000-00805f9b34fb");
	public final static UUID NOTIFY_UUID = UUID.fromString("0000ccb2-0000-1000-8000-00805f9b34fb");
	public final static UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// app -> band (answered with the same command byte)
	public final static int CMD_TIME = 0xF1;		// yy MM dd HH mm ss
	public final static int CMD_MODE = 0xF4;		// band mode; answered and reported as F4 01 m m
	public final static int CMD_PERSONAL = 0xF5;	// gender age height weight stride unit step(3) kcal(2) sleep dist(3)
	public final static int CMD_IDLE = 0xF6;		// on minutes beginH beginM endH endM weekdays
	public final static int CMD_HEART = 0xF7;		// on high low
	public final static int CMD_ALARM = 0xF8;		// id on hour minute weekdays
	public final static int CMD_SILENCE = 0xF9;		// 1 on / 0 off
	public final static int CMD_INFO = 0xFA;		// answered with fw (12 ASCII) and hw (4 ASCII)
	public final static int CMD_BOOT = 0xFB;		// enter the DFU bootloader
	public final static int CMD_PARAMS = 0x9B;		// unit, raise-wrist
	public final static int CMD_PARAMS_FF = 0xFF;	// automatic detection
	public final static int CMD_SPORT = 0x94;		// sport mode (the 20-byte frame the running screens build)
	public final static int CMD_MESSAGE = 0xD1;		// type part count text(<=14); type 0 call ended, 1 call, 2 sms, 3 app
	public final static int CMD_HISTORY = 0xE1;		// history from hour yy MM dd HH
	public final static int CMD_HISTORY_STOP = 0xE4;
	// band -> app, unasked
	public final static int CMD_SPORT_DATA = 0x95;	// mode count(4)
	public final static int CMD_KEY = 0xD2;			// 1 = camera shutter
	public final static int CMD_RECORD = 0xE2;		// yy MM dd HH steps(2) dist(2) kcal(2) deep light xlight awake (min) bpm sys dia
	public final static int CMD_HISTORY_END = 0xE3;	// count(2)

	/**
	 * Each write waits this long for its answer before its job fails and the queue moves on.
	 */
	private final static long REPLY_TIMEOUT = 3000;
	private final static long CONNECT_TIMEOUT = 10000;
	private final static long SCAN_PERIOD = 10000;
	/**
	 * A sync counts as failed when no record arrives for this long; each record restarts the
	 * timer.
	 */
	private final static long SYNC_TIMEOUT = 10000;
	/**
	 * This caps the message text at four frames of 14 bytes.
	 */
	private final static int MESSAGE_MAX = 56;

	/**
	 * This is static and is set in onCreate, so it is null until the service has been created.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private static boolean logEnabled = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic writeChar;
	private String mAddress;
	/**
	 * The values set are 0 with no link, 1 while connecting, 2 once connected, 3 once
	 * notifications are on, and 4 or 5 after a failure. Each change goes through setState so that
	 * running data and listeners agree.
	 */
	private int state = 0;
	private boolean ready = false;
	private boolean userDisconnected = false;
	private boolean scanning = false;
	/**
	 * This is set when a ringing call has been forwarded, so that the next non-ringing call state
	 * sends the band the call-ended message, and only then.
	 */
	private boolean ringForwarded = false;

	private final LinkedList<Out> queue = new LinkedList<Out>();
	/**
	 * At most one frame is written and unanswered at a time. pump holds back the queue while this
	 * is set.
	 */
	private Out pending;

	private boolean syncing = false;
	private boolean canceling = false;
	private long syncStart;

	/** A command's outcome: its frames each need the band's "accepted" for ok. */
	private class Job {
		final String ok, err;
		int left;
		boolean failed;

		Job(String ok, String err) {
			this.ok = ok;
			this.err = err;
		}

		void done(byte[] payload) {
			if (--left == 0 && !failed) {
				onOk(payload);
			}
		}

		void onOk(byte[] payload) {
			if (ok != null) broadcast(new Intent(ok));
		}

		/**
		 * Failing is idempotent, so a multi-frame job whose frames all fail, for example when
		 * closeLink drains the queue, broadcasts its error only once.
		 */
		void fail() {
			if (failed) return;
			failed = true;
			onFail();
		}

		void onFail() {
			if (err != null) broadcast(new Intent(err));
		}
	}

	private static class Out {
		final byte[] data;
		final Job job;

		Out(byte[] data, Job job) {
			this.data = data;
			this.job = job;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 2);
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		// a fresh service holds no link
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", "0");
		IntentFilter filter = new IntentFilter();
		filter.addAction("CCBAND.ACTION_NOTIFY_NLS");
		filter.addAction("PREMIER.NEWCALL_BROADCAST");
		filter.addAction("PREMIER.NEWSMS_BROADCAST");
		registerReceiver(phoneReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(phoneReceiver);
		stopScan();
		closeLink(0);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; there is nothing to do then beyond staying
		// alive.
		if (intent == null || intent.getExtras() == null) {
			return START_STICKY;
		}
		Bundle b = intent.getExtras();
		String cmd = b.getString("cmd", "");
		log("cmd " + cmd);
		if (cmd.equals("connect")) {
			userDisconnected = false;
			connect(b.getString("address"));
		} else if (cmd.equals("disconnect")) {
			userDisconnected = b.getBoolean("userDisconnected", false);
			closeLink(0);
		} else if (cmd.equals("connect_test")) {
			startForegroundNotice();
			// Reconnect to the saved band only when the user did not choose to disconnect, no
			// attempt is under way (state 1), no link is ready and the disconnect mode flag is
			// off.
			if (!userDisconnected && state != 1 && !ready && !Boolean.valueOf(
					IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "ble_disconnect_mode", "false"))) {
				connect(null);
			}
		} else if (cmd.equals("scanLeDevice")) {
			if (b.getBoolean("enable", false)) startScan(); else stopScan();
		} else if (cmd.equals("send")) {
			sendRaw(b.getByteArray("params"));
		} else if (cmd.equals("synchistory")) {
			startSync();
		} else if (cmd.equals("cancelsynchistory")) {
			cancelSync();
		} else if (cmd.equals("entersilencemode")) {
			// Without a ready link this command is dropped with no broadcast, unlike the others,
			// which fail through send.
			if (ready) send(new Job(null, null), frame(CMD_SILENCE, b.getBoolean("enable", false) ? 1 : 0));
		} else if (cmd.equals("setpersonalinfo")) {
			// personal info and goals, then the alarm clocks
			AlarmInfos alarms = DupSettingAlarmsInfoActivity.loadAlarms(iBraceletplusHelper);
			// The personal frame and every alarm frame belong to one Job, so success is broadcast
			// only after the band accepts all of them. With three alarms that is four accepts.
			byte[][] frames = new byte[1 + alarms.getAllItem().size()][];
			frames[0] = personalFrame();
			int n = 1;
			for (AlarmInfoItem a : alarms.getAllItem().values()) {
				frames[n++] = frame(CMD_ALARM, (int) a.alarm_id, a.enable, a.hour, a.minute, a.weekly);
			}
			send(new Job("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS",
					"PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"), frames);
		} else if (cmd.equals("setPersonalInfoIdle")) {
			send(new Job("PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS",
					"PREMIER.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"), idleFrame());
		} else if (cmd.equals("setThreshold")) {
			send(new Job("HeartSetActivity_SUCCESS", "HeartSetActivity_ERROR"), frame(CMD_HEART,
					bool("Heart_Alarm", "false") ? 1 : 0, num("Heart_Alarm_text", "120"), num("Heart_Alarm_text_min", "50")));
		} else if (cmd.equals("updateDeviceParams")) {
			send(new Job(null, null), frame(CMD_PARAMS, num("DistanceUnit", "0"), bool("Turnthewrist_switch", "false") ? 1 : 0));
		} else if (cmd.equals("setDeviceParamsFF")) {
			send(new Job(null, null), frame(CMD_PARAMS_FF, bool("automatic_detection_switch", "false") ? 1 : 0));
		} else if (cmd.equals("readDeviceInfo")) {
			send(new InfoJob(), frame(CMD_INFO, 0));
		} else if (cmd.equals("startUpgradeFirmware")) {
			send(new BootJob(), frame(CMD_BOOT, 1));
		} else if (cmd.equals("openLog")) {
			logEnabled = b.getBoolean("enablelog", false);
		} else if (cmd.equals("startLocation") || cmd.equals("requestLocationUpdate")) {
			Intent i = new Intent("ACTION_NOTIFY_LOCATIONCLIENT_STATE");
			i.putExtra("type", cmd);
			i.putExtra("start", b.getBoolean("start", false));
			broadcast(i);
		}
		return START_STICKY;
	}

	// ---------------------------------------------------------------- connection

	private void connect(String address) {
		// A null address means the saved current band, which is how connect_test reconnects.
		if (address == null) {
			address = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
		}
		if (address == null || mBluetoothAdapter == null) {
			return;
		}
		// A link to this same address already exists or is being made, so a repeated connect is
		// ignored.
		if (mGatt != null && address.equalsIgnoreCase(mAddress)) {
			return;
		}
		stopScan();
		// Passing -1 drops any older link without broadcasting state 0 in between; the state goes
		// straight to 1 below.
		closeLink(-1);
		mAddress = address;
		setState(1);
		mGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		if (mGatt == null) {
			broadcast(new Intent("com.lanratra.ibraceletplus.ccband.bluetooth.le.ACTION_GATT_STACK_ERROR"));
			setState(4);
			return;
		}
		// If neither a connected event nor a disconnect arrives in time, connectTimeout closes the
		// attempt with state 4.
		handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
	}

	private final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			log("connect timeout");
			closeLink(4);
		}
	};

	/** Drops the link; newState -1 leaves the state to the caller. */
	private void closeLink(int newState) {
		handler.removeCallbacks(connectTimeout);
		handler.removeCallbacks(replyTimeout);
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		writeChar = null;
		ready = false;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		// The frame being waited on goes back to the front so its job fails together with the
		// queued ones.
		if (pending != null) {
			queue.addFirst(pending);
			pending = null;
		}
		while (!queue.isEmpty()) {
			queue.poll().job.fail();
		}
		if (syncing) {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"));
			endSync(false);
		}
		// A state is only re-broadcast when a link was actually closed or the state really
		// changes. A disconnect command with no link and state already 0 stays silent.
		if (newState >= 0 && (gatt != null || state != newState)) {
			setState(newState);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// Callbacks arrive off the main thread. Posting them keeps all state on one thread,
			// and the gatt != mGatt check drops late events from a link that closeLink already
			// replaced.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt) return;
					log("connection state " + newState + " status " + status);
					if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
						handler.removeCallbacks(connectTimeout);
						setState(2);
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						if (status != BluetoothGatt.GATT_SUCCESS) {
							broadcast(new Intent("com.lanratra.ibraceletplus.ccband.bluetooth.le.ACTION_GATT_STACK_ERROR"));
						}
						// A drop while still connecting (state 1) counts as a failed attempt, 4; a
						// drop later is a normal loss, 0.
						closeLink(state == 1 ? 4 : 0);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt) return;
					BluetoothGattService service = gatt.getService(SERVICE_UUID);
					BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
					writeChar = service == null ? null : service.getCharacteristic(WRITE_UUID);
					if (writeChar == null || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
						log("band service not found");
						closeLink(4);
						return;
					}
					BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
					// Without a CCCD there is no write to wait for, so the link is ready at once.
					// Otherwise readiness waits for onDescriptorWrite, whatever status that write
					// reports.
					if (cccd == null) {
						onReady();
						return;
					}
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(cccd);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mGatt && !ready) onReady();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			if (value == null) return;
			// The bytes are copied before posting so that the posted runnable works on this
			// notification's value.
			final byte[] data = value.clone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mGatt) onFrame(data);
				}
			});
		}
	};

	/** Notifications are on: set the clock, read the version (the screens check firmware on it) and sync. */
	private void onReady() {
		// Set ready before sending, since pump writes nothing while ready is false. The queue
		// keeps the order: time, then info, then the sync's personal and history frames.
		ready = true;
		setState(3);
		Calendar c = Calendar.getInstance();
		// The year goes out as two digits, so a year ending in 07 sends 7.
		send(new Job(null, null), frame(CMD_TIME, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND)));
		send(new InfoJob(), frame(CMD_INFO, 0));
		startSync();
	}

	private void setState(int s) {
		state = s;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(s));
		Intent i = new Intent("PREMIER.BLESTATECHANGED_BROADCAST");
		i.putExtra("state", s);
		broadcast(i);
	}

	// ---------------------------------------------------------------- scan

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The advertised name is preferred, with the device's cached name as a fallback; the
			// name extra may still be null.
			String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
			if (name == null) {
				name = result.getDevice().getName();
			}
			Intent i = new Intent("PREMIER.SCANDEVICEDATA_BROADCAST");
			i.putExtra("device_name", name);
			i.putExtra("device_mac_address", result.getDevice().getAddress());
			i.putExtra("device_rssi", result.getRssi());
			broadcast(i);
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
			broadcast(new Intent("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"));
		}
	};

	private void startScan() {
		stopScan();
		BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			// With no adapter or scanner, listeners still get the timeout broadcast, on the next
			// loop, rather than waiting forever.
			handler.post(scanTimeout);
			return;
		}
		scanning = true;
		handler.postDelayed(scanTimeout, SCAN_PERIOD);
		scanner.startScan(scanCallback);
	}

	private void stopScan() {
		handler.removeCallbacks(scanTimeout);
		if (!scanning) return;
		scanning = false;
		// Reaching this line means scanning was true, which only startScan sets after finding a
		// scanner, so the adapter is not null here.
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	// ---------------------------------------------------------------- frames

	public static byte[] frame(int cmd, int... payload) {
		// The frame is one byte each for command and length, then the payload, then the XOR of the
		// payload bytes. frame(CMD_HEART, 1, 120, 50) gives F7 03 01 78 32 4B, because 01^78 = 79
		// and 79^32 = 4B. Each value keeps only its low byte.
		byte[] f = new byte[payload.length + 3];
		f[0] = (byte) cmd;
		f[1] = (byte) payload.length;
		byte x = 0;
		for (int i = 0; i < payload.length; i++) {
			f[2 + i] = (byte) payload[i];
			x ^= f[2 + i];
		}
		f[f.length - 1] = x;
		return f;
	}

	/** Queues the frames of one command; without a link the command fails at once. */
	private void send(Job job, byte[]... frames) {
		// With no GATT object at all, the job fails at once. While connecting, frames are only
		// queued, and they wait in the queue until onReady sets ready.
		if (mGatt == null) {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR"));
			job.fail();
			return;
		}
		// left is set here, so a Job must be passed to send only once.
		job.left = frames.length;
		for (byte[] f : frames) {
			queue.add(new Out(f, job));
		}
		pump();
	}

	/** A frame built by a screen: band mode and sport mode answers become broadcasts. */
	private void sendRaw(byte[] data) {
		if (data == null || data.length < 2) return;
		// Only sport mode frames report success or error. Anything else, including mode frames
		// whose answers onFrame broadcasts anyway, goes out with a silent job.
		if ((data[0] & 0xff) == CMD_SPORT) {
			send(new Job("CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS", "CCB.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR"), data);
		} else {
			send(new Job(null, null), data);
		}
	}

	private void pump() {
		while (ready && pending == null && !queue.isEmpty()) {
			Out out = queue.poll();
			// Frames of a job that already failed are dropped rather than sent; later frames of a
			// failed settings batch are skipped.
			if (out.job.failed) continue;
			writeChar.setValue(out.data);
			writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			if (!mGatt.writeCharacteristic(writeChar)) {
				log("write failed");
				// A refused write sets state 5 but keeps the link, and the loop goes on to try the
				// next frame.
				setState(5);
				out.job.fail();
				continue;
			}
			pending = out;
			handler.postDelayed(replyTimeout, REPLY_TIMEOUT);
		}
	}

	private final Runnable replyTimeout = new Runnable() {
		@Override
		public void run() {
			if (pending == null) return;
			log(String.format("no answer to %02X", pending.data[0]));
			Job job = pending.job;
			pending = null;
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT"));
			job.fail();
			pump();
		}
	};

	private void onFrame(byte[] f) {
		// Length is the second byte. A valid frame is exactly len + 3 bytes: F8 01 00 00 has len 1
		// and size 4, payload [00] and XOR 00.
		int len = f.length > 1 ? f[1] & 0xff : -1;
		if (len < 0 || f.length != len + 3) {
			log("bad frame length");
			return;
		}
		byte[] p = new byte[len];
		byte x = 0;
		for (int i = 0; i < len; i++) {
			p[i] = f[2 + i];
			x ^= p[i];
		}
		if (x != f[f.length - 1]) {
			log("bad frame checksum");
			return;
		}
		int cmd = f[0] & 0xff;
		// Unasked frames are handled first and never touch pending, so a record or key press
		// arriving between a write and its answer does not end the wait.
		if (cmd == CMD_RECORD && len >= 17) {
			onRecord(p);
			return;
		} else if (cmd == CMD_HISTORY_END) {
			endSync(true);
			return;
		} else if (cmd == CMD_KEY && len >= 1) {
			if (p[0] == 1) broadcast(new Intent("PREMIER.TAKE_PICTURE"));
			return;
		} else if (cmd == CMD_SPORT_DATA && len >= 5) {
			Intent i = new Intent("CCB.ACTION_NOTIFY_SPORT_DATA");
			i.putExtra("sportMode", p[0] & 0xff);
			i.putExtra("sportCount", ((p[1] & 0xff) << 24) | ((p[2] & 0xff) << 16) | ((p[3] & 0xff) << 8) | (p[4] & 0xff));
			broadcast(i);
			return;
		} else if (cmd == CMD_MODE) {
			Intent i = new Intent("PREMIER.ACTION_NOTIFY_BLE_SLEEPING_MODE_CHANGE");
			i.putExtra("bin_data", f);
			broadcast(i);
		}
		// Only a frame with the same command byte as the pending write counts as its answer;
		// anything else is ignored here.
		if (pending == null || (pending.data[0] & 0xff) != cmd) {
			return;
		}
		handler.removeCallbacks(replyTimeout);
		Job job = pending.job;
		pending = null;
		// Mode and info answers carry data, not a status byte, so they always count as accepted.
		// Every other answer needs a first payload byte of 0, and an empty payload counts as a
		// refusal.
		if (cmd == CMD_MODE || cmd == CMD_INFO || (len > 0 && p[0] == 0)) {
			job.done(p);
		} else {
			job.fail();
		}
		pump();
	}

	// ---------------------------------------------------------------- settings from running data

	private String rd(String key, String def) {
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, def);
	}

	private boolean bool(String key, String def) {
		return Boolean.valueOf(rd(key, def));
	}

	/**
	 * Stored values are rounded from floats, so "172.6" sends 173. Text that does not parse falls
	 * back to the default.
	 */
	private int num(String key, String def) {
		try {
			return Math.round(Float.valueOf(rd(key, def)));
		} catch (NumberFormatException e) {
			return Math.round(Float.valueOf(def));
		}
	}

	private byte[] personalFrame() {
		int age = 0;
		try {
			Calendar birth = Calendar.getInstance();
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(rd("Birthday", "1980-01-01")));
			Calendar now = Calendar.getInstance();
			age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
			// Before the birthday's day of the year, a year is subtracted. A birthday that cannot
			// be parsed leaves the age at 0.
			if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--;
		} catch (Exception e) {
			log("Birthday: " + e.getMessage());
		}
		int step = num("goal_step", "10000");
		int kcal = num("goal_calorie", "300");
		int dist = num("goal_distance", "6000");
		// Step and distance goals go out as three big-endian bytes and calories as two. A step
		// goal of 10000 (0x002710) sends 00 27 10, and 300 calories (0x012C) sends 01 2C.
		return frame(CMD_PERSONAL, num("Gender", "1"), age, num("Height", "172"), num("Weight", "70"),
				num("StepStride", "60"), num("DistanceUnit", "0"), step >> 16, step >> 8, step, kcal >> 8, kcal,
				num("goal_sleep", "8"), dist >> 16, dist >> 8, dist);
	}

	private byte[] idleFrame() {
		String[] defaults = {"true", "true", "true", "true", "true", "false", "false"};
		int days = 0;
		for (int i = 0; i < 7; i++) {
			// Bit i stands for setting i + 1. With the defaults, the first five bits are set,
			// giving 0x1F = 31.
			if (bool("Enable_Alarm_Idle_Period_" + (i + 1), defaults[i])) days |= 1 << i;
		}
		return frame(CMD_IDLE, bool("Enable_Alarm_Idle", "false") ? 1 : 0, num("Enable_Alarm_Idle_Minutes", "30"),
				num("Enable_Alarm_Idle_Begin_Hour", "9"), num("Enable_Alarm_Idle_Begin_min", "0"),
				num("Enable_Alarm_Idle_End_Hour", "18"), num("Enable_Alarm_Idle_END_min", "0"), days);
	}

	// ---------------------------------------------------------------- device info and firmware

	private class InfoJob extends Job {
		InfoJob() {
			super(null, null);
		}

		@Override
		void onOk(byte[] p) {
			// The first 12 payload bytes become the firmware string in hex, 24 characters, and the
			// rest, trimmed, is the hardware string. Shorter answers are ignored, though the job
			// still counts them as accepted.
			if (p.length < 12) return;
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 12; i++) {
				hex.append(String.format("%02X", p[i]));
			}
			String hw = new String(p, 12, p.length - 12, Charset.forName("US-ASCII")).trim();
			// The firmware string is saved per band, keyed by the address without colons.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"device_fw_" + mAddress.replaceAll(":", ""), hex.toString());
			Intent i = new Intent("PREMIER.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
			i.putExtra("fwVer", hex.toString());
			i.putExtra("hwVer", hw);
			broadcast(i);
		}
	}

	/** The band accepts, then leaves the link and comes back as its bootloader. */
	private class BootJob extends Job {
		BootJob() {
			super(null, null);
		}

		@Override
		void onOk(byte[] p) {
			Intent i = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
			i.putExtra("message", getString(R.string.upgrade_new_firmware_version));
			broadcast(i);
		}

		@Override
		void onFail() {
			Intent i = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
			i.putExtra("percent", 0);
			i.putExtra("byteRate", 0);
			i.putExtra("elapsedTime", 0);
			i.putExtra("errStr", getString(R.string.ota_faile));
			broadcast(i);
		}
	}

	// ---------------------------------------------------------------- history

	private String lastReadKey() {
		return String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time", rd("userid", ""),
				mAddress.replaceAll(":", ""));
	}

	private void startSync() {
		// no sync while the server refuses the band (a missing auth flag reads as "0")
		if (!rd("Gear_Auth_Flag", "0").equals("0")) return;
		if (!ready) {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR"));
			return;
		}
		if (syncing) return;
		// lastRead is the time the last completed sync finished, kept per user and band, or 0 if
		// none has finished.
		long lastRead = Long.valueOf(rd(lastReadKey(), "0"));
		Calendar c = Calendar.getInstance();
		// When more than 7 × 24 hours have passed, which includes lastRead 0, the start is
		// midnight one day back for a first sync and six days back otherwise. A recent sync
		// resumes from the top of its last hour instead.
		if ((c.getTimeInMillis() - lastRead) / 3600000 > 7 * 24) {
			// as the sync screen shows it: the last day at first, else the last six days
			c.add(Calendar.DATE, lastRead == 0 ? -1 : -6);
			c.set(Calendar.HOUR_OF_DAY, 0);
		} else {
			c.setTimeInMillis(lastRead);
		}
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		syncStart = c.getTimeInMillis();
		syncing = true;
		canceling = false;
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_USER_isSyncHistory_CURRENT", "true");
		broadcast(new Intent("CCBAND_ACTION_NOTIFY_SYNC_STATE"));
		// the band gets the person's data first: its refusal ends the sync with its own error
		send(new Job(null, null) {
			@Override
			void onOk(byte[] p) {
				handler.postDelayed(syncTimeout, SYNC_TIMEOUT);
			}

			@Override
			void onFail() {
				// left is only lowered by accepted frames. 2 means the personal frame itself
				// failed; 1 means the history request did.
				broadcast(new Intent(left == 2 ? "PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR"
						: "PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"));
				endSync(false);
			}
		}, personalFrame(), frame(CMD_HISTORY, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY)));
	}

	private final Runnable syncTimeout = new Runnable() {
		@Override
		public void run() {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR"));
			endSync(false);
		}
	};

	private void cancelSync() {
		if (!syncing) {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
			return;
		}
		canceling = true;
		broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING"));
		// Canceling only asks the band to stop. The sync ends when the end frame arrives, and
		// endSync then reports a cancel instead of a finish.
		send(new Job(null, null), frame(CMD_HISTORY_STOP, 0));
	}

	private void onRecord(byte[] p) {
		if (!syncing) return;
		handler.removeCallbacks(syncTimeout);
		handler.postDelayed(syncTimeout, SYNC_TIMEOUT);
		// The first four payload bytes are the two-digit year, month, day and hour; hour keeps the
		// first 13 characters, up to and including the hour.
		String time = String.format(Locale.US, "20%02d-%02d-%02d %02d:00:00", p[0], p[1], p[2], p[3]);
		String hour = time.substring(0, 13);
		String uid = rd("userid", "");
		String mac = mAddress.replaceAll(":", "");
		// Steps, distance and calories are big-endian pairs, so bytes 01 F4 give 500 steps.
		IBraceletplusSQLiteHelper.insertSportHistory(iBraceletplusHelper, uid, mac, 1, hour,
				((p[4] & 0xff) << 8) | (p[5] & 0xff), ((p[6] & 0xff) << 8) | (p[7] & 0xff), ((p[8] & 0xff) << 8) | (p[9] & 0xff));
		// Sleep is stored only for hours that have some. The minutes are multiplied by 60 and
		// passed in the reverse of their frame order.
		if (p[10] != 0 || p[11] != 0 || p[12] != 0 || p[13] != 0) {
			IBraceletplusSQLiteHelper.insertSleepHistory(iBraceletplusHelper, uid, mac, 1, hour,
					(p[13] & 0xff) * 60, (p[12] & 0xff) * 60, (p[11] & 0xff) * 60, (p[10] & 0xff) * 60);
		}
		// readings are kept once: only for hours already over, which a later sync does not ask again
		Calendar c = Calendar.getInstance();
		c.clear();
		// This is the end of the record's hour. A record for hour 14 keeps its readings only once
		// 15:00 has passed.
		c.set(2000 + p[0], p[1] - 1, p[2], p[3] + 1, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			if (p[14] != 0) {
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, p[14] & 0xff, 0, time, 1, mac, uid);
			}
			if (p[15] != 0) {
				IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper, p[15] & 0xff, p[16] & 0xff, time, 4, mac, uid);
			}
		}
		Intent i = new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATETIME");
		i.putExtra("datetime", time);
		i.putExtra("startdatetime", syncStart);
		// expiredhour is the number of whole hours since the sync start plus one, for the screen's
		// progress against the datetime.
		i.putExtra("expiredhour", (System.currentTimeMillis() - syncStart) / 3600000 + 1);
		broadcast(i);
	}

	private void endSync(boolean complete) {
		if (!syncing) return;
		syncing = false;
		handler.removeCallbacks(syncTimeout);
		// A canceled sync does not save lastRead, so the next sync asks for the same hours again.
		if (complete && canceling) {
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
		} else if (complete) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, lastReadKey(),
					String.valueOf(System.currentTimeMillis()));
			broadcast(new Intent("PREMIER.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		}
		// Every end, including the error paths whose callers broadcast their own error, clears the
		// running flag and tells listeners.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "P_USER_isSyncHistory_CURRENT", "false");
		broadcast(new Intent("CCBAND_ACTION_NOTIFY_SYNC_STATE"));
	}

	// ---------------------------------------------------------------- calls, sms, notifications

	private final BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ready) return;
			if (action.equals("CCBAND.ACTION_NOTIFY_NLS")) {
				String pkg = intent.getStringExtra("notification_package");
				String user = intent.getStringExtra("notification_user");
				// Only apps whose nls_<package> setting is true are forwarded, as "user:text".
				if (pkg == null || user == null || !bool("nls_" + pkg, "false")) return;
				message(3, user + ":" + intent.getStringExtra("notification_text"));
			} else if (action.equals("PREMIER.NEWCALL_BROADCAST")) {
				int callState = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
				if (callState == TelephonyManager.CALL_STATE_RINGING) {
					// the keep-alive service and ReceiverHelper both report a ringing call: forward it once
					if (ringForwarded || !bool("Enable_New_Call", "false")) return;
					ringForwarded = true;
					message(1, intent.getStringExtra("number"));
				} else if (ringForwarded) {
					ringForwarded = false;
					message(0, "");
				}
			} else if (action.equals("PREMIER.NEWSMS_BROADCAST")) {
				if (!bool("Enable_New_Sms", "false")) return;
				message(2, intent.getStringExtra("number") + ":" + intent.getStringExtra("content"));
			}
		}
	};

	/** Text goes out UTF-8, cut to MESSAGE_MAX bytes on a character, 14 bytes a frame. */
	private void message(int type, String text) {
		if (text == null) text = "";
		Charset utf8 = Charset.forName("UTF-8");
		while (text.getBytes(utf8).length > MESSAGE_MAX) {
			text = text.substring(0, text.length() - 1);
		}
		byte[] bytes = text.getBytes(utf8);
		// A message takes ceil(bytes / 14) frames, at least one. A 20-byte text sends two parts,
		// of 14 and 6 bytes. An empty text still sends one frame holding only type, part and
		// count.
		int count = Math.max(1, (bytes.length + 13) / 14);
		byte[][] frames = new byte[count][];
		for (int part = 0; part < count; part++) {
			int from = part * 14;
			int n = Math.min(14, bytes.length - from);
			int[] p = new int[3 + n];
			p[0] = type;
			p[1] = part;
			p[2] = count;
			for (int i = 0; i < n; i++) p[3 + i] = bytes[from + i];
			frames[part] = frame(CMD_MESSAGE, p);
		}
		send(new Job(null, null), frames);
	}

	// ---------------------------------------------------------------- misc

	private void broadcast(Intent intent) {
		// Limiting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/** connect_test comes through startForegroundService, which wants startForeground soon. */
	private void startForegroundNotice() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationChannel channel = new NotificationChannel(getPackageName(), TAG,
				NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		Notification n = new Notification.Builder(this, getPackageName())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.build();
		// The id only needs to be non-zero and stable, so that repeated connect_test commands
		// update the same notification.
		startForeground(TAG.hashCode(), n);
	}

	private void log(String msg) {
		Log.i(TAG, msg);
		if (logEnabled) {
			// When enabled, every line is also appended to a log file, in addition to logcat.
			SysUtils.writeTxtToFile(msg, "/ccband/logs/", "ble.log");
		}
	}
}
