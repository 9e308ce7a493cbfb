/*
 * Holds pending file-database changes in one static queue: the rename and folder-scan helpers
 * enqueue path items, and consumers drain them with pollItem or walk them with the iterator.
 * Nothing is queued below API level 19 or while scanning is disabled.
 */
package com.melrolia.filemanager.filescanner;

import android.os.Build;

import com.melrolia.filemanager.FileManagerApp;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileDataBase {
	private static Queue<UpdateItem> mUpdateQueue = new LinkedBlockingQueue<UpdateItem>();
	
	/**
	 * Below API 19 it reports true even though nothing is queued; when scanning is disabled it
	 * reports false.
	 */
	public static boolean addItem2Queue(String path, UpdateItem.DbOpType dboptype, boolean isdir){
	    if (Build.VERSION.SDK_INT < 19){
	        return true;
	    }else if (!FileScanThread.gIsScanEnable){
	        return false;
	    }
		return mUpdateQueue.offer(new UpdateItem(path, dboptype , isdir));
	}
	
	/**
	 * Returns null when the queue is empty.
	 */
	public static UpdateItem pollItem(){
	    return mUpdateQueue.poll();
	}
	
	public static Iterator<UpdateItem> getQueueIteraotr(){
	    return mUpdateQueue.iterator();
	}
	
	public static void startFileScan(){
	    if (FileScanThread.gIsScanEnable){
	        FileManagerApp.getApp().doFileScan();
	    }
	}
	
	public static void renameItem(String oldpath, String newpath, boolean isdir){
        if (Build.VERSION.SDK_INT < 19 || !FileScanThread.gIsScanEnable){
            return;
        }        
        // A rename that knows whether the path is a directory becomes a delete of the old path
        // followed by an insert of the new one.
        addItem2Queue(oldpath, UpdateItem.DbOpType.DELETE, isdir);
        addItem2Queue(newpath, UpdateItem.DbOpType.INSERT, isdir);  	    
	}
	
    public static void renameItem(String oldpath, String newpath){
        if (Build.VERSION.SDK_INT < 19 || !FileScanThread.gIsScanEnable){
            return;
        }        
        addItem2Queue(oldpath, UpdateItem.DbOpType.UPDATE, false);
        addItem2Queue(newpath, UpdateItem.DbOpType.UPDATE, false);
    }
    
    public static void ScanFolder(String path){
        // Below API 19 nothing is queued but the call still returns true, so the scan starts
        // anyway.
        if (FileScanThread.gIsScanEnable && addItem2Queue(path, UpdateItem.DbOpType.INSERT, true)){
            FileManagerApp.getApp().doFileScan();
        }
    }
	
}
