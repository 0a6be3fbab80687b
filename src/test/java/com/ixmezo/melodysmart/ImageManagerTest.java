/*
 * Serves a temporary folder over HTTP and points ImageManager at it through the
 * melodysmart.image_server property. A missing manifest must give a null list; a manifest with two
 * releases gives both. A 20-word image in text form and a key file are then written, and a
 * connected device lets prepareImage fill in the module's own values. The resulting bytes are read
 * back as little-endian words to check where the keys, address and trim land and that both header
 * CRCs are right.
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gmt.controller.GmtController;
import com.gmt.host.AndroidHost;
import com.gmt.server.ImageServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
	List<OtauRelease> releases;
	boolean listed;
	final List<byte[]> images = new ArrayList<byte[]>();

	@Test
	public void theListAndAnImageWithTheModulesKeysAndBothCrcsComeFromTheServer() throws Exception {
		// The CRC-16/CCITT check value confirms Crc before the image CRCs rely on it.
		assertEquals(0x29B1, Crc.of("123456789".getBytes()));
		File folder = Files.createTempDirectory("images").toFile();
		HttpServer server = ImageServer.serve(folder);
		// The property is set before the manager is built and cleared in finally, so later tests
		// never see this server.
		System.setProperty("melodysmart.image_server", "http://localhost:" + server.getAddress().getPort() + "/");
		try {
			ImageManager manager = new ImageManager();
			manager.registerListener(new ImageManagerListener() {
				public void onImageDownloaded(byte[] data) { images.add(data); }
				public void onListDownloaded(List<OtauRelease> list) { releases = list; listed = true; }
			});
			// No manifest on the server yet: no list.
			manager.downloadList();
			// waitFor returns quietly after its tries, so the assert that follows is what turns a
			// timeout into a failure.
			waitFor(() -> listed);
			assertTrue(listed);
			assertNull(releases);

			write(folder, "manifest.json", "{\"default_keyfile\": \"default.key\", \"releases\": [{\"version\": \"2.5\", "
					+ "\"file_name\": \"melody_2_5.img\", \"release_date\": \"2026-11-30\"}, {\"version\": \"2.6\", "
					+ "\"file_name\": \"melody_2_6.img\", \"release_date\": \"2026-12-01\"}], \"test_releases\": []}");
			// One control header block (word 1 bits 15..8), so the config block starts at word 7; word 5
			// gives its size in bytes: 8 words.
			StringBuilder image = new StringBuilder("// image\n");
			for (int i = 0; i < 20; i++) {
				// Each line is "@" plus an eight-digit hex word index and a four-digit hex value:
				// word 1 is 0x0100, word 5 is 16, and every other word is i times 0x111, so word 3
				// is 0x0333.
				image.append(String.format("@%08X %04X\n", i, i == 1 ? 0x0100 : i == 5 ? 16 : i * 0x111));
			}
			write(folder, "melody_2_5.img", image.toString());
			// Key 0 comes out in word 7 and key 5 in word 12, so each key index lands at 7, the
			// start of the config block, plus its index.
			write(folder, "default.key", "// keys\n0 1234\n5 00AB\n");
			AndroidHost.setUp();
			GmtController.switchOn();
			MelodySmartDevice device = MelodySmartDevice.getInstance();
			device.init(RuntimeEnvironment.getApplication());
			shadowOf(Looper.getMainLooper()).idle();
			// The connected device supplies the address and trim that prepareImage writes into
			// words 8 to 11.
			device.connect(GmtController.ADDRESS);
			shadowOf(Looper.getMainLooper()).idle();

			manager.downloadList();
			waitFor(() -> releases != null);
			assertEquals("2.5", releases.get(0).getVersion());
			// Release 2.5 names melody_2_5.img, the one image file written to the folder.
			manager.prepareImage(releases.get(0), device);
			waitFor(() -> images.size() == 1);
			// The second release's image is missing on the server: no image, not the first one.
			manager.prepareImage(releases.get(1), device);
			waitFor(() -> images.size() == 2);
			// A missing image reaches the listener as null.
			assertNull(images.get(1));
		} finally {
			System.clearProperty("melodysmart.image_server");
			server.stop(0);
		}

		byte[] fwData = images.get(0);
		int[] words = new int[fwData.length / 2];
		for (int i = 0; i < words.length; i++) {
			// Byte 2i is the low half and byte 2i+1 the high half, so bytes 0x34 then 0x12 give
			// 0x1234.
			words[i] = (fwData[2 * i] & 0xFF) | (fwData[2 * i + 1] & 0xFF) << 8;
		}
		assertEquals(0x1234, words[7]);
		assertEquals(0x00AB, words[12]);
		// The address 20:FA:BB:01:02:03 from highest word to lowest, then the crystal trim.
		assertEquals("[515, 47873, 8442, 37]", Arrays.toString(Arrays.copyOfRange(words, 8, 12)));
		// Bytes 14 to 29 are words 7 to 14: the 8-word, 16-byte config block that word 5 sizes.
		assertEquals(Crc.of(Arrays.copyOfRange(fwData, 14, 30)), words[6]);
		// Bytes 2 to 13 are words 1 to 6 and so include word 6, the config CRC; that CRC must be
		// in place before the header CRC is computed.
		assertEquals(Crc.of(Arrays.copyOfRange(fwData, 2, 14)), words[0]);
	}

	private static void write(File folder, String name, String text) throws Exception {
		Files.write(new File(folder, name).toPath(), text.getBytes());
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about five seconds; each round also runs tasks posted to the
		// main looper, where callbacks are delivered.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
