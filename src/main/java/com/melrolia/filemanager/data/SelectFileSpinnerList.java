/*
 * Keeps one process-wide list of storage entries and the index of the selected entry, both in
 * static fields, so every caller shares them. Entries are loaded in bulk with addVolumeInfo or one
 * at a time with addSpinnerListItem. They are pruned with resetLocalSpinnerItem and clearLanItems.
 * The selection starts at -1, so the current-item getters throw until setCurrentSelection has been
 * called.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectFileSpinnerList {
	/**
	 * -1 means no selection yet; only setCurrentSelection changes it.
	 */
	private static int sCurrentSelection = -1;
	private static final List<SpinnerListItem> items;
	static{
		items = new ArrayList<SpinnerListItem>();
	}
	
	private SelectFileSpinnerList(){
	}

    /**
     * @param list add into the list
     */
    public static void addVolumeInfo(List<SpinnerListItem> list) {
    	// Appends in the given order without checking for duplicate roots, unlike
    	// addSpinnerListItem.
    	items.addAll(list);
    }
    
	public static int getCount() {
		return items.size();
	}	
	
	public static void setCurrentSelection(int pos) {
		if (pos<0 || pos>items.size()) {
			throw new IndexOutOfBoundsException();
		}
		sCurrentSelection = pos;
	}
	
	/**
	 * @throws IllegalStateException if no selection.
	 */
	public static int getCurrentSelection() {
		if (sCurrentSelection==-1) {
			throw new IllegalStateException();
		}
		return sCurrentSelection;
	}
	
	public static SpinnerListItem getCurrentSpinnerItem() {
		if (sCurrentSelection==-1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection);
	}
	
	public static StorageType getCurrentSpinnerItemType() {
		if (sCurrentSelection==-1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection).type;
	}	
	
	public static SpinnerListItem getSpinnerListItem(int pos) {
		int size = items.size();
		if (pos<0 || pos>size) {
			throw new IndexOutOfBoundsException();
		}
		return items.get(pos);
	}
	
	public static StorageType getSpinnerListItemType(int pos) {
		int size = items.size();
		if (pos<0 || pos>size) {
			throw new IndexOutOfBoundsException();
		}
		return items.get(pos).type;
	}	
	
	public static List<SpinnerListItem> getSpinnerListItems() {
		// Returns the live shared list, so a caller's changes are seen by every later call.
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
		// A root already present is rejected with -1. Otherwise the item goes after the first
		// TYPE_LOCAL entry: with [local /a, local /b, cloud] a new root lands at index 1 and 1 is
		// returned. An empty list, or one with no local entry, adds nothing and returns -1.
		for (int i=0;i<items.size();i++) {
			if (item.root.equals(items.get(i).root)) {
				return -1;
			}
		}
		for (int i=0;i<items.size();i++) {
			if (item.root.equals(items.get(i).root)) {
				continue;
			}
			if (items.get(i).type==StorageType.TYPE_LOCAL) {
				items.add(i+1, item);
				return i+1;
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
		// Works on a copy and writes back only if something was removed. Non-removable items are
		// always kept, and a removable item whose root matches no volume path is dropped and
		// counted.
		ArrayList<SpinnerListItem> tempList = new ArrayList<SpinnerListItem>(items);
		for (Iterator<SpinnerListItem> spinIT = tempList.iterator();spinIT.hasNext();) {
			SpinnerListItem item = spinIT.next();
			if (!item.isRemovable) {
				continue;
			}
			boolean isFound = false;
			for (StorageVolumeHelper volume:volumes) {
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
		if (iRemoveCount>0) {
			synchronized (items) {
				items.clear();
				items.addAll(tempList);
			}
		}
		return iRemoveCount;
	}
	
	public static void clearLanItems() {
		synchronized (items) {
			// Removes through the iterator, since removing from the list inside a for-each would
			// throw ConcurrentModificationException.
			for (Iterator<SpinnerListItem> it = items.iterator();it.hasNext();) {
				SpinnerListItem item = it.next();
				if (item.type==StorageType.TYPE_CLOUDAGENT_LAN||item.type==StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL) {
					it.remove();
				}
			}
		}
	}
	
}
