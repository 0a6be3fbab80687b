/*
 * Drives the Settings tab of the launched app under Robolectric and checks what its controls show
 * and store: the lights toggle with its Yes/No dialog and the playlist it rewrites, the
 * effect-time dialog with its two number pickers, and the password dialog's checks. Each test
 * opens the screen through TabScreens and clicks views as a user would. It reads the latest dialog
 * from ShadowDialog and asserts on labels, TinyDB keys and the MyDB playlist. The effect-time
 * tests share openTimeDialog and turn. turn fires the pickers' change listener, while a plain
 * setValue skips it.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gallatro.classes.MyDB;
import com.gallatro.classes.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void numberOfLightsRestoresTheDefaultPlaylistOnYesAndFlipsBackOnNo() {
		AndroidBottomTabActivity main = TabScreens.launch();
		MyDB myDB = new MyDB(main);
		// Deleting the first playlist entry leaves 15, so the counts below show that No leaves the
		// playlist alone and Yes restores all 16, with Multi-Wipe back at the top.
		myDB.deleteFromPlaylist(String.valueOf(myDB.getPlaylist().get(0).getId()));
		Setings settings = TabScreens.open(main, TabScreens.SETTINGS);
		ToggleButton lights = (ToggleButton) settings.findViewById(R.id.number_of_lighs_toggleButton);
		TinyDB tinyDB = new TinyDB(settings);

		lights.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.noButton).performClick();
		assertFalse(lights.isChecked());
		assertFalse(tinyDB.getBoolean("isLights160Animation"));
		assertEquals(15, myDB.getPlaylist().size());

		lights.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
		assertTrue(lights.isChecked());
		assertTrue(tinyDB.getBoolean("isLights160"));
		assertTrue(tinyDB.getBoolean("isLights160Animation"));
		assertEquals(16, myDB.getPlaylist().size());
		assertEquals("Multi-Wipe", myDB.getPlaylist().get(0).getName());
	}

	@Test
	public void effectTimeIsPickedFromItsStoredValue() {
		// The time is stored before the screen opens so that it is read as the initial effect
		// time: 90 s is 1 minute and 30 s.
		new TinyDB(RuntimeEnvironment.getApplication()).putInt("timeEffectValue", 90);
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		TextView label = (TextView) settings.findViewById(R.id.effect_time_Textview);
		assertEquals("01:30 min", label.getText().toString());

		Dialog dialog = openTimeDialog(settings);
		NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.npMinutes);
		NumberPicker seconds = (NumberPicker) dialog.findViewById(R.id.npSeconds);
		assertEquals(1, minutes.getValue());
		// The seconds picker holds an index in 5-second steps: 30 s is index 6, and 5 s is index
		// 1.
		assertEquals(6, seconds.getValue());
		// Dropping to 0 minutes leaves the seconds at index 6 where they are, so OK gives 0:30.
		turn(minutes, 0);
		assertEquals(6, seconds.getValue());
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals("30 sec", label.getText().toString());

		dialog = openTimeDialog(settings);
		// 2 minutes and index 1 give 125 s, which the label shows in minutes and seconds once a
		// whole minute is reached.
		turn((NumberPicker) dialog.findViewById(R.id.npMinutes), 2);
		turn((NumberPicker) dialog.findViewById(R.id.npSeconds), 1);
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals("02:05 min", label.getText().toString());

		// Turned to no minutes and left without OK, the dialog opens again at the label's time.
		dialog = openTimeDialog(settings);
		turn((NumberPicker) dialog.findViewById(R.id.npMinutes), 0);
		dialog.cancel();
		dialog = openTimeDialog(settings);
		assertEquals(2, ((NumberPicker) dialog.findViewById(R.id.npMinutes)).getValue());
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals("02:05 min", label.getText().toString());
	}

	@Test
	public void effectTimeNeverBecomesZero() {
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		TextView label = (TextView) settings.findViewById(R.id.effect_time_Textview);
		assertEquals("30 sec", label.getText().toString());

		Dialog dialog = openTimeDialog(settings);
		NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.npMinutes);
		NumberPicker seconds = (NumberPicker) dialog.findViewById(R.id.npSeconds);
		// Turning the seconds to 00 with no minutes moves them to 05.
		turn(seconds, 0);
		assertEquals(1, seconds.getValue());
		// So does turning the minutes to 0 with the seconds at 00.
		turn(minutes, 1);
		turn(seconds, 0);
		turn(minutes, 0);
		assertEquals(1, seconds.getValue());

		// setValue skips the change listener, so 0:00 reaches OK. The OK handler still refuses it
		// with a toast, keeps the dialog open and leaves the label unchanged.
		seconds.setValue(0);
		dialog.findViewById(R.id.buttonOK).performClick();
		assertEquals("Effect Time can't be 0:0", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("30 sec", label.getText().toString());
	}

	@Test
	public void passwordDialogWantsFourSameDigitsAndCancelClosesIt() {
		Setings settings = TabScreens.open(TabScreens.launch(), TabScreens.SETTINGS);
		assertEquals("Current Password: 0000",
				((TextView) settings.findViewById(R.id.currentPassword)).getText().toString());
		settings.findViewById(R.id.row4).performClick();
		// Row 4 stays disabled while its dialog is open, and Cancel below enables it again.
		assertFalse(settings.findViewById(R.id.row4).isEnabled());
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText password = (EditText) dialog.findViewById(R.id.passwordEdtTxt);
		EditText confirm = (EditText) dialog.findViewById(R.id.confirmPasswordEdtTxt);

		password.setText("123");
		confirm.setText("123");
		dialog.findViewById(R.id.okButton).performClick();
		// Length is checked first: the short entry is flagged on the password field even though
		// both fields match.
		assertEquals("Password must be 4 digits", password.getError().toString());

		password.setText("1234");
		confirm.setText("1235");
		dialog.findViewById(R.id.okButton).performClick();
		// With four digits in each field, the mismatch is flagged on the confirm field instead,
		// and the dialog stays open.
		assertEquals("Passwords don't match", confirm.getError().toString());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(settings.findViewById(R.id.row4).isEnabled());
	}

	private static Dialog openTimeDialog(Setings settings) {
		settings.findViewById(R.id.row2).performClick();
		// Idling the main looper lets the work the click posted run before the latest dialog is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Turns the picker as a finger does, so its listener hears the change.
	 */
	private static void turn(NumberPicker picker, int value) {
		// setValueInternal with notify set to true is the private path a touch takes. Public
		// setValue passes false and so never reaches the listener.
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value),
				ClassParameter.from(boolean.class, true));
	}
}
