/*
 * Each test reaches the main screen through the launch chain, inserts one row straight into a
 * content provider, then opens a category tab by index and looks for the row's title among the
 * texts. Indexes 1 to 4 are photos, videos, music and documents, whose rows go into MediaStore
 * tables; index 5 is apks, whose row goes to the app's own apks provider.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each category tab lists what its own query finds, opened from the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	private File storage;

	@Before
	public void mainScreen() throws Exception {
		storage = tmp.newFolder("storage");
		host = new Host(storage);
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
	}

	/**
	 * The row points at an empty file. TITLE is the name up to its first dot, e.g. beach for
	 * beach.jpg, which is what the tab must show; a name without a dot would throw.
	 */
	private void media(Uri uri, String name, String mime) throws Exception {
		File f = new File(storage, name);
		f.createNewFile();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.indexOf('.')));
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		v.put(MediaStore.MediaColumns.SIZE, 10);
		// MediaStore keeps DATE_MODIFIED in seconds, hence the division of the millisecond
		// lastModified.
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
		host.app.getContentResolver().insert(uri, v);
	}

	private String tab(int index) {
		host.tab(index);
		return host.texts();
	}

	@Test
	public void photos() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "image/jpeg");
		String shown = tab(1);
		assertTrue(shown, shown.contains("beach"));
	}

	@Test
	public void videos() throws Exception {
		// a task that dies in the background ends the app on a device: the row's thumbnail task must not
		List<Throwable> died = new CopyOnWriteArrayList<>();
		// Set before the tab opens, so an exception escaping any background thread is collected
		// here instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4");
		String shown = tab(2);
		assertTrue(shown, shown.contains("clip"));
		assertTrue(died.toString(), died.isEmpty());
	}

	@Test
	public void music() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg");
		String shown = tab(3);
		assertTrue(shown, shown.contains("song"));
	}

	@Test
	public void documents() throws Exception {
		media(MediaStore.Files.getContentUri("external"), "notes.pdf", "application/pdf");
		String shown = tab(4);
		assertTrue(shown, shown.contains("notes"));
	}

	@Test
	public void apks() throws Exception {
		File apk = new File(storage, "tool.apk");
		java.nio.file.Files.copy(new File("target/resources.ap_").toPath(), apk.toPath()); // an APK aapt built
		ContentValues v = new ContentValues();
		// The app's own provider takes name, path, size and modify; modify stays in milliseconds
		// here.
		v.put("name", "tool.apk");
		v.put("path", apk.getPath());
		v.put("size", 10);
		v.put("modify", apk.lastModified());
		host.app.getContentResolver().insert(Uri.parse("content://com.melrolia.filemanager/apks"), v);
		String shown = tab(5);
		assertTrue(shown, shown.contains("tool"));
	}
}
