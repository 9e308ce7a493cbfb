/*
 * Maintains the process-wide storage entry list and selected index as static state shared by all
 * callers. Volumes are appended with addVolumeInfo. Cloud entries are slotted in before the final
 * entry with addCloudVolumeInfo. Single entries go after the first local one via
 * addSpinnerListItem. Removal works by type (clearLanItems, clearCloudItems) or by checking
 * removable roots against mounted volumes (resetLocalSpinnerItem). Current-item getters throw
 * IllegalStateException until setCurrentSelection is called.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpinnerList {
	/**
	 * Starts at -1 for "no selection"; only setCurrentSelection updates it.
	 */
	private static int sCurrentSelection = -1;
	private static final List<SpinnerListItem> items;
	static{
		items = new ArrayList<SpinnerListItem>();
	}
	
	private SpinnerList(){
	}

    /**
     * @param list add into the list
     */
    public static synchronized void addVolumeInfo(List<SpinnerListItem> list) {
    	items.addAll(list);
    }
    
    /**
     * @param list inserted before the last item of the list
     */
    public static synchronized void addCloudVolumeInfo(List<SpinnerListItem> list) {
    	// Needs at least one existing item, since an empty list gives index -1 and ArrayList
    	// throws IndexOutOfBoundsException. For [local /a, local /b, last] and clouds c1, c2, the
    	// result is [local /a, local /b, c1, c2, last].
    	items.addAll(items.size()-1, list);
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
		// Callers get the live list, so their edits change this shared state.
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
		// Returns -1 when the root is already present, when the list is empty, or when it has no
		// TYPE_LOCAL entry. Otherwise the item is inserted after the first local entry and its new
		// index is returned, e.g. 1 for [local /a, cloud].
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
		// Only removable entries are checked, by exact root match against each volume path. The
		// shared list is rewritten only when the count is above zero, and that count is what the
		// method returns.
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
			for (Iterator<SpinnerListItem> it = items.iterator();it.hasNext();) {
				SpinnerListItem item = it.next();
				if (item.type==StorageType.TYPE_CLOUDAGENT_LAN||item.type==StorageType.TYPE_CLOUDAGENT_LAN_VIRTUAL) {
					it.remove();
				}
			}
		}
	}
	
	
	public static void clearCloudItems() {
		synchronized (items) {
			// Only TYPE_CLOUD entries are removed; the CLOUDAGENT types, including LAN ones, are
			// left for clearLanItems.
			for (Iterator<SpinnerListItem> it = items.iterator();it.hasNext();) {
				SpinnerListItem item = it.next();
				if (item.type==StorageType.TYPE_CLOUD) {
					it.remove();
				}
			}
		}
	}
	
}
