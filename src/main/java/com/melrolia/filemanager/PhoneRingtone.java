package com.melrolia.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Utility class for setting the phone ringtone.
 */
public final class PhoneRingtone {

    private static final String ACTION_FIH_MULTI_RINGTONE = "AP_SET_CALL_RINGTONE";

    private static final String EXTRA_RINGTONE_URI_STR = "callringUri";

    private PhoneRingtone() {
    }

    /**
     * Setting the ringtone through the SDK is not supported; always returns false.
     */
    public static boolean setupSdkRingtone() {
        return false;
    }

    /**
     * Sets the call ringtone by broadcasting its URI.
     */
    public static void setupFihMultiRingtone(Context context, Uri ringtoneUri) {
        // Both arguments are required, and a NullPointerException is thrown before anything is
        // broadcast.
        if (null == context || null == ringtoneUri) {
            throw new NullPointerException("context/ringtone is null.");
        }
        final Intent intent = new Intent(ACTION_FIH_MULTI_RINGTONE);
        // The URI is sent as a string under "callringUri", so a receiver has to read it with
        // getStringExtra, not as a parcelable Uri.
        intent.putExtra(EXTRA_RINGTONE_URI_STR, ringtoneUri.toString());
        context.sendBroadcast(intent);
    }
}
