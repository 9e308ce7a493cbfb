/*
 * Plain holder for a favorite's name, type and id strings; the constructor takes them in that
 * order.
 */
package com.melrolia.filemanager.myfavorite;

public class FavoriteItem {
    public String mFID;

    public String mFName;

    public String mFType;

    public FavoriteItem(String fname, String ftype, String fid) {
        mFName = fname;
        mFType = ftype;
        mFID = fid;
    }

}
