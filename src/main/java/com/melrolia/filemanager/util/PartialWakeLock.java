/*
 * Holds one partial wake lock for the whole process, created on the first newInstance call from
 * the application context. acquireWakeLock and releaseWakeLock switch the mAcquired flag. A second
 * acquire or an unmatched release only logs a warning, so the two calls must be paired.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.melrolia.log.MyLog;

public final class PartialWakeLock {
	private static final String TAG = "PartialWakeLock";

    private static final String WAKELOCK_TAG = "_Filemanager_Power_";

    private static PartialWakeLock sInstance = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Keeps the underlying lock from being acquired twice in a row, or released when it is not
     * held.
     */
    private boolean mAcquired = false;

    public static synchronized PartialWakeLock newInstance(final Context context) {
        if (sInstance == null) {
            // Using the application context means the singleton does not hold on to the caller's
            // Activity or Service.
            sInstance = new PartialWakeLock(context.getApplicationContext());
        }
        return sInstance;
    }

    private PartialWakeLock(final Context app) {
        final PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);

    }

    public void acquireWakeLock() {
    	if (mAcquired) {
    		MyLog.w(TAG, "Already acquire WakeLock");
    	} else {
            // acquire with no timeout keeps the lock until releaseWakeLock is called.
            mWakeLock.acquire();
            mAcquired = true;
    	}
    }

    public void releaseWakeLock() {
        if (!mAcquired) {
            MyLog.w(TAG, "release WakeLock not acquired");
        } else {
            mWakeLock.release();
            mAcquired = false;
        }
    }
}
