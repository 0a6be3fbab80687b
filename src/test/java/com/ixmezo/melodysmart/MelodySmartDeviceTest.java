/*
 * Drives the MelodySmartDevice singleton against a simulated controller that setUp switches on
 * before every test. Each step is followed by an idle of the main looper so posted callbacks run,
 * and listener callbacks are recorded as strings in events, whose order is then asserted. The
 * tests cover scanning with bonding and disconnecting, the data, remote command, I2C, device info
 * and battery services, and firmware updates, both from the running application and from a module
 * found in its bootloader.
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.gmt.controller.GmtController;
import com.gmt.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MelodySmartDeviceTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every listener in a test, so one list shows the order of events across listener
	 * types.
	 */
	final List<String> events = new ArrayList<String>();
	GmtController controller;
	MelodySmartDevice device;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		controller = GmtController.switchOn();
		device = MelodySmartDevice.getInstance();
		device.init(app);
		// Lets anything init posts to the main looper finish before a test starts.
		idle();
	}

	@Test
	public void scansConnectsBondsAndDisconnects() {
		final List<BluetoothDevice> seen = new ArrayList<BluetoothDevice>();
		BluetoothAdapter.LeScanCallback scan = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord) {
				seen.add(found);
			}
		};
		device.startLeScan(scan);
		// A single idle pass is enough for the simulated controller to be seen by the scan.
		idle();
		device.stopLeScan(scan);
		assertEquals(GmtController.NAME, seen.get(0).getName());

		device.registerListener(new MelodySmartListener() {
			public void onDeviceConnected() { events.add("connected"); }
			public void onDeviceDisconnected() { events.add("disconnected"); }
			public void onOtauAvailable() { }
			public void onOtauRecovery() { }
		});
		device.registerListener(new BondingListener() {
			public void onBondingStarted() { events.add("bonding"); }
			public void onBondingFinished(boolean bonded) { events.add("bonded " + bonded); }
		});
		// Decides whether the controller accepts pairing, and so whether the next bonding ends
		// bonded.
		controller.pairingAccepted = true;
		device.connect(seen.get(0).getAddress());
		idle();
		device.disconnect();
		controller.pairingAccepted = false;
		device.connect(seen.get(0).getAddress());
		idle();
		device.close(app);

		// On the first connection bonding starts before the connection is reported; on the second,
		// a refused bond is reported before connected. The final close adds no event.
		assertEquals("[bonding, connected, bonded true, disconnected, bonding, bonded false, connected]",
				events.toString());
	}

	@Test
	public void servicesSendReceiveAndRead() {
		device.getDataService().registerListener(new DataService.Listener() {
			public void onConnected(boolean found) { events.add("data " + found); }
			public void onReceived(byte[] data) { events.add(new String(data)); }
		});
		device.getRemoteCommandsService().registerListener(new RemoteCommandsService.Listener() {
			public void onConnected(boolean found) { events.add("remote " + found); }
			public void handleReply(byte[] reply) { events.add("remote " + new String(reply)); }
		});
		device.getI2CService().registerListener(new I2CService.Listener() {
			public void onConnected(boolean found) { events.add("i2c " + found); }
			public void handleReply(boolean success, byte[] data) { events.add("i2c " + success + " " + Arrays.toString(data)); }
		});
		device.getDeviceInfoService().registerListener(new DeviceInfoService.Listener() {
			public void onConnected(boolean found) { events.add("info " + found); }
			public void onInfoRead(DeviceInfoService.INFO_TYPE type, String value) { events.add(type + " " + value); }
		});
		device.connect(GmtController.ADDRESS);
		idle();
		// Each service reports onConnected(true) once after discovery, in the order data, I2C,
		// remote, info, and before any notification is enabled.
		assertEquals("[data true, i2c true, remote true, info true]", events.toString());
		assertTrue(device.getBatteryService().available());
		events.clear();

		device.getDataService().enableNotifications(true);
		device.getRemoteCommandsService().enableNotifications(true);
		device.getI2CService().enableNotifications(true);
		device.getDataService().send("PASSWORD 0000".getBytes());
		device.getRemoteCommandsService().send("TRS");
		device.getI2CService().writeData(new byte[] { 0x10, 7, 8, 9 }, (byte) 0xA0);
		// Reads two bytes starting at 0x11 after 7, 8 and 9 were written from 0x10, which the
		// expected reply [8, 9] reflects.
		device.getI2CService().readData(new byte[] { 0x11 }, (byte) 0xA0, (byte) 2);
		device.getDeviceInfoService().read(DeviceInfoService.INFO_TYPE.MANUFACTURER_NAME);
		device.getDeviceInfoService().read(DeviceInfoService.INFO_TYPE.SYSTEM_ID);
		idle();

		// Compared as sets because replies from different services may arrive in any order; the
		// I2C write's reply carries no data, and SYSTEM_ID shows each byte in hex followed by a
		// space.
		assertEquals(new HashSet<String>(Arrays.asList("RSP_PASSOK", "remote OK", "RSP_READY", "i2c true []",
				"i2c true [8, 9]", "MANUFACTURER_NAME GMT Lights", "SYSTEM_ID 01 02 03 04 05 06 07 08 ")),
				new HashSet<String>(events));
		// getInfo keeps the values already read, so no further read is needed.
		assertEquals("GMT Lights", device.getDeviceInfoService().getInfo().get(DeviceInfoService.INFO_TYPE.MANUFACTURER_NAME));
	}

	@Test
	public void keysAreReadAndAnUpdateRebootsStreamsAndFinishes() {
		byte[] image = listenToOtau();
		device.connect(GmtController.ADDRESS);
		idle();
		// Connecting a module that runs its application reports only that an update is available.
		assertEquals("[available]", events.toString());
		assertTrue(device.isOtauAvailable());
		// The version, Bluetooth address and crystal trim are all known once the connection
		// completes.
		assertEquals("2.4.0", device.getDeviceVersion());
		assertEquals(GmtController.ADDRESS, MelodySmartDevice.btAddressToString(device.getBtAddress()));
		assertEquals(0x25, (int) device.getXtalTrim());

		device.startOtau(image);
		idle();

		// 88 matches 40 of the 45 bytes sent (4000 / 45, truncated); the controller must end up
		// holding exactly the image sent.
		assertEquals("[available, 88, 100, 100, finished]", events.toString());
		assertArrayEquals(image, controller.moduleImage);

		// A second update, after connecting again, finishes too.
		events.clear();
		device.disconnect();
		device.connect(GmtController.ADDRESS);
		idle();
		byte[] second = Arrays.copyOf(image, 40);
		device.startOtau(second);
		idle();
		// The 40-byte second image reaches 100 in its first progress report, so there is no 88
		// step.
		assertEquals("[available, 100, 100, finished]", events.toString());
		assertArrayEquals(second, controller.moduleImage);
	}

	@Test
	public void aModuleFoundInItsBootloaderIsRecovered() {
		byte[] image = listenToOtau();
		// The controller starts in its bootloader, so the connection reports recovery instead of
		// available.
		controller.bootloader = true;
		device.connect(GmtController.ADDRESS);
		idle();
		assertEquals("[recovery]", events.toString());

		// Without an image the services are detached and nothing else happens.
		device.startOtau(null);
		// An image the bootloader refuses ends the update; a second try finishes.
		controller.refusesImage = true;
		device.startOtau(image);
		idle();
		controller.refusesImage = false;
		device.startOtau(image);
		idle();

		// A refused image ends in failed with no progress reported; the second try gives the same
		// progress and finished as a normal update.
		assertEquals("[recovery, failed, 88, 100, 100, finished]", events.toString());
		assertArrayEquals(image, controller.moduleImage);
	}

	/**
	 * Listens to the update, and returns the image to send.
	 */
	private byte[] listenToOtau() {
		device.registerListener(new MelodySmartListener() {
			public void onDeviceConnected() { }
			public void onDeviceDisconnected() { }
			public void onOtauAvailable() { events.add("available"); }
			public void onOtauRecovery() { events.add("recovery"); }
		});
		device.registerListener(new OtauListener() {
			public void onOtauFinished() { events.add("finished"); }
			public void onOtauFailed() { events.add("failed"); }
			public void onOtauProgressChanged(int progress) { events.add(String.valueOf(progress)); }
		});
		// The 45 bytes run from 100 to 144, each one distinct, so a chunk sent twice or out of
		// order fails assertArrayEquals.
		byte[] image = new byte[45];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (100 + i);
		}
		return image;
	}

	static void idle() {
		// Runs the tasks already due on the main looper without moving its clock on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
