/*
 * Exercises the playlist screen, which is built on a drag-sort list. It drags a row by its handle,
 * removes rows through the remove icon, and applies the three menu dialogs for drag mode, remove
 * mode and turning drag, sort and remove on or off. Changes are checked in the adapter's names, in
 * the names stored by MyDB and, for the drag, in the private playlistToSend string. Row animations
 * repost themselves, so the helpers advance the clock in 10 ms steps with step instead of idling
 * the looper. The drag helper sends a real touch sequence through the window's root view, so the
 * list's own controller handles it.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;
import com.gmt.host.AndroidHost;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void draggingARowByItsHandleReordersListStoreAndText() {
		Playlist playlist = TabScreens.open(TabScreens.launch(), TabScreens.PLAYLIST);
		ListView list = (ListView) playlist.findViewById(android.R.id.list);

		drag(list, 0, 3);

		// The first default row moves to index 3, and the three rows after it shift up one.
		List<String> expected = new ArrayList<String>(playlist.getDefaultPlaylist());
		expected.add(3, expected.remove(0));
		assertEquals(expected, shown(list));
		assertEquals(expected, stored(playlist));
		// After the drag, the first number of the send order, 3, sits fourth, just as the first
		// row does.
		assertEquals("39,43,53,3,59,69,65,81,95,115,139,119,127,143,149,151",
				ReflectionHelpers.getField(playlist, "playlistToSend"));
	}

	@Test
	public void removingARowAfterAReorderRemovesThatRowFromListAndStore() {
		Playlist playlist = TabScreens.open(TabScreens.launch(), TabScreens.PLAYLIST);
		ListView list = (ListView) playlist.findViewById(android.R.id.list);
		drag(list, 0, 3);

		// This removes the row now at the top, which is the second default row, not the one
		// dragged.
		remove(playlist, list, 0);

		List<String> expected = new ArrayList<String>(playlist.getDefaultPlaylist());
		expected.add(3, expected.remove(0));
		expected.remove(0);
		assertEquals(expected, shown(list));
		assertEquals(expected, stored(playlist));
	}

	@Test
	public void theRemoveIconRemovesTheSelectedRowUntilOneIsLeft() {
		Playlist playlist = TabScreens.open(TabScreens.launch(), TabScreens.PLAYLIST);
		ListView list = (ListView) playlist.findViewById(android.R.id.list);
		ImageView removeIcon = (ImageView) playlist.findViewById(R.id.remove_item_imageView);

		List<String> expected = new ArrayList<String>(playlist.getDefaultPlaylist());
		// Stops at one row, where the icon is expected to become disabled.
		while (expected.size() > 1) {
			assertTrue(removeIcon.isEnabled());
			// 1 % size is 1 for every size above 1, so the second row is removed each round.
			remove(playlist, list, 1 % expected.size());
			expected.remove(1 % expected.size());
			assertEquals(expected, shown(list));
			assertEquals(expected, stored(playlist));
		}
		assertFalse(removeIcon.isEnabled());
		// The disabled icon is dimmed to alpha 100.
		assertEquals(100, removeIcon.getImageAlpha());
	}

	@Test
	public void eachListOptionDialogOpensFromTheMenuAndItsChoiceChangesTheList() {
		AndroidBottomTabActivity main = TabScreens.launch();
		Playlist playlist = TabScreens.open(main, TabScreens.PLAYLIST);
		Menu menu = new RoboMenu(main);
		// The menu comes from the tab activity's onPrepareOptionsMenu, which must return true and
		// offer three items.
		assertTrue(main.onPrepareOptionsMenu(menu));
		assertEquals(3, menu.size());

		// choose clicks the list position equal to the mode constant, so the dialog is expected to
		// list its modes in constant order.
		choose(main, menu.getItem(0), DragSortController.ON_LONG_PRESS);
		assertEquals(DragSortController.ON_LONG_PRESS, fragment(playlist).getController().getDragInitMode());

		choose(main, menu.getItem(1), DragSortController.FLING_REMOVE);
		assertEquals(DragSortController.FLING_REMOVE, fragment(playlist).getController().getRemoveMode());

		// Drag, sort and remove start on: turn drag and remove off.
		AlertDialog enables = open(main, menu.getItem(2));
		// Positions 0 and 2, drag and remove, are toggled off, and sort at position 1 stays on.
		enables.getListView().performItemClick(null, 0, 0);
		enables.getListView().performItemClick(null, 2, 2);
		enables.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is looked up again after the dialog has been applied.
		DSLVFragment list = fragment(playlist);
		assertFalse(((DragSortListView) list.getListView()).isDragEnabled());
		assertTrue(list.getController().isSortEnabled());
		assertFalse(list.getController().isRemoveEnabled());
	}

	@Test
	public void anOptionDialogRebuiltAfterARotationKeepsItsModeAndIsApplied() {
		// The tab screen does not rebuild its screens' dialogs: Playlist runs on its own here.
		AndroidHost.setUp();
		// Built and set up directly, so that recreate rebuilds this activity alone.
		ActivityController<Playlist> screen = Robolectric.buildActivity(Playlist.class).setup();
		Menu menu = new RoboMenu(screen.get());
		screen.get().onCreateOptionsMenu(menu);
		// The remove-mode dialog opens with CLICK_REMOVE checked.
		assertEquals(DragSortController.CLICK_REMOVE, open(screen.get(), menu.getItem(1)).getListView().getCheckedItemPosition());

		// The open dialog is rebuilt after recreation; pressing its OK must still apply
		// CLICK_REMOVE, which reopening the dialog shows.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DragSortController.CLICK_REMOVE, open(screen.get(), menu.getItem(1)).getListView().getCheckedItemPosition());
	}

	/**
	 * Selects the menu item, drains the looper so the dialog shows, and returns the newest dialog.
	 */
	private static AlertDialog open(Activity main, MenuItem item) {
		main.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Picks the list item at position choice and confirms it with OK.
	 */
	private static void choose(Activity main, MenuItem item, int choice) {
		AlertDialog dialog = open(main, item);
		dialog.getListView().performItemClick(null, choice, choice);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static DSLVFragment fragment(Playlist playlist) {
		// The list fragment is found by the tag "dslvTag", so each call sees the current instance.
		return (DSLVFragment) playlist.getSupportFragmentManager().findFragmentByTag("dslvTag");
	}

	/**
	 * Taps the row, then the remove icon.
	 */
	static void remove(Playlist playlist, ListView list, int position) {
		// Passes the row's view by its child index, position minus the first visible position, as
		// a real click would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		playlist.findViewById(R.id.remove_item_imageView).performClick();
		// One second lets the row's removal animation finish.
		step(1000);
	}

	/**
	 * A finger on the row's drag handle, moved to the other row and lifted, through the window.
	 */
	static void drag(ListView list, int from, int to) {
		View root = list.getRootView();
		// Touches start at the handle's centre, in screen coordinates as the root view expects.
		View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
		int[] at = new int[2];
		handle.getLocationOnScreen(at);
		float x = at[0] + handle.getWidth() / 2f;
		float y = at[1] + handle.getHeight() / 2f;
		// Each move goes a quarter of a row further down.
		float step = list.getChildAt(from).getHeight() / 4f;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// For a drag from 0 to 3, this makes 3 × 4 + 2 = 14 moves, or 3.5 rows, with 20 ms between
		// them so the list sees the drag unfold in time.
		for (int i = 1; i <= (to - from) * 4 + 2; i++) {
			step(20);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					y + i * step, 0));
		}
		// The finger lifts at the last move's position.
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
				y + ((to - from) * 4 + 2) * step, 0));
		// One second for the drop animation to settle.
		step(1000);
	}

	/**
	 * Lets time pass 10 ms at a time, running what is due one task at a time: the list's
	 * animations repost themselves until their end time, so the looper is never idle meanwhile.
	 */
	static void step(int ms) {
		// For ms = 1000, this makes 100 ticks of 10 ms each, and each tick runs at most 10 due
		// tasks.
		for (int t = 0; t < ms; t += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			// The cap bounds the work done per tick, so a task that keeps reposting itself cannot
			// hold one tick forever.
			for (int i = 0; i < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The playlist adapter holds names as Strings.
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	static List<String> stored(Playlist playlist) {
		List<String> names = new ArrayList<String>();
		// The names are read back from the database rather than from the list.
		for (EshowFile row : new MyDB(playlist).getPlaylist()) {
			names.add(row.getName());
		}
		return names;
	}
}
