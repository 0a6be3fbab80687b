/*
 * Checks the splash screen: a tap on the logo starts a view intent for the studio's site, and a
 * timer then starts the main tab activity and finishes the splash.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void logoOpensTheStudioSiteAndTheMainScreenFollowsAfterThreeSeconds() throws Exception {
		Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);

		splash.findViewById(R.id.img_logo).performClick();
		// getNextStartedActivity takes intents off the queue in order, so the polls below see only
		// what the timer starts.
		Intent web = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.studio.example", web.getDataString());

		// The splash timer runs on its own thread, in real time, and finishes the splash just after
		// it starts the main screen.
		Intent main = null;
		// Polls every 100 ms for up to 10 s in total. It takes the first started activity once,
		// then keeps waiting until the splash is finishing.
		for (int i = 0; i < 100 && (main == null || !splash.isFinishing()); i++) {
			Thread.sleep(100);
			if (main == null) {
				main = shadowOf(splash).getNextStartedActivity();
			}
		}
		assertEquals(AndroidBottomTabActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
