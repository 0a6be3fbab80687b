/*
 * Sends the playlist from the Playlist screen to a fake controller from GmtController and checks
 * what reaches it and which message the user sees. The tests cover sending only the files the
 * controller lacks, and a second send that reaches the remembered device without a scan and names
 * 160-light files. They also cover each error on the way (no Bluetooth LE, Bluetooth off, no
 * device found, files the controller lacks), a controller that refuses a file, and a firmware
 * asset uploaded along with the playlist. send taps the send icon, then lets a given number of
 * seconds of looper time pass.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gmt.controller.GmtController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SendPlaylistTest {

	@Test
	public void sendsTheMissingFilesThenThePlaylist() throws Exception {
		AndroidBottomTabActivity main = TabScreens.launch();
		// The controller is switched on before the send, so the scan can find it.
		GmtController controller = GmtController.switchOn();
		// The controller already holds the first entry's files.
		controller.files.put("00003.gmt", new byte[] { 3 });
		controller.files.put("00004.gmt", new byte[] { 4 });
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);

		// Ten seconds of looper time cover the scan and the uploads.
		send(playlist, 10);

		assertEquals("Playlist has been sent successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The playlist arrives as the 80-light file numbers, in default playlist order.
		assertEquals("3,39,43,53,59,69,65,81,95,115,139,119,127,143,149,151", controller.playlist);
		// 16 entries × 2 files each; the two files already held count only once.
		assertEquals(32, controller.files.size());
		// The held file keeps its content, so it was not sent again.
		assertArrayEquals(new byte[] { 3 }, controller.files.get("00003.gmt"));
		assertArrayEquals(asset(playlist, "00039.gmt"), controller.files.get("00039.gmt"));
		// An 80-light file and a 160-light file both arrive with their asset's exact bytes.
		assertArrayEquals(asset(playlist, "00152.gmt"), controller.files.get("00152.gmt"));
	}

	@Test
	public void aSecondSendGoesStraightToTheStoredPasswordAndNames160LightFiles() {
		AndroidBottomTabActivity main = TabScreens.launch();
		GmtController controller = GmtController.switchOn();
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		send(playlist, 10);
		// The first send records the found controller's address.
		assertEquals(GmtController.ADDRESS, GMTApplication.gMTDevice.getAddress());

		Setings settings = TabScreens.open(main, TabScreens.SETTINGS);
		// The password change and the switch to 160 lights both happen in settings, between the
		// two sends.
		UpdateControllerTest.changePassword(settings, "4321");
		settings.findViewById(R.id.number_of_lighs_toggleButton).performClick();
		// The lights toggle asks for confirmation, which is answered yes.
		ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
		TabScreens.open(main, TabScreens.PLAYLIST);
		// Clears earlier dialogs, so the next message can only come from the second send.
		ShadowAlertDialog.reset();
		// No 5-second scan this time.
		send(playlist, 4);
		assertEquals("Playlist has been sent successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Every number is one higher than in the first send: these are the 160-light files.
		assertEquals("4,40,44,54,60,70,66,82,96,116,140,120,128,144,150,152", controller.playlist);
	}

	@Test
	public void errorsOnTheWayToTheControllerAreShown() {
		AndroidBottomTabActivity main = TabScreens.launch();
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		shadowOf(playlist.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Without Bluetooth LE, the send stops with a toast.
		send(playlist, 1);
		assertEquals(playlist.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
		// The wake lock taken for the send is released after each of these errors.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		shadowOf(playlist.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		send(playlist, 1);
		// With Bluetooth off, the screen asks the system to turn it on.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(playlist).getNextStartedActivity().getAction());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The scan lasts five seconds.
		send(playlist, 4);
		// No controller is switched on yet, so the scan finds nothing; four seconds in, the scan
		// has not ended.
		assertNotEquals("device not present.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The fifth second ends the scan with this toast.
		assertEquals("device not present.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The dialog left showing offers a continue button to retry.
		Dialog retry = ShadowDialog.getLatestDialog();

		// The controller holds the 160-light files only, so the playlist names files it lacks.
		GmtController controller = GmtController.switchOn();
		for (String file : playlist.getDefaultGmt160List()) {
			controller.files.put(file, new byte[] { 1 });
		}
		// The retry now finds the controller.
		retry.findViewById(R.id.continueButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("There was an error in sending the playlist. Kindly retry.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No playlist reaches the controller when the send fails.
		assertNull(controller.playlist);
	}

	@Test
	public void aFileTheControllerRefusesClosesItsProgressAndTheNextSendChecksEveryEntryAgain() {
		AndroidBottomTabActivity main = TabScreens.launch();
		GmtController controller = GmtController.switchOn();
		// A controller with a full card refuses file uploads.
		controller.cardFull = true;
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		send(playlist, 10);
		assertEquals("There was an error in sending the playlist. Kindly retry.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The progress dialog held in the private field pd is closed after the failure.
		assertFalse(((Dialog) ReflectionHelpers.getField(playlist, "pd")).isShowing());

		controller.cardFull = false;
		send(playlist, 10);
		assertEquals("Playlist has been sent successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The second send delivers all 32 files, so nothing from the failed attempt is treated as
		// already sent.
		assertEquals(32, controller.files.size());
	}

	/**
	 * Taps the send icon and lets the given number of seconds of main-looper time pass, running
	 * whatever falls due.
	 */
	static void send(Playlist playlist, int seconds) {
		playlist.findViewById(R.id.send_to_controller).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void aNewerFirmwareAssetIsUploadedFirst() throws Exception {
		// Installs a firmware asset named 1_5.gtb and returns its bytes.
		byte[] image = TabScreens.installFirmware("1_5.gtb");
		AndroidBottomTabActivity main = TabScreens.launch();
		GmtController controller = GmtController.switchOn();
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		send(playlist, 10);

		assertArrayEquals(image, controller.firmware);
		// The controller ends up with version 1_5, the asset's name without its extension.
		assertEquals("1_5", controller.version);
		assertEquals("Playlist has been sent successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static byte[] asset(Playlist playlist, String name) throws Exception {
		DataInputStream in = new DataInputStream(playlist.getAssets().open(name));
		// Reads the whole asset into an array sized by available().
		byte[] bytes = new byte[in.available()];
		in.readFully(bytes);
		return bytes;
	}
}
