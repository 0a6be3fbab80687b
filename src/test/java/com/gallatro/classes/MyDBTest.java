/*
 * Exercises MyDB's catalogue and playlist together on a Robolectric application context. Two
 * catalogue rows are added; one is marked purchased by product name, the other is replaced whole,
 * and an update matching no row is refused. The purchased row then goes to the playlist, has its
 * copied fields checked, and is deleted once, after which a second delete and deletePlaylist on
 * the empty list both return false.
 */
package com.gallatro.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDBTest {

	@Test
	public void catalogueRowsAreUpdatedByProductAndPlaylistRowsAddedAndRemoved() {
		MyDB myDB = new MyDB(RuntimeEnvironment.getApplication());
		myDB.addEshowFile(new EshowFile("B01", "Fades", "Red Wipe", "red_wipe", false, 0, 61, false, "00061.gmt", "00062.gmt"));
		myDB.addEshowFile(new EshowFile("B02", "Dots", "Snowbank", "snowbank", false, 80, 51, false, "00051.gmt", "00052.gmt"));

		// Only the purchased flag changes; the 80 playback checked below comes from the row as
		// first added.
		myDB.updateEshow("snowbank", true);
		assertTrue(myDB.updateEshowFile(new EshowFile("B01", "Fades", "Red Wipe to Green", "red_wipe", true, 160, 61,
				true, "00061.gmt", "00062.gmt")));
		// B03 matches no row, so nothing is added and the catalogue still has two rows.
		assertFalse(myDB.updateEshowFile(new EshowFile("B03", "Dots", "Missing", "missing", true, 0, 1, true, "a", "b")));

		List<EshowFile> catalogue = myDB.getEshowFiles();
		assertEquals(2, catalogue.size());
		// Index 0 is B01, so the catalogue comes back in insertion order.
		assertEquals("Red Wipe to Green", catalogue.get(0).getName());
		assertTrue(catalogue.get(0).isPurchased());
		assertEquals(160, catalogue.get(0).getPlayback());
		assertTrue(catalogue.get(1).isPurchased());
		assertEquals(80, catalogue.get(1).getPlayback());

		assertTrue(myDB.addToPlaylist(catalogue.get(1)));
		// The playlist row carries the catalogue entry's name, tag, gmt number, playback and 160
		// file name.
		EshowFile row = myDB.getPlaylist().get(0);
		assertEquals("Snowbank", row.getName());
		assertEquals("Dots", row.getTag());
		assertEquals(51, row.getGmtNo());
		assertEquals(80, row.getPlayback());
		assertEquals("00052.gmt", row.getGmt160());

		assertTrue(myDB.deleteFromPlaylist(String.valueOf(row.getId())));
		// The row is already gone, so the same id finds nothing.
		assertFalse(myDB.deleteFromPlaylist(String.valueOf(row.getId())));
		assertFalse(myDB.deletePlaylist());
	}
}
