package com.melrolia.nfc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;

import com.melrolia.filemanager.conn.BtSingleFileSender;

import java.nio.charset.Charset;

/**
 * Base of the single-file screens. Touching another phone pushes "single#<Bluetooth MAC>" over
 * NFC, the payload NFCReceiveActivity parses; once the push is through, the file named by getPath
 * is sent over Bluetooth by BtSingleFileSender, which waits for the receiver to connect.
 */
public abstract class NfcSendSupportActivity extends Activity implements
        NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

    /**
     * MIME type of the pushed record; NFCReceiveActivity's NDEF_DISCOVERED filter names it.
     */
    public static final String NFC_MIME_TYPE = "application/vnd.com.melrolia.filemanager.single";

    private static final int REQUEST_ENABLE_BT = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            // nothing can be sent without Bluetooth
            finish();
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        String payload = "single#" + getBluetoothMac();
        return new NdefMessage(new NdefRecord[] {
                NdefRecord.createMime(NFC_MIME_TYPE, payload.getBytes(Charset.forName("US-ASCII"))),
                NdefRecord.createApplicationRecord(getPackageName())
        });
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // called on a binder thread; getPath reads the pager
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(NfcSendSupportActivity.this, BtSingleFileSender.class);
                intent.putExtra(BtSingleFileSender.PATH, getPath());
                intent.putExtra(BtSingleFileSender.TYPE, getType());
                startActivity(intent);
            }
        });
    }

    protected String getBluetoothMac() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter == null ? null : bluetoothAdapter.getAddress();
    }

    /**
     * @return the path of the file shown now
     */
    protected abstract String getPath();

    /**
     * @return the kind of file sent: "photo", "video", "music" or "apk"
     */
    protected abstract String getType();
}
