package com.melvovan.gallatro.glowballs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.gmt.host.AndroidHost;

import org.robolectric.Robolectric;

/**
 * Opens the app's main tab screen and its tabs as a user does.
 */
class TabScreens {
	static final int PLAYLIST = 0, EFFECTS = 1, GRADIENTS = 2, SOLIDS = 3, SETTINGS = 4;

	static AndroidBottomTabActivity launch() {
		AndroidHost.setUp();
		AndroidBottomTabActivity main = Robolectric.setupActivity(AndroidBottomTabActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static ViewGroup bar(AndroidBottomTabActivity main) {
		ViewGroup tabView = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) tabView.getChildAt(1);
	}

	/**
	 * Taps the tab and returns the screen it shows.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(AndroidBottomTabActivity main, int tab) {
		bar(main).getChildAt(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}
}
