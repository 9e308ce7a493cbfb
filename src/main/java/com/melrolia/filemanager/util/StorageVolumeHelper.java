/*
 * Wraps one framework storage volume object and reads its path, description and emulated flag
 * through reflection. Each getter finds the Method by name with getMethod and then calls a
 * matching invoke helper. Missing methods and failed calls are logged under the same tag as
 * StorageManagerHelper. The getters then fall back to an empty string for path and description,
 * and to true for isEmulated.
 */
package com.melrolia.filemanager.util;

import android.content.Context;
import android.os.Build;

import com.melrolia.log.MyLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeHelper {
    
    private static final String TAG = "StorageManagerHelper";
    /**
     * The framework volume object from StorageManagerHelper.getVolumeList. Every reflective call
     * is made on it.
     */
    private Object mStorageVolume;
    
    public StorageVolumeHelper(Object o) {
        mStorageVolume = o;
    }
    
    public String getPath() {
        String path = invokeGetPathMethod(getMethod("getPath", (Class[]) null));
        
        if (null == path) {
            MyLog.e(TAG, "volume path is null.");
            path = "";
        }
        
        return path;
    }
    
    public String getDescription(Context context) {
        String description = "";

        // The description getter is looked up by SDK level: from Jelly Bean on it takes a Context,
        // before that it takes no arguments. The boolean passed on tells the invoke helper which
        // call shape to use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            description = invokeGetDescriptionMethod(getMethod("getDescription", Context.class), context, true);
        } else {
            description = invokeGetDescriptionMethod(
                    getMethod("getDescription", (Class[]) null), context, false);
        }

        if (null == description) {
            MyLog.e(TAG, "volume description is null.");
            description = "";
        }

        return description;
    }

    public boolean isEmulated() {
        return invokeIsEmulatedMethod(getMethod("isEmulated", (Class[]) null));
    }
    
    private Method getMethod(String name, Class<?>... parameterTypes) {
        Method method = null;
        
        try {
            // Class.getMethod only finds public methods, including inherited ones. A missing one
            // is logged, and null is returned.
            method = mStorageVolume.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            MyLog.custException(TAG, "", e);
        }
        
        return method;
    }
    
    private String invokeGetPathMethod(Method method) {
        String str = null;
        
        if (null == method) {
            MyLog.e(TAG, "method is null.");
        } else {
            try {
                str = (String) method.invoke(mStorageVolume, (Object[]) null);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }
        
        return str;
    }
    
    private String invokeGetDescriptionMethod(Method method, Context context, boolean isjellyBean) {
        String str = null;

        if (null == method) {
            MyLog.e(TAG, "method is null.");
        } else {
            try {
                if (isjellyBean) {
                    // On the Context variant the context is the only argument, matching the
                    // parameter list used in the lookup.
                    str = (String) method.invoke(mStorageVolume, context);
                } else {
                    str = (String) method.invoke(mStorageVolume, (Object[]) null);
                }
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        return str;
    }

    private boolean invokeIsEmulatedMethod(Method method) {
        // Treated as emulated unless the volume reports otherwise
        boolean flag = true;

        if (null == method) {
            MyLog.e(TAG, "method is null.");
        } else {
            try {
                // The returned Boolean is unboxed into flag. flag keeps its initial true when the
                // lookup or the call fails.
                flag = (Boolean) method.invoke(mStorageVolume, (Object[]) null);
            } catch (IllegalArgumentException e) {
                MyLog.custException(TAG, "", e);
            } catch (IllegalAccessException e) {
                MyLog.custException(TAG, "", e);
            } catch (InvocationTargetException e) {
                MyLog.custException(TAG, "", e);
            }
        }

        return flag;
    }

}
