/*
 * Holds a process-wide list of storage entries and a selected index in static fields, shared by
 * every caller. Entries arrive in bulk through addVolumeInfo or singly through addSpinnerListItem.
 * They leave through resetLocalSpinnerItem, clearLanItems or clearSpinnerListItems. The index
 * lookups log any out-of-range position before deciding whether to throw. The selection starts at
 * -1, so the current-item getters throw IllegalStateException until setCurrentSelection runs.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.StorageVolumeHelper;
import com.melrolia.log.MyLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectPathSpinnerList {
	private static String TAG = "SeletPathSpinnerList";
	/**
	 * -1 marks "no selection"; no method sets it back to -1.
	 */
	private static int sCurrentSelection = -1;
	private static final List<SpinnerListItem> items;
	static{
		items = new ArrayList<SpinnerListItem>();
	}
	
	private SelectPathSpinnerList(){
	}

    /**
     * @param list add into the list
     */
    public static void addVolumeInfo(List<SpinnerListItem> list) {
        items.addAll(list);
    }
    
	public static int getCount() {
		return items.size();
	}	
	
	public static void setCurrentSelection(int pos) {
		if (pos < 0 || pos > items.size()) {
			throw new IndexOutOfBoundsException();
		}
		sCurrentSelection = pos;
	}
	
	/**
	 * @throws IllegalStateException if no selection.
	 */
	public static int getCurrentSelection() {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return sCurrentSelection;
	}
	
	public static SpinnerListItem getCurrentSpinnerItem() {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection);
	}
	
	public static StorageType getCurrentSpinnerItemType() {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection).type;
	}	
	
	public static SpinnerListItem getSpinnerListItem(int pos) {
		int size = items.size();
		// Logs every out-of-range position, including the one that still returns an item.
		if(pos < 0 || pos >= size){
			MyLog.e(TAG, "IndexOutOfBoundsException pos="+pos+" size="+size);
			// a position one past the end falls back to the last item
			if( pos == size ){
				return items.get(size -1);
			}else{
				throw new IndexOutOfBoundsException();
			}
		}else{
			return items.get(pos);
		}
	}
	
	public static StorageType getSpinnerListItemType(int pos) {
		int size = items.size();
		if(pos < 0 || pos >= size){
			MyLog.e(TAG, "IndexOutOfBoundsException pos="+pos+" size="+size);
			// Same fallback as getSpinnerListItem: with three items, pos 3 yields the type at
			// index 2, while pos 4 or -1 throws.
			if( pos == size ){
				return items.get(size -1).type;
			}else{
				throw new IndexOutOfBoundsException();
			}
		}else{
			return items.get(pos).type;
		}
	}	
	
	public static List<SpinnerListItem> getSpinnerListItems() {
		// The shared list itself is returned, not a copy.
		return items;
	}
	
	public static void clearSpinnerListItems() {
		items.clear();
	}
	
	/**
	 * Adds the new item right after the first local item.
	 * @param item
	 * @return the index the item was inserted at, or -1 if it was not added.
	 */
	public static int addSpinnerListItem(SpinnerListItem item) {
		// Duplicate roots are refused with -1. A new root is inserted just after the first
		// TYPE_LOCAL entry: for [cloud, local /a, local /b] it lands at index 2 and 2 is returned.
		// With no local entry nothing is added and the result is -1.
		for (int i = 0; i < items.size(); i++) {
			if (item.root.equals(items.get(i).root)) {
				return -1;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			if (item.root.equals(items.get(i).root)) {
				continue;
			}
			if (items.get(i).type == StorageType.TYPE_LOCAL) {
				items.add(i + 1, item);
				return i + 1;
			}
		}
		return -1;
	}
	
	/**
	 * @param volumes
	 * @return 更新结果，返回值表明当前需要被移除的item的数量
	 */
	public static int resetLocalSpinnerItem(StorageVolumeHelper[] volumes) {
		int iRemoveCount = 0;
		// Filters a copy so the shared list is replaced only when at least one item went away.
		// Only removable items whose root equals no volume's getPath() are dropped; each drop adds
		// one to the returned count.
		ArrayList<SpinnerListItem> tempList = new ArrayList<SpinnerListItem>(items);
		for (Iterator<SpinnerListItem> spinIT = tempList.iterator(); spinIT.hasNext();) {
			SpinnerListItem item = spinIT.next();
			if (!item.isRemovable) {
				continue;
			}
			boolean isFound = false;
			for (StorageVolumeHelper volume : volumes) {
				if (volume.getPath().equals(item.root)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				spinIT.remove();
				iRemoveCount++;
			}
		}
		if (iRemoveCount > 0) {
			synchronized (items) {
				items.clear();
				items.addAll(tempList);
			}
		}
		return iRemoveCount;
	}
	
	public static void clearLanItems() {
		synchronized (items) {
			// Both LAN kinds are removed in place through the iterator; every other type stays in
			// its order.
			for (Iterator<SpinnerListItem> it = items.iterator(); it.hasNext();) {
				SpinnerListItem item = it.next();
				if (item.type==StorageType.TYPE_CLOUDAGENT_LAN ||item.type==StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL) {
					it.remove();
				}
			}
		}
	}
	
}
