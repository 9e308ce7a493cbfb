/*
 * Tests for the picker screens, run as another app would start them, against a Host over a
 * temporary storage tree; each test clicks entries by their visible text and then checks the
 * result code and the intent the picker returned. host() builds the same tree for every test and
 * then has the host scan media, so the image pick can resolve to a media row. Each test sets its
 * own intent extras (multiple selection, crop, subtitle filter, operation type), and those extras
 * choose the picker's mode.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The file picker (GET_CONTENT) and the folder picker (DOWNLOAD_LOCATION), started as another app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by host(), so a test must call host() before it uses this to build expected paths.
	 */
	private File storage;

	/**
	 * The files must exist before scanMedia runs, or they get no media rows and the image pick has
	 * no content URI to return.
	 */
	private Host host() throws Exception {
		storage = tmp.newFolder("storage");
		new File(storage, "Pictures").mkdir();
		new File(storage, "Movies").mkdir();
		try (FileOutputStream out = new FileOutputStream(new File(storage, "Pictures/pic.png"))) {
			// A real 64x48 PNG is encoded so the file holds image content and not just an image
			// extension.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new File(storage, "a.txt").createNewFile();
		new File(storage, "b.txt").createNewFile();
		// film.srt and film.txt share a base name, so the subtitle filter can only tell them apart
		// by extension.
		new File(storage, "Movies/film.srt").createNewFile();
		new File(storage, "Movies/film.txt").createNewFile();
		Host host = new Host(storage);
		host.scanMedia();
		return host;
	}

	private static Intent getContent(String type) {
		return new Intent(Intent.ACTION_GET_CONTENT).setType(type);
	}

	@Test
	public void imagePickerShowsOnlyImagesAndReturnsTheImageUri() throws Exception {
		Host host = host();
		host.start(getContent("image/*"));
		// texts() returns the whole screen as one string, which also serves as the failure
		// message.
		String shown = host.texts();
		assertTrue(shown, shown.contains("Pictures"));
		assertFalse(shown, shown.contains("a.txt"));
		host.click("Pictures");
		host.click("pic.png");

		assertEquals(Activity.RESULT_OK, host.resultCode);
		Uri uri = host.resultData.getData();
		// Strips the trailing row id, so ".../images/media/7" becomes ".../images/media" and
		// matches the images collection whatever id the row got.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), uri.toString().replaceFirst("/\\d+$", ""));
		// Reads _data back to check that the returned URI names pic.png and not some other row.
		try (Cursor c = host.app.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(new File(storage, "Pictures/pic.png").getPath(), c.getString(0));
		}
	}

	@Test
	public void multipleSelectionReturnsEveryPickedFileAsClipData() throws Exception {
		Host host = host();
		host.start(getContent("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
		host.click("a.txt");
		host.click("b.txt");
		// The button label carries the count of picked items, so both clicks above must come
		// first.
		host.click("Select(2)");
		assertEquals(Activity.RESULT_OK, host.resultCode);
		assertEquals(2, host.resultData.getClipData().getItemCount());
	}

	@Test
	public void cropGoesThroughTheCropScreenAndReturnsInlineData() throws Exception {
		Host host = host();
		host.start(getContent("image/*").putExtra("crop", "true").putExtra("return-data", true));
		host.click("Pictures");
		host.click("pic.png");
		host.click("OK");
		assertEquals(Activity.RESULT_OK, host.resultCode);
		// With return-data set, the result carries the bitmap in the "data" extra under the action
		// "inline-data", not a URI.
		assertEquals("inline-data", host.resultData.getAction());
		assertNotNull(host.resultData.getParcelableExtra("data"));
	}

	@Test
	public void subtitlePickerShowsOnlySubtitleFiles() throws Exception {
		Host host = host();
		host.start(getContent("application/smil").putExtra("FETCH_FILE_EXT_NAME", "subtitle"));
		host.click("Movies");
		String shown = host.texts();
		assertTrue(shown, shown.contains("film.srt"));
		assertFalse(shown, shown.contains("film.txt"));
		host.click("film.srt");
		// The subtitle picker returns a plain file URI, not a media content URI.
		assertEquals(Uri.fromFile(new File(storage, "Movies/film.srt")), host.resultData.getData());
	}

	@Test
	public void downloadLocationBrowsesMakesAFolderAndReturnsItsPath() throws Exception {
		Host host = host();
		// a move from the main screen sends the operation type, which offers "New folder"
		host.start(new Intent("com.melrolia.filemanager.DOWNLOAD_LOCATION").putExtra("FRAGMENT_FILE_OPERATION_TYPE_KEY", 2));
		host.click("Movies");
		host.option("New folder");
		host.type("Saved");
		host.click("OK");
		host.click("Saved");
		// Clicking "Saved" first enters the new folder, so this confirmation returns that folder's
		// path.
		host.option("OK");
		File saved = new File(storage, "Movies/Saved");
		assertTrue(saved.isDirectory());
		assertEquals(Activity.RESULT_OK, host.resultCode);
		assertEquals(Uri.fromFile(saved), host.resultData.getParcelableExtra("DOWNLOAD_PATH"));
	}
}
