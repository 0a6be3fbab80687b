/*
 * Checks what the Settings tab's update and password actions send to the controller modelled by
 * GmtController over Robolectric's Bluetooth shadows, and what the app stores and shows
 * afterwards. Each test switches a controller on and sets values through the screen's dialogs. It
 * then taps update or changes the password and idles the main looper, so the posted BLE exchange
 * runs before the alert and the controller's fields are checked. Refusals come from setting the
 * controller's maxPlayLength or passwordLocked.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gallatro.classes.TinyDB;
import com.gmt.controller.GmtController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

	@Test
	public void updateSendsFirmwareShuffleAndPlayLengthAndStoresThemWhenConfirmed() throws Exception {
		// The asset's last byte is a carriage return, which the controller gets back only by
		// undoing the /r escape, so the array check below also covers escaping.
		byte[] image = TabScreens.installFirmware("2_0.gtb");
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		GmtController controller = GmtController.switchOn();
		settings.findViewById(R.id.shuffle_mode_toggleButton).performClick();
		// 1 minute and seconds index 1, in 5-second steps, give the 65 s checked below.
		pickEffectTime(settings, 1, 1);

		update(settings);

		assertEquals("Settings have been updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertArrayEquals(image, controller.firmware);
		assertEquals("ON", controller.shuffle);
		assertEquals(65, controller.playLength);
		TinyDB tinyDB = new TinyDB(settings);
		assertTrue(tinyDB.getBoolean("isShuffleModeOn"));
		assertEquals(65, tinyDB.getInt("timeEffectValue"));
	}

	@Test
	public void aRefusedPlayLengthGivesTheErrorAlertAndIsNotStored() {
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		GmtController controller = GmtController.switchOn();
		// The 2:00 picked below is 120 s, above this limit, so SET_PLAYLENGTH is answered with
		// RSP_INVALID.
		controller.maxPlayLength = 60;
		pickEffectTime(settings, 2, 0);

		update(settings);

		assertEquals("There was an error with updating settings. Please try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// 30 is the controller's starting play length, and the app stores nothing of the refused
		// 120.
		assertEquals(30, controller.playLength);
		assertEquals(0, new TinyDB(settings).getInt("timeEffectValue"));
	}

	@Test
	public void passwordChangesOnTheControllerAndARefusalKeepsThePasswordInForce() {
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		GmtController controller = GmtController.switchOn();
		TextView label = (TextView) settings.findViewById(R.id.currentPassword);

		changePassword(settings, "1234");
		assertEquals("Your password was changed successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("1234", controller.password);
		assertEquals("Current Password: 1234", label.getText().toString());
		assertEquals("1234", new TinyDB(settings).getString("password"));

		// A locked password makes SET_PASS answer RSP_INVALID, so the label and the stored
		// password keep 1234.
		controller.passwordLocked = true;
		changePassword(settings, "5678");
		assertEquals("There was a problem with changing your password. Please try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("1234", controller.password);
		assertEquals("Current Password: 1234", label.getText().toString());
		assertEquals("1234", new TinyDB(settings).getString("password"));

		// The refused change is over: an update sends the settings.
		update(settings);
		assertEquals("Settings have been updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Enters the same password in both fields so the dialog's checks pass, then confirms it.
	 */
	static void changePassword(Setings settings, String password) {
		settings.findViewById(R.id.row4).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.passwordEdtTxt)).setText(password);
		((EditText) dialog.findViewById(R.id.confirmPasswordEdtTxt)).setText(password);
		dialog.findViewById(R.id.okButton).performClick();
		// Ten seconds of looper time let every reply the controller posts on the main looper run
		// before the caller reads the alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/**
	 * secondsIndex is the picker index at 5 seconds a step. setValue skips the pickers' listener,
	 * so OK takes the values exactly as given.
	 */
	private static void pickEffectTime(Setings settings, int minutes, int secondsIndex) {
		settings.findViewById(R.id.row2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.npMinutes)).setValue(minutes);
		((NumberPicker) dialog.findViewById(R.id.npSeconds)).setValue(secondsIndex);
		dialog.findViewById(R.id.buttonOK).performClick();
	}

	private static void update(Setings settings) {
		settings.findViewById(R.id.update_controller_icon).performClick();
		// As in changePassword, the looper time lets the whole exchange with the controller finish
		// before the alert is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}
}
