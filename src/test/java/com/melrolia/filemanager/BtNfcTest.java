/*
 * setUp gives each test a fresh Host over the same storage folder, with shadow Bluetooth enabled
 * at a fixed address and NFC hardware present. Each transfer test starts a sending screen, gets
 * the NDEF message it would push, and has touch deliver that message to the receiving side. A
 * button is then clicked, and pair joins the two sides' Bluetooth sockets. waitFor lets both run
 * until the sender closes; then the test compares the received bytes and checks the MediaStore.
 */
package com.melrolia.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;

import com.melrolia.filemanager.conn.BtMultiFileReceiver;
import com.melrolia.filemanager.conn.BtMultiFileSender;
import com.melrolia.filemanager.conn.BtSingleFileReceiver;
import com.melrolia.filemanager.conn.BtSingleFileSender;
import com.melrolia.nfc.SinglePhotoActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Bluetooth and NFC sharing: this app's sender and receiver face each other in one run, the
 * receiver standing for the other phone. Robolectric's Bluetooth sockets are joined by pumps.
 */
@RunWith(RobolectricTestRunner.class)
public class BtNfcTest {
	/** One storage for the class: the receivers fix their folder when first loaded. */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The default adapter reports this address, so the single sender's payload carries it. pair
	 * connects as this device, and the multi test writes it into its payload by hand.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	private Host host;
	private File storage;

	@Before
	public void setUp() {
		// Under the class-wide folder, so every test uses the same path, and files left by earlier
		// tests stay there.
		storage = new File(tmp.getRoot(), "storage");
		host = new Host(storage);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on, so NfcSendSupportActivity does not ask to enable it. With NFC hardware
		// and the feature present, getDefaultAdapter is not null and the push callbacks get
		// registered.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(MAC);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	private File file(String path, int size) throws IOException {
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable for each size, and files of different
		// sizes differ.
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The other phone reads the pushed message: NDEF_DISCOVERED as the system dispatches it. */
	private Activity touch(NdefMessage msg) {
		Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		// The system matches NDEF_DISCOVERED filters by the first record's MIME type, so the
		// intent carries that type.
		nfc.setType(msg.getRecords()[0].toMimeType());
		nfc.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { msg });
		return host.start(nfc);
	}

	/** Joins the sender's listening socket and the receiver's connecting one, both ways. */
	private void pair(Activity sender, Activity receiver) {
		// Reaches private fields by name (mSendService, mInsecureAcceptThread, mmServerSocket).
		// Renaming any of them breaks this test only when it runs, not when it compiles.
		BluetoothServerSocket server = ReflectionHelpers.getField(
				ReflectionHelpers.getField(ReflectionHelpers.getField(sender, "mSendService"),
						"mInsecureAcceptThread"), "mmServerSocket");
		BluetoothSocket client = ReflectionHelpers.getField(
				ReflectionHelpers.getField(ReflectionHelpers.getField(receiver, "mReceiveService"),
						"mConnectThread"), "mmSocket");
		// Makes the server socket accept a connection as if the device at MAC had connected.
		BluetoothSocket accepted = shadowOf(server)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
		// Robolectric's sockets do not talk to each other; each pump copies one direction on its
		// own thread.
		pump(shadowOf(accepted).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
		pump(shadowOf(client).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
	}

	private static void pump(final InputStream in, final OutputStream out) {
		new Thread() {
			@Override
			public void run() {
				byte[] b = new byte[512];
				try {
					// Copies until read returns -1, flushing each chunk so the other end sees it
					// at once.
					for (int n; (n = in.read(b)) >= 0;) {
						out.write(b, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					// one end closed
				}
			}
		}.start();
	}

	/** Lets both sides run until the sender is done (it closes once the receiver confirmed all). */
	private void waitFor(Activity sender) {
		// The cap of 20 rounds turns a stalled transfer into failed assertions instead of a hang.
		// The extra settle after the loop lets the receiver show its final state.
		for (int i = 0; i < 20 && !sender.isDestroyed(); i++) {
			host.settle();
		}
		host.settle();
	}

	private boolean scanned(File f) {
		// Exactly one row with this _data path means the received file was added to the media
		// store once.
		try (Cursor c = host.app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				null, "_data=?", new String[] { f.getPath() }, null)) {
			return c.getCount() == 1;
		}
	}

	@Test
	public void aPhotoSentFromItsViewerOverNfcArrivesWholeThroughTheReceiver() throws Exception {
		// 2500 bytes cannot pass through a pump's 512-byte buffer in one read; it takes at least
		// five.
		File photo = file("DCIM/beach.jpg", 2500);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, photo.getPath());
		v.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
		// The viewer gets no extras, so this MediaStore row is the only thing that links it to the
		// photo.
		host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Activity viewer = host.start(new Intent(host.app, SinglePhotoActivity.class));

		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(viewer));
		// Calls the callbacks directly, as a touch would. The event is null because the base class
		// never reads it.
		NdefMessage pushed = nfc.getNdefPushMessageCallback().createNdefMessage(null);
		nfc.getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		// The push-complete callback starts the sender through runOnUiThread; settle runs that,
		// and the sender ends up on top.
		Activity sender = host.settle();
		assertTrue(sender instanceof BtSingleFileSender);

		touch(pushed);
		Activity receiver = host.click("Accept");
		assertTrue(receiver instanceof BtSingleFileReceiver);
		pair(sender, receiver);

		waitFor(sender);
		File received = new File(storage, "bluetooth/beach.jpg");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received.toPath()));
		String shown = host.texts();
		// The text shown on screen is the failure message. After a full transfer it should read
		// 100% and no longer offer Cancel.
		assertTrue(shown, shown.contains("100%") && !shown.contains("Cancel"));
		assertTrue(scanned(received));
	}

	@Test
	public void severalFilesAskedOfTheMultiSenderArriveWholeAndAutoAcceptIsRemembered() throws Exception {
		File photo = file("DCIM/a.jpg", 1024);
		File song = file("Music/b.mp3", 3000);
		File doc = file("c.txt", 10);
		Intent send = new Intent(host.app, BtMultiFileSender.class);
		send.putStringArrayListExtra(BtMultiFileSender.PHOTO, new ArrayList<>(Arrays.asList(photo.getPath())));
		send.putStringArrayListExtra(BtMultiFileSender.MUSIC, new ArrayList<>(Arrays.asList(song.getPath())));
		send.putStringArrayListExtra(BtMultiFileSender.FILES, new ArrayList<>(Arrays.asList(doc.getPath())));
		Activity sender = host.start(send);

		// Fields after the address are counts of photos, videos, songs and files, then the
		// sender's name. So 1#0#1#1#Phone becomes the question checked next, matching the three
		// lists given to the sender.
		NdefMessage pushed = new NdefMessage(NdefRecord.createMime("application/vnd.com.melrolia.filemanager.multi",
				("multi#" + MAC + "#1#0#1#1#Phone").getBytes(StandardCharsets.US_ASCII)));
		touch(pushed);
		assertTrue(host.texts(), host.texts().contains("Receive 1 photos, 0 videos, 1 songs and 1 files from Phone?"));
		host.click("Always accept without asking");
		Activity receiver = host.click("Accept");
		assertTrue(receiver instanceof BtMultiFileReceiver);
		pair(sender, receiver);

		waitFor(sender);
		for (File f : new File[] { photo, song, doc }) {
			File received = new File(storage, "bluetooth/" + f.getName());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(received.toPath()));
			assertTrue(scanned(received));
		}

		// the next touch goes straight to the receiver
		touch(pushed);
		// With always-accept saved, the same message opens the receiver with no question.
		assertEquals(BtMultiFileReceiver.class, host.top().getClass());
	}

	@Test
	public void sendersWithoutBluetoothOrFilesCloseWithAToast() {
		// The flag is static, so it is set back at once. The multi sender then fails for having no
		// files, not for lacking Bluetooth.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		host.start(new Intent(host.app, BtSingleFileSender.class).putExtra(BtSingleFileSender.PATH, "/x"));
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top() instanceof BtSingleFileSender);
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		host.start(new Intent(host.app, BtMultiFileSender.class));
		assertEquals("No files to send", ShadowToast.getTextOfLatestToast());
		assertFalse(host.top() instanceof BtMultiFileSender);
	}
}
