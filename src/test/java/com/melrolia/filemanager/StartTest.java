/*
 * Starts the app from its launcher intent on a temporary storage folder and walks it with Host
 * clicks and back presses. Each test checks the notice, the start page, the permission screen or
 * the main screen's list, by the texts shown or by the activity on top.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The launch chain, the FileList tab and the storage drawer, driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One folder holding one file, plus one top-level file, so a list showing only the top level
	 * can be told apart from one showing Music's contents.
	 */
	private Host launch() throws Exception {
		File storage = tmp.newFolder("storage");
		new File(storage, "Music").mkdir();
		new File(storage, "Music/song.txt").createNewFile();
		new File(storage, "a.txt").createNewFile();
		Host host = new Host(storage);
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		return host;
	}

	@Test
	public void launchChainReachesMainScreenAndSkipsTheNoticeOnceAgreed() throws Exception {
		Host host = launch();
		assertTrue(host.texts().contains("Network and privacy"));
		host.click("Agree");
		assertEquals("InitialPageActivity", host.top().getClass().getSimpleName());
		host.click("Start");
		assertTrue(host.top() instanceof FileManagerMain);

		// Finishing and settling leaves no activity, so the next start runs the whole launch chain
		// again; the notice must then stay away, because Agree was already pressed.
		host.top().finish();
		host.settle();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		assertTrue(host.top() instanceof FileManagerMain);
		assertFalse(host.texts().contains("Network and privacy"));
	}

	@Test
	public void storageDeniedLeadsToThePermissionScreenWhichADoubleBackLeaves() throws Exception {
		Host host = new Host(tmp.newFolder("storage"));
		// Set before start, so the refusal is already in place when Start is pressed.
		host.deny = true;
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		assertTrue(host.texts(), host.top() instanceof Permissions);
		// The first back press only asks whether to exit; the second leaves no activity on top.
		host.back();
		assertTrue(host.texts(), host.texts().contains("cannot work without this permission. Exit?"));
		host.back();
		assertEquals(null, host.top());
	}

	@Test
	public void fileListShowsTheFolderOpensASubFolderAndGoesBack() throws Exception {
		Host host = launch();
		host.click("Agree");
		host.click("Start");
		String shown = host.texts();
		assertTrue(shown, shown.contains("Music") && shown.contains("a.txt"));
		assertFalse(shown, shown.contains("song.txt"));
		host.click("Music");
		assertTrue(host.texts().contains("song.txt"));
		host.back();
		shown = host.texts();
		assertTrue(shown, shown.contains("a.txt") && !shown.contains("song.txt"));
	}

	@Test
	public void choosingAnotherStorageInTheDrawerChangesTheList() throws Exception {
		Host host = launch();
		host.click("Agree");
		host.click("Start");
		File cloud = new File(host.app.getFilesDir(), "localcloud");
		// createNewFile throws if localcloud does not exist, so the app must have made that folder
		// by the time the main screen shows.
		new File(cloud, "in-the-cloud.txt").createNewFile();
		host.click("localcloud");
		String shown = host.texts();
		assertTrue(shown, shown.contains("in-the-cloud.txt"));
		assertFalse(shown.contains("a.txt"));
	}
}
