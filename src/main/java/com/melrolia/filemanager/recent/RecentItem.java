/*
 * Plain mutable holder for a recent entry's name, type and id, all kept as strings; the
 * constructor assigns its arguments unchanged, with no checks.
 */
package com.melrolia.filemanager.recent;

public class RecentItem {
	
	/** The name of the recent. */
    public String mName;

    /** The type of the recent. */
    public String mType;
    
    /** The id of the recent. */
    public String mID;

    /**
     * Public constructor
     * 
     * @param name The name of the recent
     * @param type The type of the recent
     * @param iD The ID of the recent
     */
    public RecentItem(String name, String type, String iD) {
        this.mName = name;
        this.mType = type;
        this.mID = iD;
    }
}
