/*
 * Exercises the Dropbox screen by starting NetStorageActivity directly with an explicit intent,
 * over a folder named by the dropbox.dir system property that the screen lists as the account's
 * content. start builds that folder and the device storage and launches the screen, and signedIn
 * adds the sign-in click and a resume. Each test then checks the folder's files on disk, the
 * visible texts and the intents sent out. The property is set before launch and cleared after each
 * test.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.melrolia.netstorage.NetStorageActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Dropbox screen (NetStorageActivity) started as the host starts it, on the Dropbox stand-in's
 * folder (remote.txt, Photos/); the device storage holds local.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Device storage root given to Host; download and upload pickers browse it as Internal
	 * storage.
	 */
	private File storage;
	/**
	 * Folder named by dropbox.dir; assertions read the account's files here directly.
	 */
	private File box;

	/** The folder is a temporary one; other test classes run in this JVM after this one. */
	@After
	public void forgetTheFolder() {
		System.clearProperty("dropbox.dir");
	}

	/**
	 * Sets dropbox.dir before the activity starts; remote.txt's text and the empty Photos folder
	 * give listing, opening and navigation something to check.
	 */
	private Host start() throws Exception {
		storage = tmp.newFolder("storage");
		Files.write(new File(storage, "local.txt").toPath(), "local".getBytes());
		box = tmp.newFolder("dropbox");
		System.setProperty("dropbox.dir", box.getPath());
		Files.write(new File(box, "remote.txt").toPath(), "remote!".getBytes());
		new File(box, "Photos").mkdir();
		Host host = new Host(storage);
		host.start(new Intent(host.app, NetStorageActivity.class));
		return host;
	}

	/** Signs in: the sign-in page (the stand-in links at once) is left back to this screen. */
	private Host signedIn() throws Exception {
		Host host = start();
		host.click("Sign in to Dropbox");
		host.resume();
		return host;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void signingInListsTheDropboxAndItsFolders() throws Exception {
		Host host = signedIn();
		assertTrue(host.texts().contains("remote.txt"));
		host.click("Photos");
		// The empty Photos folder shows the empty-state text, and back returns to the root listing
		// instead of leaving the screen.
		assertTrue(host.texts().contains("This folder is empty"));
		host.back();
		assertTrue(host.texts().contains("remote.txt"));
	}

	@Test
	public void openingAFileViewsItsDownloadedCopy() throws Exception {
		Host host = signedIn();
		host.click("remote.txt");
		// Index 0 suffices because opening is the first hand-off to another app in this test.
		Intent view = host.outside.get(0);
		assertEquals("text/plain", view.getType());
		assertEquals("remote!", read(new File(view.getData().getPath())));
	}

	@Test
	public void createFolderMakesIt() throws Exception {
		Host host = signedIn();
		// Create folder, Upload and Sign out are options-menu items, not long-press items.
		host.option("Create folder");
		host.type("Fresh");
		host.click("Save");
		assertTrue(new File(box, "Fresh").isDirectory());
		assertTrue(host.texts().contains("Fresh"));
	}

	@Test
	public void renameRenamesTheFile() throws Exception {
		Host host = signedIn();
		host.longClick("remote.txt");
		host.click("Rename");
		host.type("renamed.txt");
		host.click("Save");
		assertEquals("remote!", read(new File(box, "renamed.txt")));
		assertTrue(host.texts().contains("renamed.txt"));
	}

	@Test
	public void deleteRemovesTheFileOnceConfirmed() throws Exception {
		Host host = signedIn();
		host.longClick("remote.txt");
		host.click("Delete");
		host.click("OK");
		assertFalse(new File(box, "remote.txt").exists());
		assertFalse(host.texts().contains("remote.txt"));
	}

	@Test
	public void uploadCopiesThePickedFileIn() throws Exception {
		Host host = signedIn();
		// Upload picks a local file: choosing Internal storage and then the file uploads it at
		// once, with no OK step.
		host.option("Upload");
		host.click("Internal storage");
		host.click("local.txt");
		assertEquals("local", read(new File(box, "local.txt")));
		assertTrue(host.texts().contains("local.txt"));
	}

	@Test
	public void downloadCopiesTheFileToThePickedFolder() throws Exception {
		Host host = signedIn();
		host.longClick("remote.txt");
		host.click("Download");
		// Download's picker needs the storage chosen and Save pressed; the file lands at the
		// storage root under its own name.
		host.click("Internal storage");
		host.click("Save");
		assertEquals("remote!", read(new File(storage, "remote.txt")));
	}

	@Test
	public void sendLinkSharesTheFilesLink() throws Exception {
		Host host = signedIn();
		host.longClick("remote.txt");
		host.click("Send link");
		Intent send = host.outside.get(0);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is a URI whose path reads as a local file here; its contents show it
		// names remote.txt.
		Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("remote!", read(new File(link.getPath())));
	}

	@Test
	public void signingOutAsksToSignInAgainNextTime() throws Exception {
		Host host = signedIn();
		host.option("Sign out");
		assertTrue(host.texts().contains("Sign in to Dropbox"));
		// Sign-out must persist: after leaving and starting the screen again, the sign-in button
		// shows and the old listing does not.
		host.back();
		host.start(new Intent(host.app, NetStorageActivity.class));
		assertTrue(host.texts().contains("Sign in to Dropbox"));
		assertFalse(host.texts().contains("remote.txt"));
	}
}
