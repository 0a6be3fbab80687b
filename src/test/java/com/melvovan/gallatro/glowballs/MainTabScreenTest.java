/*
 * Checks the main activity's bottom tab bar and the word labels on icon buttons across screens.
 * The bar has five labelled tabs: the selected one shows white text and its active top icon, and
 * the others show grey text and a different icon. Each tab's screen must be the only visible child
 * of the content area above the bar. With native graphics, each icon's word must fit on one line
 * within its widened icon, and a tap on the word near its right edge must reach the icon's button.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabScreenTest {
	/**
	 * Tab labels in bar order; the indices match the tab numbers passed to TabScreens.open.
	 */
	static final String[] NAMES = { "Playlist", "Effects", "Gradients", "Solids", "Settings" };
	/**
	 * Active icon for each tab, in NAMES order.
	 */
	static final int[] ACTIVE_ICONS = { R.drawable.navigation_palylist_icon_active,
			R.drawable.navigation_effects_icon_active, R.drawable.navigation_gradients_icon_active,
			R.drawable.navigation_solids_icon_active, R.drawable.navigation_setting_icon_active };

	@Test
	public void opensOnPlaylistAndEachTabShowsItsScreenAboveTheKeptBar() {
		AndroidBottomTabActivity main = TabScreens.launch();
		ViewGroup bar = TabScreens.bar(main);
		// The bar's parent holds the content area at child 0 and the bar at child 1.
		ViewGroup tabView = (ViewGroup) bar.getParent();
		assertEquals(NAMES.length, bar.getChildCount());

		assertSelected(bar, 0);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof Playlist);

		// Walking from the last tab down means the first open leaves Playlist, and every open is a
		// switch from another tab.
		for (int i = NAMES.length - 1; i >= 0; i--) {
			Activity screen = TabScreens.open(main, i);
			assertSelected(bar, i);
			// The screen is the one shown in the content area, above the bar that stays.
			ViewGroup content = (ViewGroup) tabView.getChildAt(0);
			for (int c = 0; c < content.getChildCount(); c++) {
				View child = content.getChildAt(c);
				// Only the chosen screen's decor view is visible, and every other screen kept in
				// the content area is hidden.
				assertEquals(child == screen.getWindow().getDecorView(), child.getVisibility() == View.VISIBLE);
			}
			assertEquals(content, screen.getWindow().getDecorView().getParent());
			assertEquals(bar, tabView.getChildAt(1));
			if (i >= 1 && i <= 3) {
				assertTrue(screen instanceof Animation);
				// Tabs 1 to 3 are one Animation class, told apart by the "type" extra 0 to 2.
				assertEquals(i - 1, screen.getIntent().getIntExtra("type", -1));
			}
		}
		// The settings screen is kept under the id "main/Settings".
		assertTrue(main.getLocalActivityManager().getActivity("main/Settings") instanceof Setings);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured with a real font, as a phone does
	public void iconButtonsShowTheirWordAndATapOnTheWordReachesTheButton() {
		AndroidBottomTabActivity main = TabScreens.launch();
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		// The first shown playlist row, used for its own remove button.
		View row = ((ViewGroup) playlist.findViewById(android.R.id.list)).getChildAt(0);
		assertWord("Remove", playlist.findViewById(R.id.remove_item_imageView));
		assertWord("Send", playlist.findViewById(R.id.send_to_controller));
		assertWord("Remove", row.findViewById(R.id.click_remove));
		Setings settings = TabScreens.open(main, TabScreens.SETTINGS);
		TextView update = assertWord("Update", settings.findViewById(R.id.update_controller_icon));

		// The label and the icon share a parent, which takes the touch.
		ViewGroup icon = (ViewGroup) update.getParent();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The touch lands 2 px inside the label's top-right corner, on the word rather than
			// the bare icon, and the button must still act.
			icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, update.getRight() - 2, update.getTop() + 2, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The Update button starts a device scan, which is shown in this dialog.
		assertEquals("Scanning device...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * The whole word lies on the icon, within its bounds.
	 */
	private static TextView assertWord(String word, View icon) {
		// The label is the second child of the icon's parent.
		TextView label = (TextView) ((ViewGroup) icon.getParent()).getChildAt(1);
		assertEquals(word, label.getText().toString());
		// The word's width in the real font, plus the label's left and right padding.
		float wordWidth = label.getPaint().measureText(word) + label.getPaddingLeft() + label.getPaddingRight();
		// Each word is wider than its bare 32 px square, so the square has to widen to it.
		assertTrue(label.isShown() && wordWidth > 32 && label.getLineCount() == 1);
		// The label sits within the icon's left and right edges, and the padded word fits the
		// icon's width.
		assertTrue(label.getLeft() >= icon.getLeft() && label.getRight() <= icon.getRight()
				&& wordWidth <= icon.getWidth());
		return label;
	}

	/**
	 * Checks every tab's text, text colour and top icon against the one expected to be selected.
	 */
	private static void assertSelected(ViewGroup bar, int selected) {
		for (int i = 0; i < NAMES.length; i++) {
			TextView tab = (TextView) bar.getChildAt(i);
			assertEquals(NAMES[i], tab.getText().toString());
			assertEquals(i == selected ? Color.WHITE : Color.parseColor("#A0AAB5"), tab.getCurrentTextColor());
			// Index 1 of the compound drawables is the top one.
			Drawable icon = tab.getCompoundDrawables()[1];
			assertEquals(i == selected, shadowOf(icon).getCreatedFromResId() == ACTIVE_ICONS[i]);
		}
	}
}
