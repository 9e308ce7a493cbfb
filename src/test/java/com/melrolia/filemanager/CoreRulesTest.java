/*
 * Checks three building blocks under the main screen: the top bar's selection count, the round
 * trip from a storage item to its favourite and recent keys and back, and DiskCache's keying on
 * path, date and size. The first two tests launch through mainScreen over a storage folder with
 * a.txt and b.txt; the cache test needs no screen and works on a temporary folder alone.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrolia.cache.DiskCache;
import com.melrolia.filemanager.data.SpinnerList;
import com.melrolia.filemanager.data.SpinnerListItem;
import com.melrolia.filemanager.data.StorageType;
import com.melrolia.filemanager.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Rules the main screen's jobs rest on: selection count, storage of favourites, thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two empty files give rows to check; the screen is left on the storage list after Agree and
	 * Start.
	 */
	private Host mainScreen() throws Exception {
		File storage = tmp.newFolder("storage");
		new File(storage, "a.txt").createNewFile();
		new File(storage, "b.txt").createNewFile();
		Host host = new Host(storage);
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		return host;
	}

	@Test
	public void checkingAFileShowsTheCountInTheTopBar() throws Exception {
		Host host = mainScreen();
		// Clicking the first check icon found enters selection mode with one item.
		host.click("#check_icon");
		assertTrue(host.texts(), host.texts().contains("1 selected"));
	}

	@Test
	public void favouriteTypeAndNameFindTheirStorageAgain() throws Exception {
		// The returned host is unused, but the launch fills SpinnerList, which the loop below
		// reads.
		mainScreen();
		int storages = 0;
		for (SpinnerListItem item : SpinnerList.getSpinnerListItems()) {
			if (item.type == StorageType.TYPE_LOCAL || item.type == StorageType.TYPE_CLOUD) {
				storages++;
				// assertSame demands the very same item instance back, not an equal copy, for both
				// favourite and recent keys.
				assertSame(item, Utils.getCurrentItem(Utils.getFavoriteType(item), Utils.getFavoriteName(item)));
				assertSame(item, Utils.getCurrentItem(Utils.getRecentType(item), Utils.getRecentName(item)));
			}
		}
		// At least two matching items, so the round trip was checked on more than one storage.
		assertTrue(storages >= 2);
		// A path that matches no storage gives null rather than some default item.
		assertNull(Utils.getCurrentItem("TYPE_LOCAL_INTERNAL", "/storage/gone"));
	}

	@Test
	public void diskCacheHitsOnlyForTheSameDateAndSize() throws Exception {
		String dir = tmp.newFolder("cache").getPath();
		DiskCache cache = new DiskCache(dir);
		// Stored under the path with date 100 and size 3; flush writes it to disk so a new
		// DiskCache on the same folder can find it.
		cache.put("/sdcard/a.jpg", new byte[] { 1, 2, 3 }, 100, 3);
		cache.flush();
		DiskCache reopened = new DiskCache(dir);
		assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.get("/sdcard/a.jpg", 100, 3));
		// A date of 101 or a size of 4 misses, so a file whose date or size changed does not get
		// the old entry.
		assertNull(reopened.get("/sdcard/a.jpg", 101, 3));
		assertNull(reopened.get("/sdcard/a.jpg", 100, 4));
		reopened.deleteAll();
		// A fresh instance still misses, so deleteAll cleared the disk and not just memory.
		assertNull(new DiskCache(dir).get("/sdcard/a.jpg", 100, 3));
	}
}
