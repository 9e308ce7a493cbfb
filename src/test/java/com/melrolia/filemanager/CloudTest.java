/*
 * Drives the app's cloud screens end to end under Robolectric and judges each job by what it
 * leaves behind: files in the cloud and storage folders, texts on screen, intents handed to other
 * apps and the clipboard. Every test first calls openCloud. It builds both folders inside the
 * rule's temporary folder and points the system property localcloud.dir at the cloud one. It then
 * launches the app's launcher activity and walks through Agree, Start and the drawer item cloud.
 * Assertions then read the folders directly, so the property and the two fields must stay in step
 * for a test's whole run.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Cloud Agent 2 jobs from the main screen's drawer item "cloud": the stand-in's local cloud over the
 * folder "cloud" (note.txt, pic.png, Docs/), the device storage holding a.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * A fresh temporary folder for each test; storage, cloud and any extra account folder are made
	 * inside it, so no test sees another's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Device storage root handed to Host; set by openCloud and read back by the download
	 * assertions.
	 */
	private File storage;
	/**
	 * Folder the localcloud.dir property names; assertions check cloud files here on disk instead
	 * of through the app.
	 */
	private File cloud;

	/** The folder is a temporary one; other test classes run in this JVM after this one. */
	@After
	public void forgetTheFolder() {
		System.clearProperty("localcloud.dir");
	}

	/**
	 * Plain setup without pic.png, so the cloud root lists only note.txt and Docs.
	 */
	private Host openCloud() throws Exception {
		return openCloud(false);
	}

	/**
	 * Must run at most once per test: TemporaryFolder.newFolder throws if storage or cloud already
	 * exists.
	 */
	private Host openCloud(boolean withPicture) throws Exception {
		storage = tmp.newFolder("storage");
		Files.write(new File(storage, "a.txt").toPath(), "local".getBytes());
		cloud = tmp.newFolder("cloud");
		System.setProperty("localcloud.dir", cloud.getPath());
		Files.write(new File(cloud, "note.txt").toPath(), "hello".getBytes());
		new File(cloud, "Docs").mkdir();
		if (withPicture) {
			// A real 40 x 30 PNG, deliberately not the 64 x 70 icon size, so a thumbnail named
			// with 64x70 can only come from the size the list asked for.
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(new File(cloud, "pic.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Host host = new Host(storage);
		// Starts the app from its launcher intent as a user would; Agree and Start pass the
		// first-run screens before the cloud drawer item is opened.
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		host.click("cloud");
		return host;
	}

	/**
	 * Whole file as UTF-8 text, compared against the strings written in openCloud.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void openingAFileViewsItsDownloadedCopy() throws Exception {
		Host host = openCloud();
		host.click("note.txt");
		// The viewed URI is a local file path; reading hello from it shows the cloud file was
		// downloaded before the viewer was called.
		Intent view = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("hello", read(new File(view.getData().getPath())));
	}

	@Test
	public void downloadCopiesTheFileToTheChosenFolder() throws Exception {
		Host host = openCloud();
		// Download opens a folder picker; OK accepts the folder it opens on, which the assertion
		// shows is the storage root.
		host.longClick("note.txt");
		host.click("Download");
		host.option("OK");
		assertEquals("hello", read(new File(storage, "note.txt")));
	}

	@Test
	public void uploadCopiesALocalFileIntoTheChosenCloudFolder() throws Exception {
		Host host = openCloud();
		// Switches to the device storage list so a.txt can be long-pressed; the upload picker then
		// browses the cloud, where Docs is chosen.
		host.click("Internal storage");
		host.longClick("a.txt");
		host.click("Upload");
		host.click("Docs");
		host.option("OK");
		assertEquals("local", read(new File(cloud, "Docs/a.txt")));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		Host host = openCloud();
		host.longClick("note.txt");
		host.click("Delete");
		// Delete waits for confirmation; both the file on disk and its row on screen must be gone
		// afterwards.
		host.click("OK");
		assertFalse(new File(cloud, "note.txt").exists());
		assertFalse(host.texts().contains("note.txt"));
	}

	@Test
	public void renameRenamesTheFile() throws Exception {
		Host host = openCloud();
		host.longClick("note.txt");
		host.click("Rename");
		host.type("renamed.txt");
		host.click("Save");
		assertEquals("hello", read(new File(cloud, "renamed.txt")));
		assertTrue(host.texts().contains("renamed.txt"));
	}

	@Test
	public void newFolderCreatesIt() throws Exception {
		Host host = openCloud();
		// A name starting with # addresses a view by its resource id instead of its text.
		host.click("#menu_more_imageview");
		host.menu("New folder");
		host.type("Fresh");
		host.click("OK");
		assertTrue(new File(cloud, "Fresh").isDirectory());
		assertTrue(host.texts().contains("Fresh"));
	}

	@Test
	public void moveMovesTheFileIntoTheChosenFolder() throws Exception {
		Host host = openCloud();
		host.longClick("note.txt");
		host.click("Move");
		host.click("Docs");
		host.option("OK");
		assertEquals("hello", read(new File(cloud, "Docs/note.txt")));
		assertFalse(new File(cloud, "note.txt").exists());
	}

	@Test
	public void listingAPictureAsksTheAgentForAThumbnailOfTheListIconSize() throws Exception {
		Host host = openCloud(true);
		assertTrue(host.texts().contains("pic.png"));
		// the stand-in names a thumbnail <id>_<width>x<height>.png; the list icon is 64 x 70 dp
		String[] made = new File(host.app.getCacheDir(), "localcloud_thumbnails").list();
		// Exactly one cached file: a second thumbnail for the same picture would mean the list
		// also asked at some other size.
		assertTrue(made != null && made.length == 1 && made[0].endsWith("_64x70.png"));
	}

	@Test
	public void memoryStatusShowsTheCloudQuota() throws Exception {
		Host host = openCloud();
		host.click("#menu_more_imageview");
		host.menu("Memory status");
		String shown = host.texts();
		// The cloud holds only note.txt's five bytes of hello and an empty Docs, so the used
		// figure reads 5B.
		assertTrue(shown, shown.contains("Memory status") && shown.contains("Used\n5B"));
	}

	@Test
	public void shareLinkCopiesALinkThatReadsTheFile() throws Exception {
		Host host = openCloud();
		host.longClick("note.txt");
		host.click("Share link");
		host.click("Copy link");
		ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
		// The copied text is a content URI; opening it through the app's ContentResolver must
		// yield the file's own bytes.
		Uri link = Uri.parse(clipboard.getText().toString());
		try (InputStream in = host.app.getContentResolver().openInputStream(link)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void signingOutDropsTheAccountFromTheDrawer() throws Exception {
		Host host = openCloud();
		host.click("#menu_more_imageview");
		host.menu("Sign out");
		host.click("OK");
		String shown = host.texts();
		// After sign-out the drawer no longer offers the cloud account and the screen falls back
		// to device storage, where a.txt shows.
		assertFalse(shown, shown.contains("cloud"));
		assertTrue(shown, shown.contains("a.txt"));
	}

	@Test
	public void anAccountTheAgentAddsIsListedAndOpened() throws Exception {
		Host host = openCloud();
		File other = tmp.newFolder("other");
		Files.write(new File(other, "b.txt").toPath(), "b".getBytes());
		// Re-pointing the property before the broadcast makes the newly reported account read the
		// second folder, whose name and file must both appear.
		System.setProperty("localcloud.dir", other.getPath());
		host.app.sendBroadcast(new Intent("com.melrolia.cloudagent2.account_change")
				.putExtra("status", 1).putExtra("accountId", 1L));
		host.settle();
		String shown = host.texts();
		assertTrue(shown, shown.contains("other") && shown.contains("b.txt"));
	}

	@Test
	public void theAgentsOwnScreensAreAskedFor() throws Exception {
		Host host = openCloud();
		host.click("#menu_more_imageview");
		host.menu("Cloud accounts");
		host.click("#fab");
		// Both the accounts menu item and the add button hand off to the agent app by action;
		// outside keeps them in click order.
		assertEquals("com.melrolia.cloudagent2.ACCOUNT_LIST", host.outside.get(0).getAction());
		assertEquals("com.melrolia.cloudagent2.CLOUD_LIST", host.outside.get(1).getAction());
	}

	@Test
	public void photosTabListsCloudPicturesAndAnOpenedOneIsRecent() throws Exception {
		Host host = openCloud(true);
		// Tab 1 is the photos tab; its first open of pic.png is the first outgoing intent and
		// carries image/png.
		host.tab(1);
		host.click("pic.png");
		assertEquals("image/png", host.outside.get(0).getType());
		host.tab(0);
		host.click("Recent");
		host.tab(1);
		host.click("pic.png");
		// After visiting Recent, opening pic.png again must send a second view whose file has
		// content.
		assertEquals(2, host.outside.size());
		assertTrue(read(new File(host.outside.get(1).getData().getPath())).length() > 0);
	}

	@Test
	public void aCloudPictureAddedToMyFavoriteIsListedThere() throws Exception {
		Host host = openCloud(true);
		host.tab(1);
		// Long-press selects the picture on the photos tab; the more menu then offers favourites,
		// and the My favorite list must show it.
		host.longClick("pic.png");
		host.click("#menu_more_imageview");
		host.menu("Add to My favorite");
		host.click("My favorite");
		assertTrue(host.texts().contains("pic.png"));
	}
}
