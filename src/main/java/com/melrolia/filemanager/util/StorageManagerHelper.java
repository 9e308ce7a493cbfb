/*
 * Calls the framework StorageManager's getVolumeList and getVolumeState through reflection and
 * wraps what they return. One shared instance is built from the application context by either
 * getInstance overload. Each public call looks up its Method again and then invokes it. A failed
 * lookup or invocation is logged and turns into an empty volume array or a null state, and no
 * exception reaches the caller.
 */
package com.melrolia.filemanager.util;

import android.app.Application;
import android.content.Context;
import android.os.storage.StorageManager;

import com.melrolia.log.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageManagerHelper {
    
    private static final String TAG = "StorageManagerHelper";
    
    private StorageManager mStorageManager;
    /**
     * Shared by both getInstance overloads. The first call creates it, and later calls return it
     * whatever context they pass.
     */
    private static StorageManagerHelper sHelper;
    
    private StorageManagerHelper(Context context) {
        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    }
    
    public static synchronized StorageManagerHelper getInstance(Context context) {
        if (null == context) {
            throw new NullPointerException("application can't be null");
        }
        // The assignment inside the conditional both stores and returns the new instance. Later
        // calls return the stored one.
        return null == sHelper ? sHelper = new StorageManagerHelper(context.getApplicationContext()) : sHelper;
    }
    
    public static synchronized StorageManagerHelper getInstance(Application application) {
        if (null == application) {
            throw new NullPointerException("application can't be null");
        }
        return null == sHelper ? sHelper = new StorageManagerHelper(application.getApplicationContext()) : sHelper;
    }
    
    /**
     * Returns an empty array when the reflective call yields nothing, so callers can loop over the
     * result without a null check.
     */
    public StorageVolumeHelper[] getVolumeList() {
        Object[] storageVolumeList = invokeVolumeListMethod(getVolumeListMethod());
        
        StorageVolumeHelper[] storageVolumeHelpers = null;
        
        if (null == storageVolumeList) {
            storageVolumeHelpers = new StorageVolumeHelper[0];
        } else {
            int len = storageVolumeList.length;
            storageVolumeHelpers = new StorageVolumeHelper[len];
            for (int i = 0; i < len; i++) {
                // Each framework volume object is wrapped as it is, keeping the framework's order.
                storageVolumeHelpers[i] = new StorageVolumeHelper(storageVolumeList[i]);
            }
        }
        
        return storageVolumeHelpers;
    }
    
    private Method getVolumeListMethod() {
        Method method = null;
        
        try {
            // A null parameter array asks for the method that takes no arguments.
            method = mStorageManager.getClass().getMethod("getVolumeList", (Class[]) null);
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        
        return method;
    }
    
    private Object[] invokeVolumeListMethod(Method method) {
        Object[] objects = null;
        
        if (null == method) {
            MyLog.e(TAG, "method is null.");
        } else {
            try {
                // A null argument array invokes the method with no arguments.
                objects = (Object[]) method.invoke(mStorageManager, (Object[]) null);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }
        
        return objects;
    }
    
    /**
     * Returns null if the method cannot be found or the call fails. Otherwise it returns the state
     * string, which StorageVolumeUtil compares against Environment.MEDIA_MOUNTED.
     */
    public String getVolumeState(String mountPoint) {
        Method method = getVolumeStateMethod();
        return (String) invokeVolumeStateMethod(method, mountPoint);
    }
    
    private Method getVolumeStateMethod() {
        Method method = null;
        
        try {
            method = mStorageManager.getClass().getMethod("getVolumeState",
                    String.class);
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        
        return method;
    }
    
    /**
     * The varargs array carries the mount point as the single argument to getVolumeState.
     */
    private Object invokeVolumeStateMethod(Method method, Object... args) {
        Object object = null;
        
        if (null == method) {
            MyLog.e(TAG, "method is null.");
        } else {
            try {
                object = method.invoke(mStorageManager, args);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }
        
        return object;
    }
}
