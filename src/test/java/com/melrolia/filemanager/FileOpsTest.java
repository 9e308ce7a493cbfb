/*
 * Runs each main-screen file operation the way a user reaches it and judges it only by outcomes:
 * files on disk, texts shown, intents handed to other apps, broadcasts sent and media-store rows.
 * main builds a storage tree with a text file, an empty folder, a song, a clip, a picture and a
 * PDF. It scans them into the host's media store and gives the song a 61-second duration, then
 * launches past Agree and Start. The helpers row, lastOutside and shows turn store rows, outgoing
 * intents and on-screen views into values a test can assert on. rar and block build a small
 * archive byte by byte for the extract test.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.GridView;

import com.melrolia.zip.ZipActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Each file operation as a user runs it from the main screen (long-press menu, top-bar buttons,
 * the "more" menu, selection mode) on the FileList tab and the category tabs, seen in its result:
 * the files on disk, the texts shown, the intents and broadcasts sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File storage;
	private Host host;

	/**
	 * The main screen over a.txt, Docs/, Music/song.mp3, DCIM/pic.png, DCIM/clip.mp4 and
	 * Documents/report.pdf, which the host's media store has scanned.
	 */
	private Host main() throws Exception {
		// Tab indices follow from this tree: 1 lists pictures, 2 videos, 3 music and 4 documents.
		storage = tmp.newFolder("storage");
		write("a.txt", "hello");
		new File(storage, "Docs").mkdir();
		write("Music/song.mp3", "song");
		write("DCIM/clip.mp4", "video");
		write("Documents/report.pdf", "pdf");
		// A real decodable PNG rather than text with a .png name, so the photos tab and wallpaper
		// actions have an image.
		try (java.io.FileOutputStream png = new java.io.FileOutputStream(new File(storage, "DCIM/pic.png"))) {
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		}
		host = new Host(storage);
		host.scanMedia();
		// what a scan reads from a real song
		ContentValues song = new ContentValues();
		// The update has no selection, so every audio row gets 61000 ms; song.mp3 is the only one,
		// and Details expects 1:01 from it.
		song.put(MediaStore.Audio.Media.DURATION, 61000);
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, null, null);
		host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		host.click("Agree");
		host.click("Start");
		return host;
	}

	private File write(String path, String text) throws Exception {
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The media store row of a file of the storage. */
	private Uri row(Uri table, String path) {
		// Matches on the DATA column, which holds the absolute path; the result is the table URI
		// with the row id appended, the form the app puts in intents and settings.
		try (Cursor c = host.app.getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + " = ?", new String[] { new File(storage, path).getPath() }, null)) {
			// On failure the message names the path the scan did not record.
			assertTrue(path, c.moveToFirst());
			return android.content.ContentUris.withAppendedId(table, c.getLong(0));
		}
	}

	/**
	 * outside lists intents handed to other apps in order, so the newest is the one the last
	 * action sent.
	 */
	private Intent lastOutside() {
		assertFalse("nothing was sent to another app", host.outside.isEmpty());
		return host.outside.get(host.outside.size() - 1);
	}

	/** Whether a view of this class is in sight under v. */
	private static boolean shows(android.view.View v, Class<?> cls) {
		// Visibility and on-screen area are checked before the class, so a view inside a hidden
		// parent or with no visible rectangle is never reported.
		if (v.getVisibility() != android.view.View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return false;
		}
		if (cls.isInstance(v)) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), cls)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void tappingAFileSendsViewWithItsType() throws Exception {
		main();
		host.click("a.txt");
		Intent view = lastOutside();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view carries the file URI and a type taken from the extension.
		assertEquals(Uri.fromFile(new File(storage, "a.txt")), view.getData());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void copyFromTheLongPressMenuPastesIntoTheFolderChosenInThePicker() throws Exception {
		main();
		host.longClick("a.txt");
		host.click("Copy");
		// Copy opens the folder picker activity; on failure the message names whatever activity is
		// on top.
		assertTrue(host.top().getClass().getSimpleName(), host.top() instanceof com.melrolia.filemanager.selectpath.SelectPathActivity);
		host.click("Docs");
		host.option("OK");
		// After OK the picker closes back to the main screen, and the source stays, unlike a move.
		assertTrue(host.top() instanceof FileManagerMain);
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "Docs/a.txt").toPath()), "UTF-8"));
		assertTrue(new File(storage, "a.txt").exists());
		assertTrue(host.texts().contains("Pasted"));
	}

	@Test
	public void moveFromThePhotosTabTakesThePictureToTheChosenFolder() throws Exception {
		main();
		// On the photos tab, Move sits in the more menu rather than a long-press list.
		host.tab(1);
		host.longClick("pic.png");
		host.click("#menu_more_imageview");
		host.menu("Move");
		host.click("Docs");
		host.option("OK");
		assertTrue(new File(storage, "Docs/pic.png").exists());
		assertFalse(new File(storage, "DCIM/pic.png").exists());
		assertTrue(host.texts().contains("Moved"));
	}

	@Test
	public void deleteFromTheTopBarRemovesTheCheckedFiles() throws Exception {
		main();
		host.check("a.txt");
		host.check("Docs");
		// Two checked rows set both the top-bar count and the delete prompt's item count;
		// Music/song.mp3 must survive.
		assertTrue(host.texts().contains("2 selected"));
		host.click("#menu_delete_file");
		assertTrue(host.texts(), host.texts().contains("Deleting 2 items"));
		host.click("OK");
		assertFalse(new File(storage, "a.txt").exists());
		assertFalse(new File(storage, "Docs").exists());
		assertTrue(new File(storage, "Music/song.mp3").exists());
		assertFalse(host.texts().contains("a.txt"));
	}

	@Test
	public void renameFromTheVideosTabRenamesTheFile() throws Exception {
		main();
		// Renaming from the videos tab keeps the file in DCIM and only changes its name.
		host.tab(2);
		host.longClick("clip.mp4");
		host.click("#menu_more_imageview");
		host.menu("Rename");
		host.type("film.mp4");
		host.click("OK");
		assertFalse(new File(storage, "DCIM/clip.mp4").exists());
		assertEquals("video", new String(Files.readAllBytes(new File(storage, "DCIM/film.mp4").toPath()), "UTF-8"));
		assertTrue(host.texts().contains("File renamed"));
	}

	@Test
	public void newFolderFromTheMoreMenu() throws Exception {
		main();
		host.click("#menu_more_imageview");
		host.menu("New folder");
		host.type("Photos 2020");
		host.click("OK");
		assertTrue(new File(storage, "Photos 2020").isDirectory());
		assertTrue(host.texts().contains("Photos 2020"));
	}

	@Test
	public void selectAllFromTheMoreMenuChecksEveryRowOfTheFilesAndPhotosTabs() throws Exception {
		main();
		host.click("#menu_more_imageview");
		host.menu("Select all");
		// The storage root has five rows, a.txt, Docs, Music, DCIM and Documents, while the photos
		// tab holds only pic.png; no dialog may be left open.
		assertTrue(host.texts(), host.texts().contains("5 selected"));
		host.tab(1);
		host.click("#menu_more_imageview");
		host.menu("Select all");
		assertTrue(host.texts(), host.texts().contains("1 selected"));
		assertEquals(null, host.dialog());
	}

	@Test
	public void detailsOfASongOnTheMusicTabShowPathSizeAndDuration() throws Exception {
		main();
		host.tab(3);
		host.longClick("song.mp3");
		host.click("#menu_more_imageview");
		host.menu("Details");
		String shown = host.texts();
		assertTrue(shown, shown.contains("Internal storage/Music/song.mp3"));
		// The song file holds the four bytes of song, hence 4B; 1:01 comes from the 61000 ms set
		// in main.
		assertTrue(shown, shown.contains("4B"));
		assertTrue(shown, shown.contains("1:01"));
	}

	@Test
	public void shareSendsADocumentOrTheCheckedFiles() throws Exception {
		main();
		host.tab(4);
		host.longClick("report.pdf");
		host.click("Share");
		// Share sends a chooser; the real send intent rides in its EXTRA_INTENT.
		Intent send = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(new File(storage, "Documents/report.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// b.txt and b.png are written and refreshed in so three files of mixed type are checked
		// together.
		write("b.txt", "b");
		write("b.png", "b");
		host.tab(0);
		host.click("#menu_more_imageview");
		host.menu("Refresh");
		host.check("a.txt");
		host.check("b.png");
		host.check("b.txt");
		host.click("#menu_more_imageview");
		host.menu("Share");
		send = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("application/*", send.getType()); // a picture among texts
		List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, streams.size());
	}

	@Test
	public void shareLinkOfACloudFileGoesToTheChosenApp() throws Exception {
		main();
		// A localcloud folder under the app's files directory holds c.txt; the drawer lists it as
		// the account localcloud.
		File cloud = new File(host.app.getFilesDir(), "localcloud");
		cloud.mkdirs();
		Files.write(new File(cloud, "c.txt").toPath(), "cloud".getBytes("UTF-8"));
		// Registers an activity accepting ACTION_SEND of text/plain in the shadow package manager,
		// so the app's own share dialog lists it by class name.
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addCategory(Intent.CATEGORY_DEFAULT);
		text.addDataType("text/plain");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(chat, text);
		host.click("localcloud");
		host.longClick("c.txt");
		host.click("Share link");
		assertTrue(host.texts(), host.texts().contains("Share link with"));
		host.click("com.example.chat.Send");
		Intent send = lastOutside();
		// Picking that row sends straight to the component, with text ending in the file's content
		// link.
		assertEquals(chat, send.getComponent());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("content://com.melrolia.cloudagent2.localcloud/file/1"));
	}

	@Test
	public void compressMakesAZipNamedAfterTheFile() throws Exception {
		main();
		host.longClick("a.txt");
		host.click("Compress");
		// #button1 is the dialog's positive button.
		host.click("#button1");
		// Default compress gives an unencrypted zip whose first entry is named a.txt with no
		// folder path.
		ZipFile zip = new ZipFile(new File(storage, "a.zip"));
		assertFalse(zip.isEncrypted());
		assertEquals("a.txt", ((FileHeader) zip.getFileHeaders().get(0)).getFileName());
		assertTrue(host.texts().contains("Compressed"));
	}

	@Test
	public void extractUnpacksAZipIntoAFolderOfItsName() throws Exception {
		main();
		// zip4j creates pack.zip on the first addFile; the screen needs Refresh to list it.
		ZipFile zip = new ZipFile(new File(storage, "pack.zip"));
		zip.addFile(new File(storage, "a.txt"), new ZipParameters());
		host.click("#menu_more_imageview");
		host.menu("Refresh");
		host.longClick("pack.zip");
		host.click("Extract");
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "pack/a.txt").toPath()), "UTF-8"));
		assertTrue(host.texts().contains("Extracted"));
	}

	@Test
	public void extractUnpacksARar() throws Exception {
		main();
		// The archive is built in memory by rar(), so the test needs no binary file checked in.
		Files.write(new File(storage, "pack.rar").toPath(), rar("r.txt", "from rar".getBytes("UTF-8")));
		host.click("#menu_more_imageview");
		host.menu("Refresh");
		host.longClick("pack.rar");
		host.click("Extract");
		assertEquals("from rar", new String(Files.readAllBytes(new File(storage, "pack/r.txt").toPath()), "UTF-8"));
	}

	/** A RAR 2.9 archive holding one stored (uncompressed) file. */
	private static byte[] rar(String name, byte[] data) throws Exception {
		// Written in order: the fixed signature, a 13-byte block with six zero bytes of body, the
		// file block, the raw data, then a 7-byte block with no body.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		out.write(block(0x73, 0, new byte[6]));
		CRC32 crc = new CRC32();
		crc.update(data);
		// 25 bytes of fixed fields, namely data.length twice, a byte, the CRC32 of data, a 4-byte
		// field, two bytes, the 2-byte name length and a 4-byte field, then the ASCII name; for
		// r.txt that is 30 bytes.
		ByteBuffer file = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
				.putInt(0x4A210000).put((byte) 0).put((byte) 0x30).putShort((short) name.length()).putInt(0x20)
				.put(name.getBytes("US-ASCII"));
		out.write(block(0x74, 0x8000, file.array()));
		out.write(data);
		out.write(block(0x7B, 0x4000, new byte[0]));
		return out.toByteArray();
	}

	/**
	 * Each block is a 7-byte little-endian head of 2-byte CRC, type byte, 2-byte flags and 2-byte
	 * total size, followed by the body.
	 */
	private static byte[] block(int type, int flags, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		CRC32 crc = new CRC32();
		// The CRC covers everything after its own two bytes and is written last, keeping only its
		// low 16 bits at offset 0.
		crc.update(b.array(), 2, b.capacity() - 2);
		b.putShort(0, (short) crc.getValue());
		return b.array();
	}

	@Test
	public void zipViewerListsPreviewsExtractsAndDeletesEntries() throws Exception {
		main();
		// Entries: a.txt and song.mp3 at the root, a.txt.bak whose name starts like a.txt, and the
		// Music folder with its song, five in all.
		ZipFile zip = new ZipFile(new File(storage, "pack.zip"));
		zip.addFile(new File(storage, "a.txt"), new ZipParameters());
		zip.addFile(new File(storage, "Music/song.mp3"), new ZipParameters());
		zip.addFile(write("a.txt.bak", "old"), new ZipParameters());
		zip.addFolder(new File(storage, "Music"), new ZipParameters());
		host.click("#menu_more_imageview");
		host.menu("Refresh");
		host.click("pack.zip");
		assertTrue(host.top() instanceof ZipActivity);
		assertTrue(host.texts(), host.texts().contains("a.txt") && host.texts().contains("song.mp3"));

		host.click("a.txt");
		Intent preview = lastOutside();
		assertEquals(Intent.ACTION_VIEW, preview.getAction());
		// Previewing first extracts the entry to a file, and the view points at that copy.
		assertEquals("hello", new String(Files.readAllBytes(new File(preview.getData().getPath()).toPath()), "UTF-8"));

		// Only the checked a.txt goes into pack/; neither song.mp3 nor a.txt.bak, whose name
		// begins the same, comes along.
		host.check("a.txt");
		host.option("Extract");
		host.click("OK");
		assertEquals("hello", new String(Files.readAllBytes(new File(storage, "pack/a.txt").toPath()), "UTF-8"));
		assertFalse(new File(storage, "pack/song.mp3").exists());
		assertFalse(new File(storage, "pack/a.txt.bak").exists());

		host.check("song.mp3");
		host.check("Music");
		host.option("Delete");
		host.click("OK");
		List<?> left = new ZipFile(new File(storage, "pack.zip")).getFileHeaders();
		// Deleting song.mp3 and the Music folder with its song removes three of five entries,
		// leaving a.txt and a.txt.bak.
		assertEquals(2, left.size());
		assertEquals("a.txt", ((FileHeader) left.get(0)).getFileName());
	}

	@Test
	public void showHiddenFilesFromTheMoreMenu() throws Exception {
		main();
		// Dot-names stay hidden even after a refresh and appear once the option is switched on.
		write(".hidden", "h");
		host.click("#menu_more_imageview");
		host.menu("Refresh");
		assertFalse(host.texts().contains(".hidden"));
		host.click("#menu_more_imageview");
		host.menu("Show hidden files");
		assertTrue(host.texts(), host.texts().contains(".hidden"));
	}

	@Test
	public void listGridSwitchFromTheTopBarShowsTheFilesAsAGrid() throws Exception {
		main();
		// Checked from the decor view, so only a grid really on screen counts.
		assertFalse(shows(host.top().getWindow().getDecorView(), GridView.class));
		host.click("#menu_viewmode_switch");
		assertTrue(shows(host.top().getWindow().getDecorView(), GridView.class));
		assertTrue(host.texts().contains("DCIM"));
	}

	@Test
	public void memoryStatusFromTheMoreMenuShowsTheStorageSizes() throws Exception {
		main();
		host.click("#menu_more_imageview");
		host.menu("Memory status");
		// Expected capacity is the total space rounded down to whole 4096-byte blocks, shown with
		// the app's formatter; the 0B check keeps a total under one block from passing as 0B.
		long total = storage.getTotalSpace() / 4096 * 4096;
		String shown = host.texts();
		assertTrue(shown, shown.contains("Capacity\n" + com.melrolia.filemanager.util.Utils.formatSize(total, host.app)));
		assertFalse(shown, shown.contains("Capacity\n0B"));
	}

	@Test
	public void setAsRingtoneFromTheMusicTabBroadcastsTheSong() throws Exception {
		main();
		host.tab(3);
		host.longClick("song.mp3");
		host.click("#menu_more_imageview");
		host.menu("Set as ringtone");
		// Set as ringtone goes out as a broadcast carrying the song's media-store URI as a string,
		// not as a settings change.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent ring = sent.get(sent.size() - 1);
		assertEquals("AP_SET_CALL_RINGTONE", ring.getAction());
		assertEquals(row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3").toString(), ring.getStringExtra("callringUri"));
	}

	@Test
	public void setAsAlarmFromTheMusicTabChangesTheAlarmSound() throws Exception {
		main();
		host.tab(3);
		host.longClick("song.mp3");
		host.click("#menu_more_imageview");
		host.menu("Set as alarm");
		// The alarm goes straight into system settings, so RingtoneManager reads back the song's
		// row URI.
		assertEquals(row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3"),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertTrue(host.texts().contains("Alarm sound changed"));
	}

	@Test
	public void setAsContactRingtoneGivesThePickedContactTheSong() throws Exception {
		main();
		// Reached through the Music folder of the file list, where Set as is a submenu of the
		// long-press list.
		host.click("Music");
		host.longClick("song.mp3");
		host.click("Set as");
		host.click("Set as contact ringtone");
		assertTrue(host.top() instanceof AttachRingtone);
		// AttachRingtone starts the contacts app's picker; receiveResult plays back the pick of
		// contact 7 and settle lets it be handled before the checks.
		Intent picker = lastOutside();
		assertEquals("com.android.contacts", picker.getComponent().getPackageName());
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		shadowOf(host.top()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
		host.settle();
		assertTrue(host.top() instanceof FileManagerMain);
		// The song is the only audio row, so the first row's IS_RINGTONE must be 1.
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
		}
		assertTrue(host.texts(), host.texts().contains("Ringtone set"));
	}

	@Test
	public void setAsWallpaperFromThePhotosTabOffersTheWallpaperApps() throws Exception {
		main();
		host.tab(1);
		host.longClick("pic.png");
		host.click("#menu_more_imageview");
		host.menu("Set as wallpaper");
		Intent chooser = lastOutside();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals(row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/pic.png"), attach.getData());
	}

	@Test
	public void addToPlaylistFromTheMusicTabPutsTheSongInANewPlaylist() throws Exception {
		main();
		host.tab(3);
		host.longClick("song.mp3");
		host.click("#menu_more_imageview");
		host.menu("Add to playlist");
		assertTrue(host.top() instanceof PlayListChooserActivity);
		// New playlist is an options item of the chooser; OK keeps the default name and clicking
		// the new row adds the song and returns to the main screen.
		host.option("New playlist");
		host.click("OK");
		host.click("New playlist");
		assertTrue(host.top() instanceof FileManagerMain);
		long playlist;
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + " = 'New playlist'", null, null)) {
			assertTrue(c.moveToFirst());
			playlist = c.getLong(0);
		}
		try (Cursor c = host.app.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The member's AUDIO_ID must be the song's row id, the last segment of its media-store
			// URI.
			assertEquals(row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3").getLastPathSegment(),
					c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
		}
	}

	@Test
	public void addShortcutGivesTheLauncherAnIntentThatOpensTheFolder() throws Exception {
		main();
		// inside.txt lets the reopened folder be recognised by its contents.
		write("Docs/inside.txt", "x");
		host.longClick("Docs");
		host.click("Add shortcut");
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Docs", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.melrolia.action.SHORTCUT_VIEW", shortcut.getAction());

		// The main screen is finished first so the shortcut starts a new one, which must open on
		// Docs.
		host.top().finish();
		host.settle();
		host.start(shortcut);
		assertTrue(host.top() instanceof FileManagerMain);
		assertTrue(host.texts(), host.texts().contains("inside.txt"));
	}
}
