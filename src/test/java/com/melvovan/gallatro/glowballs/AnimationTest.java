/*
 * Drives the three catalogue tabs and the light-grid simulator through Robolectric, launching the
 * tab activity with TabScreens and reading each preview light's colour back from the shadow of its
 * GradientDrawable background. The tests check which entries each tab lists and that a tap
 * previews the entry's 80- or 160-light file, chosen by the stored TinyDB flag. They also check
 * that a revisited screen still reacts to touch, how the Simulator times frames from a hand-built
 * buffer, and how locked and purchased entries fare when added to the playlist. Main-looper time
 * is advanced explicitly, so posted work runs only when a test idles the looper.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;
import com.gallatro.classes.TinyDB;
import com.gallatro.simulator.Simulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	@Test
	public void eachTabListsItsKindOfCatalogueEntries() {
		AndroidBottomTabActivity main = TabScreens.launch();
		// Expected entry counts per type index: 0 effects, 1 gradients, 2 solids. They sum to 96,
		// the catalogue size FirstLaunchTest checks.
		int[] counts = { 81, 8, 7 };
		for (int type = 0; type < 3; type++) {
			// Tab numbers from EFFECTS onward follow the type order, so EFFECTS + 2 is the solids
			// tab.
			Animation screen = TabScreens.open(main, TabScreens.EFFECTS + type);
			ListView list = (ListView) screen.findViewById(R.id.animation_list);
			assertEquals(counts[type], list.getAdapter().getCount());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				String tag = ((EshowFile) list.getAdapter().getItem(i)).getTag();
				// Maps each entry's tag back to a type index and requires it to match the tab; any
				// tag other than "Gradient" or "Solid Colors" counts as effects.
				assertEquals(type, tag.equals("Gradient") ? 1 : tag.equals("Solid Colors") ? 2 : 0);
			}
		}
	}

	@Test
	public void aTapPreviewsTheEntrysFileForTheChosenNumberOfLights() throws Exception {
		AndroidBottomTabActivity main = TabScreens.launch();
		Animation solids = TabScreens.open(main, TabScreens.SOLIDS);
		ListView list = (ListView) solids.findViewById(R.id.animation_list);
		int blue = positionOf(list, "Blue");

		list.performItemClick(null, blue, blue);
		// The preview starts from posted work, so the looper is drained before any light is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected colour is read from the asset itself, 00151.gmt, the file this tap should
		// preview.
		int color80 = colorOf(solids, "00151.gmt");
		// Both sampled lights lie in the 80-light layout; the 160-light checks below sample other
		// columns.
		assertEquals(color80, lightColor(solids, 1, 2));
		assertEquals(color80, lightColor(solids, 10, 5));

		// With this flag set before the second tap, the same row previews its 160-light file,
		// 00152.gmt.
		new TinyDB(solids).putBoolean("isLights160Animation", true);
		list.performItemClick(null, blue, blue);
		shadowOf(Looper.getMainLooper()).idle();
		int color160 = colorOf(solids, "00152.gmt");
		assertEquals(color160, lightColor(solids, 1, 4));
		assertEquals(color160, lightColor(solids, 10, 11));
		// The first preview was stopped: the 80-light columns outside the 160-light ones are white.
		assertEquals(Color.WHITE, lightColor(solids, 1, 2));

		// Leaving the screen stops the preview.
		TabScreens.open(main, TabScreens.PLAYLIST);
		// Column 4 was lit only by the 160-light preview, so white here shows that leaving the tab
		// stopped it.
		assertEquals(Color.WHITE, lightColor(solids, 1, 4));
	}

	@Test
	public void aScreenShownAgainTakesTapsAtOnce() throws Exception {
		AndroidBottomTabActivity main = TabScreens.launch();
		TabScreens.open(main, TabScreens.GRADIENTS);
		TabScreens.open(main, TabScreens.PLAYLIST);
		// Gradients is opened, left and shown again, so the touch below reaches a screen that was
		// brought back rather than a fresh one.
		Animation gradients = TabScreens.open(main, TabScreens.GRADIENTS);
		ListView list = (ListView) gradients.findViewById(R.id.animation_list);
		// The first row shown on the screen
		View row = list.getChildAt(0);

		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down and then an up, one pixel inside the first visible row's top-left corner,
			// make a tap through the list's own touch handling rather than performItemClick.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getLeft() + 1, row.getTop() + 1, 0));
		}
		// A second of looper time lets the tap's click and the preview it starts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(colorOf(gradients, ((EshowFile) list.getItemAtPosition(list.getFirstVisiblePosition())).getGmt80()),
				lightColor(gradients, 1, 2));
	}

	@Test
	public void simulatorReplaysEachFrameAfterItsTime() {
		Animation screen = TabScreens.open(TabScreens.launch(), TabScreens.EFFECTS);
		LinearLayout grid = (LinearLayout) screen.findViewById(R.id.simulator);
		// Two frames of 80 lights, at 1000 ms (red) and 1300 ms (green): times past 255 ms.
		ByteBuffer gmt = ByteBuffer.allocate(256 + 2 * (4 + 240 + 2)).order(ByteOrder.LITTLE_ENDIAN);
		// The header gets 2 and 240 (80 lights × 3 bytes) at these offsets, and the frames start
		// at byte 256.
		gmt.putShort(132, (short) 2).putShort(136, (short) 240).position(256);
		for (int f = 0; f < 2; f++) {
			gmt.putInt(f == 0 ? 1000 : 1300);
			for (int light = 0; light < 80; light++) {
				// Frame 0 writes red (FF,00,00) for every light, and frame 1 writes green
				// (00,FF,00).
				gmt.put((byte) (f == 0 ? 0xFF : 0)).put((byte) (f == 0 ? 0 : 0xFF)).put((byte) 0);
			}
			// Skips the 2 trailing bytes so that the next frame's time lands at its offset.
			gmt.position(gmt.position() + 2);
		}
		Simulator simulator = new Simulator(8, gmt.array(), screen);
		// Playing shows the first frame at once, with no looper time needed.
		simulator.play(grid, screen);
		assertEquals(Color.RED, lightColor(screen, 3, 3));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		// At 299 ms, the 1300 − 1000 = 300 ms gap to the next frame has not yet passed.
		assertEquals(Color.RED, lightColor(screen, 3, 3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// The 300th millisecond brings frame 1.
		assertEquals(Color.GREEN, lightColor(screen, 3, 3));
		// After the last frame, the first frame's time passes before the replay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(Color.GREEN, lightColor(screen, 3, 3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(Color.RED, lightColor(screen, 3, 3));

		// Stopping leaves light (3,3) white.
		simulator.stop();
		assertEquals(Color.WHITE, lightColor(screen, 3, 3));

		// Stopped again, then played again.
		simulator.stop();
		simulator.play(grid, screen);
		// A replay starts over at frame 0, even after two stops in a row.
		assertEquals(Color.RED, lightColor(screen, 3, 3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The same 300 ms gap follows the restart.
		assertEquals(Color.GREEN, lightColor(screen, 3, 3));
	}

	@Test
	public void aPurchasedEntryIsAddedToThePlaylistAndALockedOneIsNot() {
		AndroidBottomTabActivity main = TabScreens.launch();
		Animation effects = TabScreens.open(main, TabScreens.EFFECTS);
		ListView list = (ListView) effects.findViewById(R.id.animation_list);

		// Builds a detached row view for the entry, so its add button can be clicked whether or
		// not the row is on screen.
		View locked = list.getAdapter().getView(positionOf(list, "Tri-Fill"), null, list);
		locked.findViewById(R.id.add_button).performClick();
		assertEquals("Tri-Fill is locked.", ShadowToast.getTextOfLatestToast());
		View purchased = list.getAdapter().getView(positionOf(list, "Spectrum Collide"), null, list);
		purchased.findViewById(R.id.add_button).performClick();

		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		ListView rows = (ListView) playlist.findViewById(android.R.id.list);
		// The 16 default rows plus the one purchased entry; the locked entry added nothing.
		assertEquals(17, rows.getAdapter().getCount());
		assertEquals("Spectrum Collide", rows.getAdapter().getItem(16));
		// The stored playlist is checked as well as the adapter.
		for (EshowFile row : new MyDB(playlist).getPlaylist()) {
			assertTrue(!row.getName().equals("Tri-Fill"));
		}
	}

	/**
	 * Returns the adapter position of the first entry with exactly this name, and fails the test
	 * with the name if none matches.
	 */
	private static int positionOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((EshowFile) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Resolves the light view by its id name circle_<row>_<column> and returns the last colour set
	 * on its background, which is the colour the app painted.
	 */
	private static int lightColor(Animation screen, int row, int column) {
		View light = screen.findViewById(screen.getResources().getIdentifier("circle_" + row + "_" + column, "id",
				screen.getPackageName()));
		ShadowGradientDrawable drawable = shadowOf((GradientDrawable) light.getBackground());
		return drawable.getLastSetColor();
	}

	/**
	 * The one colour of a placeholder asset: its first light's RGB.
	 */
	private static int colorOf(Animation screen, String asset) throws Exception {
		// Skipping 260 bytes passes the 256-byte header and the first frame's 4-byte time, as laid
		// out in the simulator test, and lands on the first light's red byte.
		DataInputStream in = new DataInputStream(screen.getAssets().open(asset));
		in.skipBytes(260);
		return Color.rgb(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
	}
}
