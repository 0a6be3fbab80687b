package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabScreenTest {
	static final String[] NAMES = { "Playlist", "Effects", "Gradients", "Solids", "Settings" };
	static final int[] ACTIVE_ICONS = { R.drawable.navigation_palylist_icon_active,
			R.drawable.navigation_effects_icon_active, R.drawable.navigation_gradients_icon_active,
			R.drawable.navigation_solids_icon_active, R.drawable.navigation_setting_icon_active };

	@Test
	public void opensOnPlaylistAndEachTabShowsItsScreenAboveTheKeptBar() {
		AndroidBottomTabActivity main = TabScreens.launch();
		ViewGroup bar = TabScreens.bar(main);
		ViewGroup tabView = (ViewGroup) bar.getParent();
		assertEquals(NAMES.length, bar.getChildCount());

		assertSelected(bar, 0);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof Playlist);

		for (int i = NAMES.length - 1; i >= 0; i--) {
			Activity screen = TabScreens.open(main, i);
			assertSelected(bar, i);
			// The screen sits in the content area, above the bar that stays.
			assertEquals(screen.getWindow().getDecorView(), ((ViewGroup) tabView.getChildAt(0)).getChildAt(0));
			assertEquals(bar, tabView.getChildAt(1));
			if (i >= 1 && i <= 3) {
				assertTrue(screen instanceof Animation);
				assertEquals(i - 1, screen.getIntent().getIntExtra("type", -1));
			}
		}
		assertTrue(main.getLocalActivityManager().getActivity("main/Settings") instanceof Setings);
	}

	private static void assertSelected(ViewGroup bar, int selected) {
		for (int i = 0; i < NAMES.length; i++) {
			TextView tab = (TextView) bar.getChildAt(i);
			assertEquals(NAMES[i], tab.getText().toString());
			assertEquals(i == selected ? Color.WHITE : Color.parseColor("#A0AAB5"), tab.getCurrentTextColor());
			Drawable icon = tab.getCompoundDrawables()[1];
			assertEquals(i == selected, shadowOf(icon).getCreatedFromResId() == ACTIVE_ICONS[i]);
		}
	}
}
