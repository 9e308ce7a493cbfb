/*
 * Holds one static, process-wide list of spinner items and the index of the selected item. Callers
 * fill the list through addVolumeInfo or addSpinnerListItem and pick an entry with
 * setCurrentSelection. They then read that entry through the getCurrent* accessors, which throw
 * IllegalStateException until a selection has been set. resetLocalSpinnerItem prunes removable
 * entries whose root matches no given volume path.
 */
package com.melrolia.filemanager.data;

import com.melrolia.filemanager.util.StorageVolumeHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FavoriteSelectList {
	/**
	 * -1 means nothing is selected yet, and every getCurrent* method checks for it.
	 */
	private static int sCurrentSelection = -1;
	private FavoriteSelectList() {
	}
	/**
	 * getSpinnerListItems returns this same list object, so changes made through it alter the
	 * state every caller shares.
	 */
	private static final List<SpinnerListItem> items = new ArrayList<SpinnerListItem>();
	public static void addVolumeInfo (List<SpinnerListItem> list) {
		items.addAll(list);
	}
	public static int getCount () {
		return items.size();
	}
	public static void setCurrentSelection (int pos) {
		if (pos < 0 || pos > items.size())
			throw new IndexOutOfBoundsException();
		// Only the index is stored, so clearing the list or inserting an item changes which entry
		// the selection points at.
		sCurrentSelection = pos;
	}
	/**
	 * @return the sCurrentSelection
	 */
	public static int getCurrentSelection() {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return sCurrentSelection;
	}
	
	public static SpinnerListItem getCurrentSpinnerItem () {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection);
	}
	
	public static StorageType getCurrentSpinnerItemType () {
		if (sCurrentSelection == -1) {
			throw new IllegalStateException();
		}
		return items.get(sCurrentSelection).type;		
	}
	
	public static SpinnerListItem getSpinnerListItem (int pos) {
		int size = items.size();
		if (pos < 0 || pos > size)
			throw new IndexOutOfBoundsException();
		return items.get(pos);
	}
	
	public static StorageType getSpinnerListItemType (int pos) {
		int size = items.size();
		if (pos < 0 || pos >  size)
			throw new IndexOutOfBoundsException();
		return items.get(pos).type;		
	}
	public static List<SpinnerListItem> getSpinnerListItems () {
		return items;
	}
	public static void clearSpinnerListItems () {
		items.clear();
	}
	/**
	 * Adds the passed in volume at proper position.
	 * @param item
	 * @return the inserted position, or -1 if not added
	 */
	public static int addSpinnerListItem (SpinnerListItem item) {
		// Step 1. prevent duplicate volumes
		for (int i = 0; i < items.size(); i++) {
			// Any existing item with an equal root string counts as a duplicate, whatever its
			// type.
			if (!item.root.equals(items.get(i).root))
				continue;
			return -1;
		}
		// Step 2. insert right after the first local volume
		for (int j = 0; j < items.size(); j++) {
			// Inserts after the first TYPE_LOCAL item. For example, with [local, cloud] the new
			// item lands at index 1 and 1 is returned; if there is no local item, nothing is added
			// and -1 is returned.
			if (!item.root.equals(items.get(j).root) && items.get(j).type == StorageType.TYPE_LOCAL) {
				items.add(j+1, item);
				return j+1;
			}
		}
		return -1;
	}
	
	public static int resetLocalSpinnerItem(StorageVolumeHelper[] volumes){	
		//judge all the items in items, and remove the invalid items by volumes
		//note: concurrent issue, copy a list to process
		ArrayList<SpinnerListItem> copyItems = new ArrayList<SpinnerListItem>(items);
		int iRemoveCount = 0;
		Iterator<SpinnerListItem> spinIT = copyItems.iterator(); 
		while (spinIT.hasNext()){  
			SpinnerListItem tempSpinnerListItem = spinIT.next(); 
			// Only removable items are checked, and the others are kept even when no volume
			// matches them.
			if(tempSpinnerListItem.isRemovable){
				boolean isFound = false;
				// A removable item survives when some volume path equals its root exactly, e.g.
				// root /storage/usb1 survives only if a volume reports /storage/usb1.
				for(StorageVolumeHelper volume : volumes){
					if(volume.getPath().equals(tempSpinnerListItem.root)){
						isFound = true;
						break;
					}
				}
				if(!isFound){
					spinIT.remove();
					iRemoveCount++;
				}
			}
		}
		// The shared list is replaced only when at least one item was removed.
		if(iRemoveCount > 0){
			synchronized(items){
				items.clear();
				items.addAll(copyItems);
			}
		}
		return iRemoveCount;
	}
}
