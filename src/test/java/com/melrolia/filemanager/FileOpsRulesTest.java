/*
 * Pins down the naming, password, validation and ordering rules behind file operations by driving
 * the main screen and comparing the storage folder on disk. main launches over a.txt holding hello
 * and an empty Docs, with the media store scanned, and stores storage and host in fields. The
 * write, names and refresh helpers read those fields, so main must run first in every test.
 * Expected name lists come from names(), which sorts the entries and leaves out names that start
 * with a dot.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.melrolia.zip.ZipActivity;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules the file operations rest on, as the main screen applies them: the free name a paste or a
 * zip takes, the zip password, the folder-name checks, the sort orders, and the zip viewer's refusal
 * of other files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOpsRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by main; write and names resolve paths against it.
	 */
	private File storage;
	/**
	 * Set by main; refresh and every test drive the screen through it.
	 */
	private Host host;

	/** The main screen over a.txt and an empty folder Docs. */
	private Host main() throws Exception {
		storage = tmp.newFolder("storage");
		write("a.txt", "hello");
		new File(storage, "Docs").mkdir();
		host = new Host(storage);
		host.scanMedia();
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		return host;
	}

	/**
	 * Creates parent folders first so nested paths work, and returns the File so a caller can set
	 * its date.
	 */
	private File write(String path, String text) throws Exception {
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String[] names() {
		// Arrays.sort uses plain String order, where upper-case letters sort first, so Docs and
		// Docs 1 come before a 1.txt.
		String[] names = storage.list((dir, name) -> !name.startsWith(".")); // not the app's own folder
		Arrays.sort(names);
		return names;
	}

	/**
	 * Used after writing files behind the screen's back, so the list picks them up before they are
	 * clicked.
	 */
	private void refresh() {
		host.click("#menu_more_imageview");
		host.menu("Refresh");
	}

	@Test
	public void pasteIntoItsOwnFolderTakesTheNextFreeName() throws Exception {
		main();
		// Copying a.txt and Docs into their own folder twice gives a 1.txt and Docs 1 on the first
		// pass, then a 2.txt and Docs 2: the number goes before the extension and counts up to the
		// first free one.
		for (int i = 0; i < 2; i++) {
			host.check("a.txt");
			host.check("Docs");
			host.click("#menu_copy_file");
			host.option("OK");
		}
		assertEquals(Arrays.asList("Docs", "Docs 1", "Docs 2", "a 1.txt", "a 2.txt", "a.txt"), Arrays.asList(names()));
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "a 2.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aZipIsNamedAfterTheFileWithoutItsExtensionAndTakesAFreeName() throws Exception {
		main();
		write("my.notes.txt", "n");
		refresh();
		// my.notes.txt is compressed twice: the first zip drops only the last extension, giving
		// my.notes.zip, and the second finds that taken and becomes my.notes 1.zip; the folder
		// Docs gives Docs.zip.
		for (String name : new String[] { "my.notes.txt", "my.notes.txt", "Docs" }) {
			host.longClick(name);
			host.click("Compress");
			host.click("#button1");
		}
		assertTrue(new File(storage, "my.notes.zip").exists());
		assertTrue(new File(storage, "my.notes 1.zip").exists());
		assertTrue(new File(storage, "Docs.zip").exists());
	}

	@Test
	public void aPasswordZipOpensOnlyWithItsPassword() throws Exception {
		main();
		host.longClick("a.txt");
		host.click("Compress");
		host.click("#compass_btn");
		host.type("secret");
		host.click("#button1");
		// zip4j reports the archive as encrypted only if the typed password was applied.
		assertTrue(new ZipFile(new File(storage, "a.zip")).isEncrypted());

		host.longClick("a.zip");
		host.click("Extract");
		host.type("wrong");
		host.click("#button1");
		// A wrong password must show an error and leave no folder a behind; OK dismisses the error
		// before the next try.
		assertTrue(host.texts(), host.texts().contains("Wrong password"));
		assertFalse(new File(storage, "a").exists());
		host.click("OK");

		host.longClick("a.zip");
		host.click("Extract");
		host.type("secret");
		host.click("#button1");
		// Extraction goes into a folder named after the zip without .zip.
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "a/a.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aFolderNameMustBeGivenValidNewAndShortEnough() throws Exception {
		main();
		String[] before = names();
		host.click("#menu_more_imageview");
		host.menu("New folder");
		// Blank input counts as no name: the hint shows and OK stays disabled.
		host.type("   ");
		assertTrue(host.texts(), host.texts().contains("Enter a folder name"));
		assertFalse(host.find("OK").isEnabled());
		host.type("Docs");
		host.click("OK");
		// An existing name is refused by a toast, and the disk listing stays as it was.
		assertTrue(host.texts(), host.texts().contains("toast: A file or folder of that name exists"));
		assertTrue(Arrays.equals(before, names()));

		host.click("#menu_more_imageview");
		host.menu("New folder");
		// Slash and colon are among the refused characters.
		host.type("a/b:c");
		assertTrue(host.texts(), host.texts().contains("A name cannot contain these characters"));
		StringBuilder longName = new StringBuilder();
		// 300 characters are typed, the field keeps 255 and shows the limit message; the field is
		// found by its 255-character text and that name is created as a folder.
		for (int i = 0; i < 300; i++) {
			longName.append('x');
		}
		host.type(longName.toString());
		assertTrue(host.texts(), host.texts().contains("Maximum length reached"));
		String typed = ((android.widget.EditText) host.find(longName.substring(0, 255))).getText().toString();
		assertEquals(255, typed.length());
		host.click("OK");
		assertTrue(new File(storage, typed).isDirectory());
	}

	@Test
	public void sortOrdersByNameSizeDateAndTypeWithFoldersFirst() throws Exception {
		main();
		// Sizes 1, 3 and 2 bytes and ages of 100 s, 300 s and 0 s give each key its own order, and
		// a.txt is removed so it cannot share a type with c.txt. Size runs smallest first, date
		// newest first, type by extension, with Docs ahead in all four.
		long now = System.currentTimeMillis();
		write("c.txt", "1").setLastModified(now - 100000);
		write("a.log", "333").setLastModified(now - 300000);
		write("b.dat", "22").setLastModified(now);
		new File(storage, "a.txt").delete();
		refresh();
		String[][] orders = {
				{ "Size", "Docs", "c.txt", "b.dat", "a.log" },
				{ "Date", "Docs", "b.dat", "c.txt", "a.log" },
				{ "Type", "Docs", "b.dat", "a.log", "c.txt" },
				{ "Name", "Docs", "a.log", "b.dat", "c.txt" } };
		for (String[] order : orders) {
			host.click("#menu_more_imageview");
			host.menu("Sort by");
			host.click(order[0]);
			String shown = host.texts();
			// Searching starts after the last Internal storage text so matches come from the list,
			// not the header; each name must then appear after the one before it.
			int last = shown.lastIndexOf("Internal storage");
			for (int i = 1; i < order.length; i++) {
				int at = shown.indexOf(order[i], last);
				assertTrue(order[0] + ": " + order[i] + " out of place in\n" + shown, at > last);
				last = at;
			}
		}
	}

	@Test
	public void theZipViewerRefusesAFileThatIsNoArchive() throws Exception {
		main();
		// A text file sent as application/zip must be turned away with a toast instead of opening
		// the zip viewer.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(storage, "a.txt")), "application/zip");
		host.start(view);
		assertFalse(host.top() instanceof ZipActivity);
		assertTrue(host.texts(), host.texts().contains("toast: This file type is not supported"));
	}
}
