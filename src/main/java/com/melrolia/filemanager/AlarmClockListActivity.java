package com.melrolia.filemanager;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melrolia.log.MyLog;

/**
 * Sets the audio file it is started with (data = the file path) as the default alarm sound and
 * finishes; the result is RESULT_OK when the sound was set.
 */
public class AlarmClockListActivity extends Activity {
    private static final String TAG = "AlarmClockListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        Uri audioUri = (data == null) ? null : getAudioUri(data.getPath());
        boolean isSet = false;
        if (audioUri != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, audioUri);
                isSet = true;
            } catch (SecurityException e) {
                // writing system settings needs WRITE_SETTINGS
                MyLog.custException(TAG, "setActualDefaultRingtoneUri", e);
            }
        }
        if (isSet) {
            Toast.makeText(this, R.string.alarm_sound_changed_txt, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
        } else {
            Toast.makeText(this, R.string.fih_file_browser_file_cannot_be_used_txt, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The media store row of the file, which the alarm setting has to point at; null when the file
     * is not in the media store.
     */
    private Uri getAudioUri(String path) {
        Uri audioUri = null;
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.DATA + " = ?", new String[] { path }, null);
            if (c != null && c.moveToFirst()) {
                audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return audioUri;
    }
}
