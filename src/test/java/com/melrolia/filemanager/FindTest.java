/*
 * Robolectric tests that build a temporary storage with small text files, a 20 KB binary and an
 * APK, then drive the app through Host taps, typing and menu choices. Each test checks what the
 * screen shows, which files remain on disk, and the rows in the favourite, recent and APK content
 * providers. Every test calls main() first, because it sets storage and gets the app past its
 * first-start screens. search() and apkMenu() bundle repeated gestures, and count() reads how many
 * provider rows hold a path.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.filemanager.provider.ApksProvider;
import com.melrolia.filemanager.provider.FavoriteDBUtil.MyFavorite;
import com.melrolia.filemanager.provider.RecentDBUtil.Recent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** Search, favourites, recent files and the APK scan, driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by main(), so any test that reads it must call main() first.
	 */
	private File storage;

	/** The main screen on a storage holding a few files, one of them an APK (this app's own resources). */
	private Host main() throws Exception {
		storage = tmp.newFolder("storage");
		new File(storage, "Docs/Notes").mkdirs();
		new File(storage, "Docs/Notes/inside.txt").createNewFile();
		Files.write(new File(storage, "Docs/note.txt").toPath(), "small".getBytes());
		File old = new File(storage, "Docs/old-note.txt");
		Files.write(old.toPath(), "small".getBytes());
		// Backdated 40 days (40 × 24 × 3600 × 1000 ms), so the "Last week" date filter leaves this
		// file out.
		old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		try (RandomAccessFile big = new RandomAccessFile(new File(storage, "Docs/big-note.bin"), "rw")) {
			// 20 × 1024 = 20480 bytes, so the "Under 10 KB" size filter leaves this file out.
			big.setLength(20 * 1024);
		}
		new File(storage, "Download").mkdir();
		// Needs target/resources.ap_ from the build, resolved against the working directory; its
		// label "File Manager" becomes the APK tab's row.
		Files.copy(new File("target/resources.ap_").toPath(), new File(storage, "Download/app.apk").toPath());
		Host host = new Host(storage);
		// Scanning comes before the app starts, so the media provider already holds rows for these
		// files.
		host.scanMedia();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		return host;
	}

	private void search(Host host, String keyword) {
		host.click("#menu_more_imageview");
		host.menu("Search");
		host.type(keyword);
		host.enter();
	}

	/** Selects the APK tab's only row and chooses an item of the "more" menu. */
	private void apkMenu(Host host, String title) {
		host.longClick("File Manager");
		host.click("#menu_more_imageview");
		host.menu(title);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private int count(Uri uri, String path) {
		// The APK provider keys rows on its own PATH column, while favourite and recent rows key
		// on _data.
		String column = uri.equals(ApksProvider.getContentUri()) ? ApksProvider.PATH : "_data";
		// Counts only exact matches of the whole path, so a file with no row gives 0.
		try (Cursor c = resolver().query(uri, null, column + " = ?", new String[] { path }, null)) {
			return c.getCount();
		}
	}

	@Test
	public void searchListsMatchesUnderTheFolderDeletesOneAndOpensAFolderMatch() throws Exception {
		Host host = main();
		host.click("Docs");
		// Docs holds four matches (the Notes folder, note.txt, old-note.txt and big-note.bin), and
		// the header shows the keyword lowercased.
		search(host, "NOTE");
		String shown = host.texts();
		assertTrue(shown, shown.contains("4 results for \"note\"") && shown.contains("old-note.txt")
				&& shown.contains("Notes"));

		host.longClick("big-note.bin");
		host.click("Delete");
		// Cancel must leave big-note.bin on disk, as checked below.
		host.click("Cancel");
		host.longClick("old-note.txt");
		host.click("Delete");
		host.click("OK");
		assertFalse(new File(storage, "Docs/old-note.txt").exists());
		assertTrue(new File(storage, "Docs/big-note.bin").exists());
		// After one delete the same result list shows one fewer match: 4 − 1 = 3.
		assertTrue(host.texts().contains("3 results for \"note\""));

		// A folder in the results opens in the browser screen, not in the search screen.
		host.click("Notes");
		assertTrue(host.top() instanceof FileManagerMain);
		assertTrue(host.texts().contains("inside.txt"));
	}

	@Test
	public void searchKeepsOnlyFilesInsideTheChosenDateAndSizeRanges() throws Exception {
		Host host = main();
		host.click("#menu_more_imageview");
		host.menu("Search");
		// Both filters are set before the keyword, so the search applies them together, leaving
		// only note.txt.
		host.click("Date");
		host.click("Last week");
		host.click("Size");
		host.click("Under 10 KB");
		host.type("note");
		host.enter();
		String shown = host.texts();
		assertTrue(shown, shown.contains("note.txt"));
		assertFalse(shown, shown.contains("old-note.txt"));
		assertFalse(shown, shown.contains("big-note.bin"));
	}

	@Test
	public void favouriteAddedFromTheApkTabIsListedOnceUnderMyFavoriteAndRemoved() throws Exception {
		Host host = main();
		// Index 5 is the APK tab's page in the main screen's pager.
		host.tab(5);
		apkMenu(host, "Add to My favorite");
		assertTrue(host.texts().contains("app.apk was added to My favorite"));
		// Adding the same file a second time gives a message instead of a second row, so the count
		// below stays at 1.
		apkMenu(host, "Add to My favorite");
		assertTrue(host.texts().contains("app.apk is in My favorite already"));
		String apk = new File(storage, "Download/app.apk").getPath();
		assertEquals(1, count(MyFavorite.CONTENT_URI, apk));

		host.click("My favorite");
		host.longClick("app.apk");
		host.click("#menu_more_imageview");
		host.menu("Remove from My favorite");
		assertEquals(0, count(MyFavorite.CONTENT_URI, apk));
		// texts() ends each shown text with a newline, so only a list line ending in the name
		// matches, not a message that contains the name.
		assertFalse(host.texts(), host.texts().contains("app.apk\n"));
	}

	@Test
	public void favoriteServiceMarksAFavouriteWhoseFileIsGoneAndTappingItOffersRemoval() throws Exception {
		Host host = main();
		host.tab(5);
		apkMenu(host, "Add to My favorite");
		File apk = new File(storage, "Download/app.apk");
		apk.delete();
		// The file is deleted while the app runs, and the app is finished and launched again;
		// after the relaunch its favourite row has is_exists set to 0.
		host.top().finish();
		host.settle();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		try (Cursor c = resolver().query(MyFavorite.CONTENT_URI,
				new String[] { "is_exists" }, "_data = ?", new String[] { apk.getPath() }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}

		host.click("My favorite");
		host.tab(5);
		host.click("app.apk");
		assertTrue(host.texts().contains("app.apk no longer exists. Remove it from My favorite?"));
		host.click("OK");
		assertEquals(0, count(MyFavorite.CONTENT_URI, apk.getPath()));
	}

	@Test
	public void openingAnApkRecordsItUnderRecent() throws Exception {
		Host host = main();
		host.tab(5);
		host.click("File Manager");
		// Opening an APK goes to another app, so its intent lands last in host.outside.
		Intent view = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		host.click("Recent");
		assertTrue(host.texts().contains("app.apk"));
		assertEquals(1, count(Recent.CONTENT_URI, new File(storage, "Download/app.apk").getPath()));
	}

	@Test
	public void favoriteSelectAddsThePickedFiles() throws Exception {
		Host host = main();
		// This action starts the app in a mode where picked files are added as favourites, after
		// which it returns to the browser screen.
		host.start(new Intent("com.melrolia.action.MYFAVORITE_SELECT"));
		host.click("Docs");
		host.click("note.txt");
		host.click("Add to My favorite");
		assertTrue(host.top() instanceof FileManagerMain);
		assertEquals(1, count(MyFavorite.CONTENT_URI, new File(storage, "Docs/note.txt").getPath()));
	}

	@Test
	public void apkScanFillsTheApkTabAndAPackageBroadcastAsksForAnotherScan() throws Exception {
		Host host = main();
		host.tab(5);
		assertTrue(host.texts().contains("File Manager"));
		assertEquals(1, count(ApksProvider.getContentUri(), new File(storage, "Download/app.apk").getPath()));

		// The scan run in main() has cleared the flag, so the broadcast below is what sets it
		// again.
		assertFalse(FileManagerApp.getApp().isNeedScanApk());
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example"));
		assertEquals(1, host.app.getPackageManager().queryBroadcastReceivers(removed, 0).size());
		// Robolectric registers the manifest's receivers by action only, so it delivers the broadcast without data
		host.app.sendBroadcast(new Intent(removed.getAction()));
		// Settling runs the main looper until the receiver's work is done.
		host.settle();
		assertTrue(FileManagerApp.getApp().isNeedScanApk());
	}

	@Test
	public void favouriteAndRecentProvidersReturnRowUrisTheirOwnMatcherTakes() throws Exception {
		main();
		for (Uri table : new Uri[] { MyFavorite.CONTENT_URI, Recent.CONTENT_URI }) {
			// Both providers use the same column layout, differing only in the name prefix.
			String prefix = table.equals(MyFavorite.CONTENT_URI) ? "favorite" : "recent";
			ContentValues v = new ContentValues();
			v.put(prefix + "Name", "/storage");
			v.put(prefix + "Type", "TYPE_LOCAL_INTERNAL");
			v.put("_data", "/storage/a.txt");
			Uri row = resolver().insert(table, v);
			// An insert that returns id 7 must give the table's path followed by "/7", and the
			// query below shows each provider's own matcher accepts that row URI.
			assertEquals(table.getPath() + "/" + row.getLastPathSegment(), row.getPath());
			try (Cursor c = resolver().query(row, new String[] { "_data" }, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals("/storage/a.txt", c.getString(0));
			}
		}
	}
}
