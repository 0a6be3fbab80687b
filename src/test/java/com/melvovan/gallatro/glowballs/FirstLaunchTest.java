/*
 * Checks what the first launch stores and shows. It expects a 96-entry catalogue whose 80- and
 * 160-light file names follow from each entry's number and whose 160-light assets open, and a
 * 16-row default playlist whose rows show the default names and an icon chosen by tag. A second
 * launch must add no catalogue entries and must leave the stored playlist in the same order.
 */
package com.melvovan.gallatro.glowballs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void storesTheCatalogueAndDefaultPlaylistOnceAndShowsThem() throws Exception {
		// The activity shown first after launch is the Playlist screen.
		Playlist playlist = (Playlist) TabScreens.launch().getLocalActivityManager().getCurrentActivity();
		MyDB myDB = new MyDB(playlist);
		int catalogue = myDB.getEshowFiles().size();
		assertEquals(96, catalogue);
		// Each entry's 160-light file is the one after its 80-light file, and the app carries both.
		for (EshowFile entry : myDB.getEshowFiles()) {
			// Number 3, for example, gives 00003.gmt for 80 lights and 00004.gmt for 160.
			assertEquals(String.format("%05d.gmt", entry.getGmtNo()), entry.getGmt80());
			assertEquals(String.format("%05d.gmt", entry.getGmtNo() + 1), entry.getGmt160());
			// Opening throws if the asset is missing, so opening and closing it is the whole
			// check.
			playlist.getAssets().open(entry.getGmt160()).close();
		}

		List<String> names = playlist.getDefaultPlaylist();
		List<String> tags = playlist.getDefaultTags();
		ListView list = (ListView) playlist.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(16, adapter.getCount());
		for (int i = 0; i < 16; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(names.get(i), ((TextView) row.findViewById(R.id.text)).getText().toString());
			// Solid Colors and Gradient have their own icons, and any other tag uses the effects
			// icon.
			int icon = tags.get(i).equals("Solid Colors") ? R.drawable.list_icon_solid
					: tags.get(i).equals("Gradient") ? R.drawable.list_icon_gradient : R.drawable.list_icon_effects;
			assertEquals(icon, shadowOf(row.findViewById(R.id.playlist_anim_icon).getBackground())
					.getCreatedFromResId());
		}

		// A second launch stores nothing again.
		TabScreens.launch().getLocalActivityManager().getCurrentActivity();
		// The count taken after the first launch is the baseline, so any entries stored again
		// would show here.
		assertEquals(catalogue, myDB.getEshowFiles().size());
		List<EshowFile> stored = myDB.getPlaylist();
		assertEquals(16, stored.size());
		for (int i = 0; i < 16; i++) {
			assertEquals(names.get(i), stored.get(i).getName());
		}
	}

}
