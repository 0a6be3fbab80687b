/*
 * Checks that ScanMelody reports one result per scan to the context it was built with. Screen is
 * that context and records each report. A scan while the controller is switched on must report
 * true, and one after it is switched off must report false.
 */
package com.gallatro.classes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import com.gmt.controller.GmtController;
import com.gmt.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanMelodyTest {

	static class Screen extends ContextWrapper implements ScanMelody.MelodyScanListener {
		final List<Boolean> scans = new ArrayList<Boolean>();

		Screen() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void onMelodyScan(boolean isScanned) {
			scans.add(isScanned);
		}
	}

	@Test
	public void eachScanReportsWhetherAGmtDeviceWasSeenInIt() {
		AndroidHost.setUp();
		Screen screen = new Screen();
		ScanMelody scan = new ScanMelody(screen);

		GmtController.switchOn();
		scan.startScaning();
		// idleFor moves the main looper's clock on five seconds and runs every task due within
		// that span, so work ScanMelody posts with a delay up to then also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		GmtController.switchOff();
		scan.startScaning();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		// Exactly two reports arrive, in scan order; a missing or extra report fails here.
		assertEquals(Arrays.asList(true, false), screen.scans);
	}
}
