package com.gmt.controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GMT light controller and its Melody Smart BLE module, on Robolectric's Bluetooth
 * shadows. While switched on it answers LE scans as GMT-Tree, accepts GATT connections, offers the
 * Melody service (data, remote-commands and I2C characteristics), Device Information, Battery and
 * the module's upgrade service, and answers the controller's commands from its own state with
 * notifications on the data characteristic, after the write that caused them has completed. For an
 * over-the-air update the module reboots into its bootloader, which takes a new image and reboots
 * back into the application.
 */
public class GmtController {
	public static final String NAME = "GMT-Tree";
	public static final String ADDRESS = "20:FA:BB:01:02:03";

	static final UUID MELODY = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
	static final UUID DATA = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");
	static final UUID REMOTE_COMMANDS = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");
	static final UUID I2C = UUID.fromString("eb718970-adca-11e3-aca6-425861b86ab6");
	static final UUID UPGRADE = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
	static final UUID CS_KEY = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
	static final UUID CURRENT_APP = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
	static final UUID DATA_TRANSFER = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");
	static final UUID BOOTLOADER = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
	static final UUID BOOTLOADER_VERSION = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
	static final UUID BOOTLOADER_CURRENT_APP = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
	static final UUID BOOTLOADER_DATA = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
	static final UUID BOOTLOADER_CONTROL = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");

	static GmtController current;

	/** What the controller holds; a test may set it up as a device would be found. */
	public String password = "0000";
	public String version = "1_0";
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public byte[] firmware;
	public String shuffle = "OFF";
	public int playLength = 30;
	public String playlist;
	/** The longest play length, in seconds, that the controller takes. */
	public int maxPlayLength = 600;
	/** A controller whose card is full stores no animation file: each ends in RSP_TRANSFERFAIL. */
	public boolean cardFull;
	/** A controller whose password is locked refuses SET_PASS. */
	public boolean passwordLocked;
	/** Set when the controller asks to pair on connection; false makes the pairing fail. */
	public Boolean pairingAccepted;
	/** The Melody module: its version and crystal trim keys, and the image it was last sent. */
	public byte[] moduleVersion = { 2, 4, 0 };
	public int xtalTrim = 0x25;
	public byte[] moduleImage;
	/** True while the module runs its bootloader, as after an update that was cut off. */
	public boolean bootloader;
	/** A bootloader that refuses each part of an image it is sent. */
	public boolean refusesImage;

	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final byte[] i2cMemory = new byte[256];
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final List<BluetoothGattService> bootloaderServices = new ArrayList<BluetoothGattService>();
	private BluetoothGatt link;
	private ByteArrayOutputStream image;
	private boolean authorized;

	// the transfer under way, if any
	private String transferKind, transferName;
	private int transferSize, transferCount;
	private boolean escaped;
	private ByteArrayOutputStream transferData;

	private GmtController() {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this::attach);
		BluetoothGattService melody = service(services, MELODY);
		for (UUID uuid : new UUID[] { DATA, REMOTE_COMMANDS, I2C }) {
			characteristic(melody, uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		}
		BluetoothGattService info = service(services, standard("180a"));
		String[][] strings = { { "2a29", "GMT Lights" }, { "2a24", "GMT-1" }, { "2a25", "0001" },
				{ "2a26", "1.0" }, { "2a27", "1.0" }, { "2a28", "1.0" } };
		for (String[] s : strings) {
			characteristic(info, standard(s[0]), BluetoothGattCharacteristic.PROPERTY_READ, s[1].getBytes());
		}
		characteristic(info, standard("2a23"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		characteristic(info, standard("2a50"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { 1, 0x0A, 0, 1, 0, 1, 0 });
		characteristic(service(services, standard("180f")), standard("2a19"), BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] { 87 });
		BluetoothGattService upgrade = service(services, UPGRADE);
		characteristic(upgrade, CS_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		characteristic(upgrade, CURRENT_APP, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		characteristic(upgrade, DATA_TRANSFER, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
		BluetoothGattService boot = service(bootloaderServices, BOOTLOADER);
		characteristic(boot, BOOTLOADER_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] { 6 });
		characteristic(boot, BOOTLOADER_CURRENT_APP, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		characteristic(boot, BOOTLOADER_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		characteristic(boot, BOOTLOADER_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
	}

	/**
	 * Powers the controller on: from now on it answers scans and connections.
	 */
	public static GmtController switchOn() {
		current = new GmtController();
		return current;
	}

	public static void switchOff() {
		current = null;
	}

	void advertiseTo(BluetoothAdapter.LeScanCallback callback) {
		handler.post(() -> callback.onLeScan(device, -60, new byte[0]));
	}

	private static UUID standard(String uuid) {
		return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
	}

	private static BluetoothGattService service(List<BluetoothGattService> services, UUID uuid) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		services.add(service);
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(standard("2902"), 0));
		}
		c.setValue(value);
		service.addCharacteristic(c);
		return c;
	}

	/**
	 * Each new connection: its services can be discovered, its writes reach the controller, and
	 * the link comes up (after pairing, if the controller asks for it).
	 */
	private void attach(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattCallback app = shadow.getGattCallback();
		link = gatt;
		if (bootloader) {
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		}
		for (BluetoothGattService service : bootloader ? bootloaderServices : services) {
			shadow.addDiscoverableService(service);
			for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
				shadow.allowCharacteristicNotification(c);
			}
		}
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] value = c.getValue().clone();
				app.onCharacteristicWrite(g, c, refusesImage && c.getUuid().equals(BOOTLOADER_DATA)
						? BluetoothGatt.GATT_FAILURE : status);
				handler.post(() -> written(c, value, (uuid, reply) -> notifyChanged(g, app, uuid, reply)));
			}
		});
		authorized = false;
		transferKind = null;
		if (pairingAccepted != null) {
			bond(BluetoothDevice.BOND_BONDING);
			bond(pairingAccepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		}
		handler.post(() -> shadow.notifyConnection(ADDRESS));
	}

	private void bond(int state) {
		shadowOf(device).setBondState(state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
	}

	/**
	 * Notifies only when the app has turned notifications on for the characteristic.
	 */
	private void notifyChanged(BluetoothGatt gatt, BluetoothGattCallback app, UUID uuid, byte[] value) {
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
			if (c != null && Arrays.equals(c.getDescriptor(standard("2902")).getValue(),
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				c.setValue(value);
				app.onCharacteristicChanged(gatt, c);
				return;
			}
		}
	}

	private interface Replies {
		void send(UUID characteristic, byte[] value);
	}

	private void written(BluetoothGattCharacteristic c, byte[] value, Replies replies) {
		if (c.getUuid().equals(DATA)) {
			String reply = transferKind != null ? packet(value) : command(new String(value).trim().split(" "));
			replies.send(DATA, reply.getBytes());
		} else if (c.getUuid().equals(REMOTE_COMMANDS)) {
			// The module acknowledges its remote commands; TRS also resets the controller's transfer.
			boolean trs = new String(value).trim().equals("TRS");
			replies.send(REMOTE_COMMANDS, (trs ? "OK" : "ERROR").getBytes());
			if (trs) {
				transferKind = null;
				replies.send(DATA, "RSP_READY".getBytes());
			}
		} else if (c.getUuid().equals(I2C)) {
			replies.send(I2C, i2c(value));
		} else if (c.getUuid().equals(CS_KEY)) {
			replies.send(DATA_TRANSFER, csKey(value[0]));
		} else if (c.getUuid().equals(CURRENT_APP) && value[0] == 0) {
			reboot(true);
		} else if (c.getUuid().equals(BOOTLOADER_DATA)) {
			image.write(value, 0, value.length);
		} else if (c.getUuid().equals(BOOTLOADER_CONTROL) && value[0] == 2) {
			image = new ByteArrayOutputStream();
		} else if (c.getUuid().equals(BOOTLOADER_CONTROL) && value[0] == 4) {
			moduleImage = image.toByteArray();
			reboot(false);
		}
	}

	/**
	 * The module's keys by index: 0 its version, 1 its Bluetooth address, 2 its crystal trim.
	 */
	private byte[] csKey(int index) {
		if (index == 0) {
			return moduleVersion;
		}
		if (index == 1) {
			byte[] address = new byte[6];
			for (int i = 0; i < 6; i++) {
				address[i] = (byte) Integer.parseInt(ADDRESS.substring(i * 3, i * 3 + 2), 16);
			}
			return address;
		}
		return new byte[] { (byte) xtalTrim };
	}

	/**
	 * The module drops the link and comes back running its bootloader (bonded) or its application.
	 */
	private void reboot(boolean toBootloader) {
		bootloader = toBootloader;
		shadowOf(link).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		shadowOf(link).notifyDisconnection(ADDRESS);
	}

	private String command(String[] words) {
		if (words[0].equals("PASSWORD")) {
			authorized = words.length == 2 && words[1].equals(password);
			return authorized ? "RSP_PASSOK" : "RSP_INVALID";
		}
		if (!authorized) {
			return "RSP_INVALID";
		}
		switch (words[0]) {
		case "REQ_VERSION":
			return "RSP_VERSION " + version;
		case "REQ_PATTERN":
			return "RSP_PATTERN " + (files.containsKey(words[1]) ? "YES" : "NO");
		case "SVER":
			return begin("VERSION", words[1], words[2]);
		case "SPTN":
			return begin("PATTERN", words[1], words[2]);
		case "SEND_PLST":
			return begin("PLAYLIST", words[1], null);
		case "SET_SHUFFLE":
			shuffle = words[1];
			return "RSP_SHUFFLE " + shuffle;
		case "SET_PLAYLENGTH":
			if (Integer.parseInt(words[1]) > maxPlayLength) {
				return "RSP_INVALID";
			}
			playLength = Integer.parseInt(words[1]);
			return "RSP_PLAYLENGTH " + playLength;
		case "SET_PASS":
			if (passwordLocked) {
				return "RSP_INVALID";
			}
			password = words[1];
			return "RSP_PASS " + password;
		default:
			return "RSP_INVALID";
		}
	}

	private String begin(String kind, String size, String name) {
		transferKind = kind;
		transferName = name;
		transferSize = Integer.parseInt(size);
		transferCount = 0;
		escaped = false;
		transferData = new ByteArrayOutputStream();
		return "BEGIN_" + kind;
	}

	/**
	 * Takes one packet: undoes the /r, /n and // escapes, counting the escaped bytes against the
	 * announced size; the rest of the last packet is padding. A packet with a broken escape is
	 * dropped and asked for again.
	 */
	private String packet(byte[] packet) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int count = transferCount;
		boolean escape = escaped;
		for (int i = 0; i < packet.length && count < transferSize; i++, count++) {
			if (escape) {
				int b = packet[i] == 'r' ? 0x0D : packet[i] == 'n' ? 0x0A : packet[i] == '/' ? '/' : -1;
				if (b < 0) {
					return "RSP_PACKETBAD";
				}
				data.write(b);
				escape = false;
			} else if (packet[i] == '/') {
				escape = true;
			} else {
				data.write(packet[i]);
			}
		}
		transferCount = count;
		escaped = escape;
		transferData.write(data.toByteArray(), 0, data.size());
		return transferCount < transferSize ? "RSP_PACKETOK" : finish(transferData.toByteArray());
	}

	private String finish(byte[] data) {
		String kind = transferKind;
		transferKind = null;
		if (kind.equals("VERSION")) {
			firmware = data;
			version = transferName;
			return "RSP_VERSIONSENT";
		}
		if (kind.equals("PATTERN")) {
			if (cardFull) {
				return "RSP_TRANSFERFAIL";
			}
			files.put(transferName, data);
			return "RSP_PATTERNSENT";
		}
		// A playlist may only name animations the controller holds.
		String text = new String(data);
		for (String number : text.split(",")) {
			if (!files.containsKey(String.format("%05d.gmt", Integer.parseInt(number)))) {
				return "RSP_TRANSFERFAIL";
			}
		}
		playlist = text;
		return "RSP_PLAYLISTSENT";
	}

	/**
	 * [address, register, data...] writes; [address | 1, count, register] reads. The reply starts
	 * with 0 for success.
	 */
	private byte[] i2c(byte[] packet) {
		if ((packet[0] & 1) == 0) {
			System.arraycopy(packet, 2, i2cMemory, packet[1] & 0xFF, packet.length - 2);
			return new byte[] { 0 };
		}
		byte[] reply = new byte[packet[1] + 1];
		System.arraycopy(i2cMemory, packet[2] & 0xFF, reply, 1, packet[1]);
		return reply;
	}
}
