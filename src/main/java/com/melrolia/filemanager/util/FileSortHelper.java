/*
 * Builds comparators for four file-list sort orders and returns the one for the sort order
 * currently chosen. Each comparator extends a shared base that puts folders before files and only
 * calls its own doCompare when both entries are folders or both are files. The size and type
 * orders fall back to name order for ties or for folders. The order is kept in mSort, set by enum
 * or by integer code 0 to 3, and getSortMethodType maps it back to that code. Name order uses a
 * locale Collator once setCurLocale has been called, and case-insensitive String order before
 * that.
 */
package com.melrolia.filemanager.util;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class FileSortHelper {
    
    /**
     * Filled once in the constructor with one comparator for each of the four enum values, so
     * getComparator looks up whichever one mSort names.
     */
    private HashMap<SortMethod, Comparator<FihFile>> mComparatorList = new HashMap<SortMethod, Comparator<FihFile>>();
    /**
     * Stays null until setCurLocale runs, and cmpName checks for null before using it. It is raw,
     * so it is applied directly to the two name Strings.
     */
    private Comparator mComparator;
    public enum SortMethod {
        name, 
        size, 
        date,
        type,
    }

    private abstract class FileComparator implements Comparator<FihFile> {
        @Override
        public int compare(FihFile object1, FihFile object2) {
        	//Folders are placed before files.
            return object1.mIsFolder ^ object2.mIsFolder ? 
                (object1.mIsFolder ? -1 : 1) : doCompare(object1, object2); 
        }
        protected abstract int doCompare(FihFile object1, FihFile object2);
    }

        
    private Comparator<FihFile> cmpName = new FileComparator() {
        @Override
        public int doCompare(FihFile object1, FihFile object2) {    
        	int result;
            // An empty or null name sorts first. If both names are empty they compare as equal.
            if (TextUtils.isEmpty(object1.mName)) {
                result = TextUtils.isEmpty(object2.mName) ? 0 : -1;
            } else if (TextUtils.isEmpty(object2.mName)) {
                result = 1;
            } else {
            	// With a Collator, names follow the locale's alphabet rules. Without one,
            	// compareToIgnoreCase compares the characters one by one after case folding.
            	if (mComparator != null) {
            		result = mComparator.compare(object1.mName, object2.mName);
            	} else {
            		result = object1.mName.compareToIgnoreCase(object2.mName);
            	}
            }
            return result;
        }
    };

    private Comparator<FihFile> cmpSize = new FileComparator() {
        @Override
        public int doCompare(FihFile object1, FihFile object2) {
            // The base class has already separated folders from files, so the false branch only
            // sees two files. Example: sizes 100 and 4000 give -3900, which maps to -1, so the
            // smaller file comes first.
            return (object1.mIsFolder && object2.mIsFolder) 
                    ? cmpName.compare(object1, object2) 
                            : longToCompareInt(object1.mSize - object2.mSize);
        }
    };

    private Comparator<FihFile> cmpDate = new FileComparator() {
        @Override
        public int doCompare(FihFile object1, FihFile object2) {
            // The operands are reversed so the newer file sorts first. Example: object1 modified
            // at 2000 and object2 at 1000 give -1000, which maps to -1.
            return longToCompareInt(object2.mModified - object1.mModified);
        }
    };

    private Comparator<FihFile> cmpType = new FileComparator() {
        @Override
        public int doCompare(FihFile object1, FihFile object2) {
        	int result;
            if (object1.mIsFolder && object2.mIsFolder) {
            	result = cmpName.compare(object1, object2);
            } else {
	            String extFileName1 = FileUtils.getExtFromFilename(object1.mName);
	            String extFileName2 = FileUtils.getExtFromFilename(object2.mName);
	            // Extensions are compared ignoring case. Files that share an extension, such as
	            // a.TXT and b.txt, then fall back to name order.
	            result = extFileName1.compareToIgnoreCase(extFileName2);
	            if (0 == result) {
	                result = cmpName.compare(object1, object2);
	            }
            }
            return result;
        }
    };
    
    private SortMethod mSort = SortMethod.name;
    
    public void setSortMethod(SortMethod s) {
        mSort = s;
    }

    /**
     * Any code other than 0 to 3 falls back to name order.
     */
    public void setSortMethod(int iSort) {
        switch (iSort){
        case 0: mSort =SortMethod.name;break;
        case 1: mSort =SortMethod.size;break;
        case 2: mSort =SortMethod.date;break;
        case 3: mSort =SortMethod.type;break;
        default: mSort =SortMethod.name;
        }
    }

    public SortMethod getSortMethod() {
        return mSort;
    }

    /**
     * ret starts at 0, so the name code is also what is returned if no case matches.
     */
    public int getSortMethodType() {
    	int ret=0;
    	switch (mSort) {
        case name: ret=0;  break;
        case size: ret=1;  break;
        case date: ret=2;  break;
        case type: ret=3;  break;
        }

        return ret;
    }

    public Comparator<FihFile> getComparator() {
    	return mComparatorList.get(mSort);
    }
    
    public FileSortHelper() {
    	mComparatorList.put(SortMethod.name, cmpName);
    	mComparatorList.put(SortMethod.size, cmpSize);
    	mComparatorList.put(SortMethod.date, cmpDate);
    	mComparatorList.put(SortMethod.type, cmpType);
    }
    
    /**
     * Reduces a long difference to its sign. Casting the difference straight to int could drop the
     * high bits and flip the sign.
     */
    private int longToCompareInt(long result) {
        return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }
    
    /**
     * From now on cmpName orders names with the collator for this locale, in place of
     * case-insensitive order.
     */
    public void setCurLocale(Locale locale) {
    	mComparator = Collator.getInstance(locale);
    }
}
