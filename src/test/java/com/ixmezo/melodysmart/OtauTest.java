package com.ixmezo.melodysmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gmt.controller.GmtController;
import com.gmt.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtauTest {
	final List<String> events = new ArrayList<String>();
	final byte[] image = new byte[45];
	GmtController controller;
	MelodySmartDevice device;

	@Before
	public void setUp() {
		AndroidHost.setUp();
		controller = GmtController.switchOn();
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (100 + i);
		}
		device = MelodySmartDevice.getInstance();
		device.init(RuntimeEnvironment.getApplication());
		idle();
		device.registerListener(new MelodySmartListener() {
			public void onDeviceConnected() { }
			public void onDeviceDisconnected() { }
			public void onOtauAvailable() { events.add("available"); }
			public void onOtauRecovery() { events.add("recovery"); }
		});
		device.registerListener(new OtauListener() {
			public void onOtauFinished() { events.add("finished"); }
			public void onOtauProgressChanged(int progress) { events.add(String.valueOf(progress)); }
		});
	}

	@Test
	public void keysAreReadAndAnUpdateRebootsStreamsAndFinishes() {
		device.connect(GmtController.ADDRESS);
		idle();
		assertEquals("[available]", events.toString());
		assertTrue(device.isOtauAvailable());
		assertEquals("2.4.0", device.getDeviceVersion());
		assertEquals(GmtController.ADDRESS, MelodySmartDevice.btAddressToString(device.getBtAddress()));
		assertEquals(0x25, (int) device.getXtalTrim());

		device.startOtau(image);
		idle();

		assertEquals("[available, 88, 100, 100, finished]", events.toString());
		assertArrayEquals(image, controller.moduleImage);
	}

	@Test
	public void aModuleFoundInItsBootloaderIsRecovered() {
		controller.bootloader = true;
		device.connect(GmtController.ADDRESS);
		idle();
		assertEquals("[recovery]", events.toString());

		device.startOtau(image);
		idle();

		assertEquals("[recovery, 88, 100, 100, finished]", events.toString());
		assertArrayEquals(image, controller.moduleImage);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
