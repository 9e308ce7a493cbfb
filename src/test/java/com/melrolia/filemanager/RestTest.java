/*
 * Tests for the remaining screens and components, each run on a fresh Host over temporary storage
 * that holds one file, a.txt. The helpers start the launcher intent (launch), get past the consent
 * and intro screens (mainScreen), pick an overflow-menu item (more) and read the last intent the
 * host sent outside the app (lastOutside). Tests that depend on background work poll up to 100
 * times at 50 ms intervals, about five seconds in all, and stop as soon as the expected state
 * appears. Other tests start a screen directly with its own intent and check what it leaves
 * behind.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ScrollView;

import com.melrolia.ScoringMech.UserData;
import com.melrolia.filemanager.util.Constants;
import com.melrolia.zip.ZipFileProvider;
import com.melrolia.zip.ZipHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

/**
 * The About screens, the intro pages, the rate/follow prompt, statistics, the disk-cache receiver, the file scanner,
 * the zip entries provider and the screens that only their intent starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	private File storage;

	@Before
	public void host() throws Exception {
		storage = tmp.newFolder("storage");
		new File(storage, "a.txt").createNewFile();
		host = new Host(storage);
	}

	/**
	 * Uses the package's launcher intent, so the test starts the app the way the home screen
	 * would.
	 */
	private void launch() {
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
	}

	/**
	 * "Agree" passes the consent step and "Start" leaves the intro pages; introShowsItsFourPages
	 * clicks only Agree so that it stays on the intro.
	 */
	private void mainScreen() {
		launch();
		host.click("Agree");
		host.click("Start");
	}

	private void more(String item) {
		host.click("#menu_more_imageview");
		host.menu(item);
	}

	/**
	 * Throws if the host has recorded no outside intent yet.
	 */
	private Intent lastOutside() {
		return host.outside.get(host.outside.size() - 1);
	}

	@Test
	public void aboutShowsVersionOtherAppsPrivacyRateAndMail() throws Exception {
		mainScreen();
		more("About");
		String shown = host.texts();
		// The screen dump begins with a header line, so the prefix checks which About variant
		// opened.
		assertTrue(shown, shown.startsWith("== AboutForNonFocusPhone") && shown.contains("1.0")
				&& shown.contains("Safe box") && shown.contains("Note"));
		host.click("Privacy statement");
		assertTrue(host.texts(), host.texts().contains("does not collect personal information"));
		host.back();
		((ScrollView) host.top().findViewById(R.id.banner).getParent().getParent()).scrollTo(0, 1000);
		host.click("Rate");
		assertEquals("http://shouji.baidu.com/soft/item?docid=6897391", lastOutside().getDataString());
		host.click("Feedback");
		assertEquals(Intent.ACTION_SENDTO, lastOutside().getAction());
		assertEquals("mailto", lastOutside().getData().getScheme());
	}

	@Test
	public void aboutOnTheVendorsPhonesOffersOnlyWhatTheFeedbackAppTakes() throws Exception {
		// Both the manufacturer override and the resolve info for the rate action are set before
		// the screens open, because the About variant is chosen from them when it starts.
		ShadowSystemProperties.override("ro.product.manufacturer", "InFocus");
		ResolveInfo rate = new ResolveInfo();
		rate.activityInfo = new ActivityInfo();
		rate.activityInfo.packageName = "com.melrolia.customerfeedback";
		rate.activityInfo.name = "Comment";
		rate.activityInfo.applicationInfo = new ApplicationInfo();
		rate.activityInfo.applicationInfo.packageName = rate.activityInfo.packageName;
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Constants.FIH_RATE_ACTION), rate);
		mainScreen();
		more("About");
		String shown = host.texts();
		// The trailing newline keeps this prefix from also matching the other About variant's
		// header.
		assertTrue(shown, shown.startsWith("== About\n") && shown.contains("Version\n1.0"));
		assertFalse(shown, shown.contains("Feedback"));
		host.click("Rate");
		assertEquals(Constants.FIH_RATE_ACTION, lastOutside().getAction());
		// The rate intent passes the app's own package name in PKG_NAME.
		assertEquals(host.app.getPackageName(), lastOutside().getStringExtra("PKG_NAME"));
	}

	@Test
	public void introShowsItsFourPages() throws Exception {
		launch();
		host.click("Agree");
		assertTrue(host.texts(), host.texts().contains("0\n"));
		((ViewPager) host.top().findViewById(R.id.pager)).setCurrentItem(3, false);
		host.settle();
		assertTrue(host.texts(), host.texts().contains("3\n"));
	}

	@Test
	public void scoringPromptShowsOnTheMainScreenOnceATaskIsDoneAfterTwoWeeks() throws Exception {
		mainScreen();
		// Fifteen days back is 1,296,000,000 ms, past the two-week mark; the first relaunch still
		// shows no prompt because no task is done yet.
		UserData.setLastTime(host.app, System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		host.top().finish();
		host.settle();
		launch();
		assertFalse(host.texts(), host.texts().contains("Follow"));
		// Creating a folder is the finished task that makes the next launch show the prompt.
		more("New folder");
		host.click("OK");
		host.top().finish();
		host.settle();
		launch();
		String shown = host.texts();
		assertTrue(shown, shown.contains("Follow FileManager for news and tips."));
		host.click("Follow");
		assertEquals("fb://page/000000000000000", lastOutside().getDataString());
		// Clicking Follow dismisses the prompt.
		assertFalse(host.texts().contains("Follow FileManager"));
	}

	@Test
	public void statisticsRecordsPagesAndEventsOnTheDevice() throws Exception {
		mainScreen();
		more("About");
		host.back();
		// The statistics are written in the background, so the loop below polls this file until
		// the page_end row appears.
		File db = host.app.getDatabasePath("datacollect.db");
		String rows = "";
		for (int i = 0; i < 100 && !rows.contains("page_end 1311"); i++) {
			Thread.sleep(50);
			rows = rows(db);
		}
		assertTrue(rows, rows.contains("event 1010") && rows.contains("page_start 1311") && rows.contains("page_end 1311"));
	}

	/**
	 * Returns "" until the database exists, so polling can start before the first write. Each line
	 * is the kind followed by one number, taken from the event column for event rows and from the
	 * page column for the others, e.g. "page_start 1311".
	 */
	private static String rows(File db) {
		if (!db.exists()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT kind, page, event FROM events", null)) {
			while (c.moveToNext()) {
				sb.append(c.getString(0)).append(' ').append(c.getInt(c.getString(0).equals("event") ? 2 : 1)).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void newFolderIsScannedIntoTheMediaDatabase() throws Exception {
		mainScreen();
		more("New folder");
		host.click("OK");
		File folder = new File(storage, "New folder");
		assertTrue(folder.isDirectory());
		Uri files = MediaStore.Files.getContentUri("external");
		int format = 0;
		// A zero means the folder has no row yet, because the scan runs in the background.
		for (int i = 0; i < 100 && format == 0; i++) {
			Thread.sleep(50);
			try (Cursor c = host.app.getContentResolver().query(files, new String[] { "format" }, "_data = ?",
					new String[] { folder.getPath() }, null)) {
				format = c.moveToFirst() ? c.getInt(0) : 0;
			}
		}
		// A folder's row must carry the association format, as directories do after a scan.
		assertEquals(android.mtp.MtpConstants.FORMAT_ASSOCIATION, format);
	}

	@Test
	public void lowStorageClearsTheThumbnailCacheAndTheZipTempFolderUnmountOnlyTheCache() throws Exception {
		File cache = new File(Constants.FILEMANAGER_HIDEN_PATH, "cache");
		File zipTemp = new File(ZipHelper.FileManager_Temp_Dir);
		File thumb = new File(cache, "0123abcd");
		File unpacked = new File(zipTemp, "x/b.txt");
		unpacked.getParentFile().mkdirs();
		cache.mkdirs();
		thumb.createNewFile();
		unpacked.createNewFile();
		// Unmount clears only the thumbnail cache, so the unpacked zip entry survives.
		host.broadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(storage)));
		assertFalse(thumb.exists());
		assertTrue(unpacked.exists());
		thumb.createNewFile();
		// Low storage clears both the cache and the zip temp folder, including its subfolder x.
		host.broadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		assertFalse(thumb.exists());
		assertFalse(new File(zipTemp, "x").exists());
	}

	@Test
	public void zipFilesProviderKeepsEntries() throws Exception {
		ContentValues v = new ContentValues();
		v.put(ZipFileProvider.NAME, "b.txt");
		v.put(ZipFileProvider.PATH, "x/b.txt");
		// The returned row URI is used below to delete exactly this entry, and the delete must
		// report one row.
		Uri row = host.app.getContentResolver().insert(Uri.withAppendedPath(ZipFileProvider.AUTHORITY_URI, "files"), v);
		try (Cursor c = host.app.getContentResolver().query(Uri.withAppendedPath(ZipFileProvider.AUTHORITY_URI, "files"),
				null, ZipFileProvider.PATH + " = ?", new String[] { "x/b.txt" }, null)) {
			assertEquals(1, c.getCount());
		}
		assertEquals(1, host.app.getContentResolver().delete(row, null, null));
	}

	@Test
	public void newFolderScreenCreatesTheFolder() throws Exception {
		Intent i = new Intent(host.app, NewFolder.class);
		i.putExtra("path", storage.getPath());
		i.putExtra("operate", "newfolder");
		host.start(i);
		assertTrue(host.texts(), host.texts().contains("New folder"));
		host.type("Made");
		// "#ok" clicks the view by its id instead of by text.
		host.click("#ok");
		assertTrue(new File(storage, "Made").isDirectory());
	}

	@Test
	public void permissionScreenAsksForWhatTheCollectorReadsAndCloses() throws Exception {
		Intent screen = new Intent(host.app, com.melrolia.DataCollect.Permission.PermissionActivity.class);
		// With requests denied the screen shows a dialog; after back, top() is null because no
		// activity is left open.
		host.deny = true;
		host.start(screen);
		assertNotNull(host.dialog());
		host.back();
		assertEquals(null, host.top());
		// With requests granted the screen closes at once and the location permission ends up
		// granted.
		host.deny = false;
		host.start(screen);
		assertEquals(null, host.top());
		assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED,
				host.app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION));
	}

	@Test
	public void searchingScreenOpensWithItsList() throws Exception {
		host.start(new Intent(host.app, com.melrolia.filemanager.search.SearchingActivity.class));
		// The screen must contain a view with the platform list id.
		assertNotNull(host.top().findViewById(android.R.id.list));
	}
}
