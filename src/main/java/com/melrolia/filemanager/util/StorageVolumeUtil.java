/*
 * Keeps a static cache of mounted storage volumes and answers path questions from it. The queries
 * see an empty list until resetMountPoint has filled it. resetMountPoint reads each volume's path,
 * description and emulated flag through StorageVolumeHelper and keeps only volumes whose state
 * equals MEDIA_MOUNTED. It then swaps them into mVolumeList under the class lock. The queries are
 * synchronized static methods that match either the exact path or a path prefix ending at a
 * separator.
 */
package com.melrolia.filemanager.util;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeUtil {

    /**
     * Read and replaced only inside static synchronized methods, so all access shares the class
     * lock.
     */
    private static List<MyVolume> mVolumeList = new ArrayList<MyVolume>();

    private static class MyVolume{
        public String path;
        public String description;
        public boolean isEmulated;
    }
    
    /**
     * Clearing and refilling under one lock means no query ever sees a half-built list.
     */
    private static synchronized void addAllVolumeList(List<MyVolume> volumeList) {
        mVolumeList.clear();
        mVolumeList.addAll(volumeList);
    }

    /**
     * Not synchronized itself. The reflective calls run outside the lock, and only the final swap
     * takes it.
     */
    public static void resetMountPoint(Application application) {
        StorageManagerHelper storageManagerHelper = StorageManagerHelper
                .getInstance(application);
        StorageVolumeHelper[] volumeHelpers = storageManagerHelper
                .getVolumeList();
        List<MyVolume> volumeList = new ArrayList<MyVolume>();
        for (StorageVolumeHelper h : volumeHelpers) {
            MyVolume myVolume = new MyVolume();
            myVolume.path = h.getPath();
            myVolume.description = h.getDescription(application
                    .getApplicationContext());
            myVolume.isEmulated = h.isEmulated();
            // Volumes in any state other than mounted are left out of the cache.
            String state = storageManagerHelper.getVolumeState(myVolume.path);
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                volumeList.add(myVolume);
            }
        }
        
        addAllVolumeList(volumeList);
    }

    
    public static synchronized String getVolumeDescription(String path) {
        String volumName ="";
        if (path==null || mVolumeList.isEmpty()) {
            return volumName;
        }
        for (int i = 0; i < mVolumeList.size(); i++) {
            // Matches the exact mount path only, so a subfolder of a volume gets an empty string.
            if (mVolumeList.get(i).path.equals(path)) {
                volumName= mVolumeList.get(i).description;
                break;
            }
        }
        return volumName;
    }
    
    public static synchronized boolean isCurStorageEmulated(String path) {
        if (path == null || mVolumeList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < mVolumeList.size(); i++) {
            // Adding a separator to both sides stops /storage/sdcard1 from matching a volume at
            // /storage/sdcard. The first matching volume in list order decides the result.
            if ((path+File.separator).startsWith(mVolumeList.get(i).path+File.separator)) {
                return mVolumeList.get(i).isEmulated;
            }
        }
        return false;
    }
    
    public static synchronized String[] getAllVolumePath() {
        String []result=new String[mVolumeList.size()];
        for (int i=0;i<mVolumeList.size();i++) {
            result[i]=mVolumeList.get(i).path;
        }
        return result;
    }
    
    public static synchronized boolean isMountPoint(String path) {
        if (path==null || mVolumeList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < mVolumeList.size(); i++) {
            if (mVolumeList.get(i).path.equals(path)) {
                return true;
            }
        }
        return false;
    }
    
    public static synchronized boolean isVolumeExist(){
        return !mVolumeList.isEmpty();
    }

    /**
     * Returns null rather than an empty array when no volume is cached. It takes the lock once,
     * inside getAllVolumePath, and builds the File objects from that snapshot.
     */
    public static File[] getMountedVolumeList() {
        String [] path=getAllVolumePath();
        File[] result=null;
        if (path!=null && path.length>0) {
            result = new File[path.length];
            for (int i=0;i<path.length;i++) {
                result[i] = new File(path[i]);
            }
        }
        return result;
    }

    public static synchronized String getDescriptionPath(String path){
        if (mVolumeList.isEmpty()) {
            return path;
        }
        for (int i = 0; i < mVolumeList.size(); i++) {
            if ((path + File.separator).startsWith(mVolumeList.get(i).path + File.separator)) {
                // Replaces the volume's mount path with its description. Example: volume
                // /storage/sdcard0 described as Phone turns /storage/sdcard0/Music into
                // Phone/Music.
                return mVolumeList.get(i).description
                        + path.substring(mVolumeList.get(i).path.length());
            }
        }
        return path;
    }
    
    /**
     * Returns the description of the first volume that contains path, or an empty string if none
     * does or nothing is cached.
     */
    public static synchronized String getDescriptionName(String path){
        if (mVolumeList.isEmpty()) {
            return "";
        }
        for (int i = 0; i < mVolumeList.size(); i++) {
            if ((path + File.separator).startsWith(mVolumeList.get(i).path + File.separator)) {
                return mVolumeList.get(i).description;
            }
        }
        return "";
    }
}
