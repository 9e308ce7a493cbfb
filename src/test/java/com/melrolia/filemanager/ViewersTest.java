/*
 * Each test writes files with matching MediaStore rows, opens one single-item viewer directly with
 * a position extra, and drives it by paging, with a swipe or the next button, and by playing.
 * Sharing is observed by firing the NFC push-complete callback and reading the Bluetooth sender
 * intent the viewer then starts, which is why setUp turns on Bluetooth and NFC. Duration texts
 * come from the MediaInfo registered for each row. A rotation check rebuilds the viewer to see
 * that each page keeps its row.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrolia.filemanager.conn.BtSingleFileSender;
import com.melrolia.nfc.SingleApkActivity;
import com.melrolia.nfc.SingleMusicActivity;
import com.melrolia.nfc.SinglePhotoActivity;
import com.melrolia.nfc.SingleVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** The single-item viewers: each opens on the row of the "position" extra and pages on. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	private File storage;
	/**
	 * TimeZone.setDefault is JVM-wide, so the zone in force before each test is put back in
	 * tearDown.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		host = new Host(storage);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a device half an hour off the hour
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** A file and its MediaStore row, as the scanner would have made them. */
	private File media(Uri table, String name, long taken, int duration) throws Exception {
		File f = new File(storage, name);
		// 100 zero bytes, so each file exists with a non-zero length.
		Files.write(f.toPath(), new byte[100]);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.TITLE, name);
		v.put(MediaStore.Audio.Media.TITLE_KEY, name);
		// The tests insert rows with falling DATE_TAKEN values, so the n-th inserted file,
		// counting from 0, is at position n whether the viewer sorts by insertion or newest first.
		// For example, mid.jpg, taken at 2000, is position 1.
		v.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
		// Duration is in milliseconds: 5000 shows as 00:05 and 9000 as 00:09 in the players' time
		// text.
		v.put(MediaStore.MediaColumns.DURATION, duration);
		Uri row = host.app.getContentResolver().insert(table, v);
		// what the device's decoder would find in it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, row),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		return f;
	}

	private Activity open(Class<? extends Activity> viewer, int position) {
		return host.start(new Intent(host.app, viewer).putExtra("position", position));
	}

	/** What a touch to another phone would send now: the path handed to the Bluetooth sender. */
	private String pushed(Activity viewer) {
		// The callback gets a null event. The intent read back is the oldest started-for-result
		// one not yet taken, so each call pairs with the push it just fired.
		shadowOf(NfcAdapter.getDefaultAdapter(viewer)).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		return shadowOf(viewer).getNextStartedActivityForResult().intent.getStringExtra(BtSingleFileSender.PATH);
	}

	/** The previous and next buttons sit either side of the play button. */
	private void next(Activity viewer, int playId) {
		ViewGroup bar = (ViewGroup) viewer.findViewById(playId).getParent();
		// Child 2 of the play button's parent is the next button, given previous, play and next in
		// that order.
		bar.getChildAt(2).performClick();
		host.settle();
	}

	/** A rotation: the framework rebuilds the viewer and its pages, and each page keeps its row. */
	private void rotate(int pagerId, int imageId) {
		// The last Host stack entry is the viewer's controller; recreate goes through the
		// framework's destroy and rebuild with saved state, and get returns the new activity.
		Activity viewer = host.stack.get(host.stack.size() - 1).recreate().get();
		host.settle();
		ViewGroup pager = (ViewGroup) viewer.findViewById(pagerId);
		assertTrue(pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			assertNotEquals(Long.valueOf(0), pager.getChildAt(i).findViewById(imageId).getTag());
		}
	}

	@Test
	public void photoViewerOpensOnThePositionAndSwipesToTheNext() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "new.jpg", 3000, 0);
		File middle = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "mid.jpg", 2000, 0);
		File old = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", 1000, 0);
		Activity viewer = open(SinglePhotoActivity.class, 1);
		assertEquals(middle.getPath(), pushed(viewer));

		((ViewPager) viewer.findViewById(R.id.view_pager_photo)).setCurrentItem(2);
		// Paging by index needs no swipe; settling lets the page change finish before the share is
		// read.
		host.settle();
		assertEquals(old.getPath(), pushed(viewer));
		rotate(R.id.view_pager_photo, R.id.single_photo);
	}

	@Test
	public void videoViewerPlaysThePositionAndTheNext() throws Exception {
		File first = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4", 2000, 5000);
		File second = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", 1000, 9000);
		Activity viewer = open(SingleVideoActivity.class, 0);
		assertTrue(host.texts(), host.texts().contains("00:00/00:05"));
		VideoView video = (VideoView) viewer.findViewById(R.id.video_view);
		// The shadow VideoView decodes nothing, so the first clip's 5000 ms is set before play.
		shadowOf(video).setDuration(5000);
		host.click("#btn_play");
		assertEquals(first.getPath(), shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());

		next(viewer, R.id.btn_play);
		assertTrue(host.texts(), host.texts().contains("00:00/00:09"));
		assertEquals(second.getPath(), pushed(viewer));
		host.click("#btn_play");
		assertEquals(second.getPath(), shadowOf(video).getVideoPath());
		// The video pages' image carries the same single_photo id as the photo pages.
		rotate(R.id.view_pager_video, R.id.single_photo);
	}

	@Test
	public void musicViewerPlaysThePositionAndTheNext() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "a.mp3", 0, 5000);
		File second = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "b.mp3", 0, 9000);
		Activity viewer = open(SingleMusicActivity.class, 0);
		assertTrue(host.texts(), host.texts().contains("00:00/00:05"));
		host.click("#music_play_pause");
		ImageView play = (ImageView) viewer.findViewById(R.id.music_play_pause);
		// The button's drawable switching to btn_pause is the sign that playback started;
		// getCreatedFromResId tells which resource the drawable came from.
		assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		next(viewer, R.id.music_play_pause);
		assertTrue(host.texts(), host.texts().contains("00:00/00:09"));
		assertEquals(second.getPath(), pushed(viewer));
		host.click("#music_play_pause");
		assertEquals(R.drawable.btn_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		rotate(R.id.view_pager_music, R.id.single_music);
	}

	@Test
	public void apkViewerShowsTheArchiveTheTabsHandItAndSendsIt() throws Exception {
		File apk = new File(storage, "tool.apk");
		Files.copy(new File("target/resources.ap_").toPath(), apk.toPath()); // this app's package, as aapt built it
		// what the tabs' NFC share item (103) hands on
		ApplicationInfo info = host.app.getPackageManager()
				.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES).applicationInfo;
		// The archive is this app's own package, so the viewer's label is this app's name, File
		// Manager, and the shared path is that of the copied tool.apk.
		Activity viewer = host.start(new Intent(host.app, SingleApkActivity.class).putExtra("ApplicationInfo", info));
		assertEquals("File Manager", ((TextView) viewer.findViewById(R.id.single_apk_label)).getText().toString());
		assertEquals(apk.getPath(), pushed(viewer));
	}
}
