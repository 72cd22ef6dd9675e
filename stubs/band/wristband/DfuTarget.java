package wristband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the band's DFU bootloader (the device that advertises as "DfuTarg"): a plain device on
 * Robolectric's Bluetooth shadows that plays the target side of the Secure DFU protocol (service FE59)
 * as far as the Nordic DFU library needs to send a package and finish. It takes each new BluetoothGatt
 * to its address through ShadowBluetoothDevice's connection interceptor, offers the DFU service, answers
 * select, create, packet receipt, checksum (CRC-32) and execute on the control point, collects the init
 * packet and the image, checks the image against the init packet, keeps it and then resets (disconnects).
 * Its init packet (made by makePackage) holds the image size, the image's CRC-32 and the firmware version.
 */
public class DfuTarget {
	static final UUID SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
	static final UUID CONTROL_UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
	static final UUID PACKET_UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
	static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final int COMMAND = 1, MAX_COMMAND = 256, MAX_DATA = 4096;
	static final int OP_CREATE = 1, OP_PRN = 2, OP_CHECKSUM = 3, OP_EXECUTE = 4, OP_SELECT = 6, OP_RESPONSE = 0x60;
	static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID_PARAMETER = 3, INVALID_OBJECT = 5, NOT_PERMITTED = 8;

	public final String address;
	private final Runnable onRestart;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic control;
	private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "DfuTarg");
		t.setDaemon(true);
		return t;
	});

	// the transfer of the current connection
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int type, objectEnd, prn, packets;
	private int imageSize = -1, imageCrc;
	private String initVersion;

	// what the band has after a finished update
	private volatile byte[] image;
	private volatile String version;

	/**
	 * Starts the bootloader at this address: a connection to it reaches this target. onRestart (or null)
	 * runs when the target has dropped the link after a finished update, to start the new firmware.
	 */
	public DfuTarget(String address, Runnable onRestart) {
		this.address = address;
		this.onRestart = onRestart;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()
				.getRemoteDevice(address)).setGattConnectionInterceptor(this::onNewGatt);
	}

	/** The image of the last finished update, or null. */
	public byte[] image() { return image; }

	/** The firmware version of the last finished update (from its init packet), or null. */
	public String version() { return version; }

	/**
	 * A firmware package of the kind the DFU library takes: manifest.json naming the init packet
	 * (app.dat: image size and CRC-32, little-endian, then the version in ASCII) and the image (app.bin).
	 */
	public static byte[] makePackage(String version, byte[] image) {
		CRC32 crc = new CRC32();
		crc.update(image);
		byte[] v = version.getBytes(StandardCharsets.US_ASCII);
		byte[] init = ByteBuffer.allocate(8 + v.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(image.length).putInt((int) crc.getValue()).put(v).array();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}";
			for (Object[] e : new Object[][] { { "manifest.json", manifest.getBytes(StandardCharsets.US_ASCII) },
					{ "app.dat", init }, { "app.bin", image } }) {
				zip.putNextEntry(new ZipEntry((String) e[0]));
				zip.write((byte[]) e[1]);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private void onNewGatt(BluetoothGatt newGatt) {
		gatt = newGatt;
		command.reset();
		data.reset();
		type = prn = packets = 0;
		imageSize = -1;
		ShadowBluetoothGatt sg = shadowOf(newGatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		control = new BluetoothGattCharacteristic(CONTROL_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		control.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(control);
		service.addCharacteristic(new BluetoothGattCharacteristic(PACKET_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(control);
		app = sg.getGattCallback();
		sg.setGattCallback(new Relay());
		sg.notifyConnection(address);
	}

	/**
	 * Passes every call on to the library's callback on the target's own thread, as a radio answers
	 * later and elsewhere (the library waits for its answers), and hears what the library writes.
	 */
	private class Relay extends BluetoothGattCallback {
		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			final byte[] value = c.getValue().clone();
			radio.execute(() -> {
				if (g == gatt && c.getUuid().equals(PACKET_UUID)) {
					(type == COMMAND ? command : data).write(value, 0, value.length);
					app.onCharacteristicWrite(g, c, status);
					if (prn > 0 && ++packets % prn == 0) checksum(OP_CHECKSUM);
				} else {
					app.onCharacteristicWrite(g, c, status);
					if (g == gatt && c.getUuid().equals(CONTROL_UUID)) request(value);
				}
			});
		}

		@Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { radio.execute(() -> app.onConnectionStateChange(g, s, n)); }
		@Override public void onServicesDiscovered(BluetoothGatt g, int s) { radio.execute(() -> app.onServicesDiscovered(g, s)); }
		@Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { radio.execute(() -> app.onMtuChanged(g, mtu, s)); }
		@Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { radio.execute(() -> app.onDescriptorWrite(g, d, s)); }
	}

	/** One control-point request: op code, then its parameters (little-endian). */
	private void request(byte[] r) {
		ByteBuffer p = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
		int op = p.get() & 0xff;
		switch (op) {
		case OP_SELECT:
			type = p.get();
			ByteArrayOutputStream obj = type == COMMAND ? command : data;
			answer(op, SUCCESS, type == COMMAND ? MAX_COMMAND : MAX_DATA, obj.size(), crc(obj.toByteArray()));
			break;
		case OP_CREATE:
			type = p.get();
			int size = p.getInt();
			if (type == COMMAND) {
				command.reset();
				objectEnd = size;
			} else {
				objectEnd = data.size() + size;
			}
			answer(op, size <= (type == COMMAND ? MAX_COMMAND : MAX_DATA) && (type == COMMAND || imageSize >= 0)
					? SUCCESS : INVALID_PARAMETER);
			break;
		case OP_PRN:
			prn = p.getShort() & 0xffff;
			packets = 0;
			answer(op, SUCCESS);
			break;
		case OP_CHECKSUM:
			checksum(op);
			break;
		case OP_EXECUTE:
			answer(op, type == COMMAND ? executeCommand() : executeData());
			break;
		default:
			answer(op, NOT_SUPPORTED);
			break;
		}
	}

	/** The init packet is complete: it names the image to come. */
	private int executeCommand() {
		byte[] init = command.toByteArray();
		if (init.length != objectEnd || init.length < 8) return INVALID_OBJECT;
		ByteBuffer p = ByteBuffer.wrap(init).order(ByteOrder.LITTLE_ENDIAN);
		imageSize = p.getInt();
		imageCrc = p.getInt();
		initVersion = new String(init, 8, init.length - 8, StandardCharsets.US_ASCII);
		data.reset();
		return SUCCESS;
	}

	/** A data object is complete; after the last one the image must match the init packet. */
	private int executeData() {
		if (imageSize < 0 || data.size() != objectEnd) return NOT_PERMITTED;
		if (data.size() < imageSize) return SUCCESS;
		byte[] received = data.toByteArray();
		if (received.length != imageSize || crc(received) != imageCrc) return INVALID_OBJECT;
		version = initVersion;
		image = received;
		restart();
		return SUCCESS;
	}

	private void checksum(int op) {
		ByteArrayOutputStream obj = type == COMMAND ? command : data;
		answer(op, SUCCESS, obj.size(), crc(obj.toByteArray()));
	}

	private void answer(int op, int result, int... values) {
		ByteBuffer b = ByteBuffer.allocate(3 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) OP_RESPONSE).put((byte) op).put((byte) result);
		for (int v : values) b.putInt(v);
		byte[] value = b.array();
		control.setValue(value);
		app.onCharacteristicChanged(gatt, control, value);
	}

	/** The bootloader starts the new image: the link drops a moment after the last answer. */
	private void restart() {
		final BluetoothGatt g = gatt;
		radio.schedule(() -> {
			shadowOf(g).notifyDisconnection(address);
			if (onRestart != null) onRestart.run();
		}, 100, TimeUnit.MILLISECONDS);
	}

	private static int crc(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b);
		return (int) crc.getValue();
	}
}
