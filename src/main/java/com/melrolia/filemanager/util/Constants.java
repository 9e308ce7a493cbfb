/*
 * Holds the file manager's shared constant values: string keys for preferences, saved fragment
 * state and intent extras, integer codes for messages and request results, and small integer sets
 * such as view modes, sort types and item types. The class has no behavior. Nearly every member is
 * a compile-time constant, which Java copies into the code that reads it, so changing a value
 * means recompiling its users. String keys are matched by exact text, so changing a value, rather
 * than a field name, leaves data already stored under the old text unreachable.
 */
package com.melrolia.filemanager.util;

import android.os.Environment;

import java.io.File;

public class Constants {
	
	/**
	 *  For self-defined preferences
	 */
	public final static String FILEMANAGER_PREFS_VERSION = "FILEMANAGER_PREFS_VERSION";
	public final static String FILEMANAGER_PREFS_HDC_KEY = "FILEMANAGER_PREFS_HDC";
	public final static String FILEMANAGER_PREFS_USE_FIHMUSIC = "FILEMANAGER_PREFS_USE_FIHMUSIC";
	public final static String FILEMANAGER_PREFS_USE_SETALARM = "FILEMANAGER_PREFS_USE_SETALARM";
	
	public final static String IS_FROM_FILEMANAGER = "IS_FROM_FILEMANAGER";
	public final static String IS_FROM_CUSTOMFRAGMENT = "IS_FROM_CUSTOMFRAGMENT";

	public final static String SHOW_HIDE_FILES = "pref_show_hide";
	
	public final static String FILEMANAGER_TO_ZIP_FLAG = "FILEMANAGER_TO_ZIP_FLAG";
	
	/**
	 * Together with the three FRAGMENT_MSG codes declared further down (0x1000 to 0x1002), these
	 * fill 0x1000 to 0x1009 with no gaps, so a new fragment message code needs a value outside
	 * that range.
	 */
	public final static  int FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_OK = 0x1003;
	public final static  int FRAGMENT_MSG_CLOUD_DELETE_CONFIRM_CANCEL = 0x1004;
	public final static  int FRAGMENT_MSG_CLOUD_CREATEFOLDER_FINISH = 0x1005;
	public final static  int FRAGMENT_MSG_REFRESH = 0x1006;
	public final static  int FRAGMENT_MSG_PASTE_FINISH = 0x1007;
	public final static  int FRAGMENT_MSG_DOWNLOAD_FINISH = 0x1008;
	public final static  int FRAGMENT_MSG_UPLOAD_FINISH = 0x1009;
	
	/**
	 * The three option states are mutually exclusive small ints, and 0 is the initial state, so an
	 * int field that was never assigned reads as the initial state.
	 */
	public final static int  FRAGMENT_OPTION_STATE_INIT = 0;
	public final static int  FRAGMENT_OPTION_STATE_SELECT = 1;
	public final static int  FRAGMENT_OPTION_STATE_SEARCH = 2;
	public final static  String FRAGMENT_INDEX_KEY = "FRAGMENT_INDEX_KEY";
	public static final String FRAGMENT_TYPE_KEY = "FRAGMENT_TYPE_KEY";
	public static final String FRAGMENT_FILE_OPERATION_TYPE_KEY = "FRAGMENT_FILE_OPERATION_TYPE_KEY";
	public static final String FRAGMENT_FILE_VIEWMODE_KEY = "FRAGMENT_FILE_VIEWMODE_KEY";
	public static final String FRAGMENT_AUDIO_VIEWMODE_KEY = "FRAGMENT_AUDIO_VIEWMODE_KEY";
	public static final String FRAGMENT_VIDEO_VIEWMODE_KEY = "FRAGMENT_VIDEO_VIEWMODE_KEY";
	public static final String FRAGMENT_IMAGE_VIEWMODE_KEY = "FRAGMENT_IMAGE_VIEWMODE_KEY";
	public static final String FRAGMENT_APK_VIEWMODE_KEY = "FRAGMENT_APK_VIEWMODE_KEY";
	public static final String FRAGMENT_DOC_VIEWMODE_KEY = "FRAGMENT_DOC_VIEWMODE_KEY";
	
	 public static final String PLAYLIST_SOURCE_PATH = "PLAYLIST_SOURCE_PATH", ACTION_FIH_BROWSER_DOWNLOAD_LOCATION = "com.melrolia.filemanager.DOWNLOAD_LOCATION",
			 FIH_BT_DOWNLOADER_CLIENT="com.fih.downloader.client", ACTION_FIH_FILEMANAGER_VIEW_PATH = "com.melrolia.action.SEARCH_RESULT_VIEW",
					 	DOWNLOAD_PATH_KEY = "DOWNLOAD_PATH", //pref key of download path
					 		APK_MIME_TYPE = "application/vnd.android.package-archive",
					 			APK_SCANER_BROADCAST_INTENT_FILTER = "com.melrolia.filemanager.apkscaner",//the apk scaner filter
					 				APK_SCANER_SCANED = "APK_SCANER_SCANED",//the pref key of scaned apk
					 				APK_SCANER_BROADCAST_INTENT_START_SCAN = "APK_SCANER_BROADCAST_INTENT_START_SCAN",//the pref key of scanering prog
					 APK_SCANER_PREFS = "APK_SCANER_PREFS",//pref key of mScaned
					 FILEMANAGER_PREFS_SHOW_SET_AS_MENU_KEY = "FILEMANAGER_PREFS_SHOW_SET_AS_MENU_KEY",
					 				FILEMANAGER_PREFS_DB_CHANGE_KEY = "FILEMANAGER_PREFS_DB_CHANGE_KEY",//pref key of db change flag
					 					FILEMANAGER_PREFS_SHOW_APK_LIST_KEY = "FILEMANAGER_PREFS_SHOW_APK_LIST_KEY",//pref key of is show apk list
					 				FILE_MIMETYPE_UNKNOWN = "*/*";
	/**
	 * The saved-state keys differ in text from their field names (FRAGMENT_SAVED_CHECKLIST is
	 * "SAVED_CHECK_LIST"), so refer to them only through these fields and never retype the text.
	 */
	public final static  String FRAGMENT_SAVED_OPTION_STATE ="SAVED_OPTION_STATE";
	public final static  String FRAGMENT_SAVED_CHECKLIST ="SAVED_CHECK_LIST";
	public final static  String FRAGMENT_SAVED_CUR_ROOT ="SAVED_CUR_ROOT";
	public final static  String FRAGMENT_SAVED_QUERY ="SAVED_QUERY";
	public final static  String FRAGMENT_SAVED_ORDER ="SAVED_ORDER";
	public final static  String FRAGMENT_SAVED_ITEM_COUNT ="SAVED_ITEM_COUNT";
	public final static String FETCH_FILE_MULTI_MODE = "FETCH_FILE_MULTI_MODE";
	public final static String FETCH_FILE_TYPE = "FETCH_FILE_TYPE";
	public final static String FETCH_FILE_EXT_NAME = "FETCH_FILE_EXT_NAME";
	public final static String FETCH_FOLDER_TYPE = "FETCH_FOLDER_TYPE";
	public final static String FETCH_FOLDER_FETCH_PATH_KEY = "FETCH_FOLDER_FETCH_PATH_KEY";
	/**
	 * KEY2 has its own text, distinct from FETCH_FOLDER_FETCH_PATH_KEY, so two paths can be stored
	 * side by side under different keys without one overwriting the other.
	 */
	public final static String FETCH_FOLDER_FETCH_PATH_KEY2 = "FETCH_FOLDER_FETCH_PATH_KEY2";
	
	public static final String RECEIVE_MOUNTED_FROM_WHERE = "MOUNTED_FROM_WHERE";
	
	public final static String FETCH_FOLDER_APPID_KEY = "FETCH_FOLDER_APPID_KEY";
	public final static String FETCH_FOLDER_FROM = "FETCH_FOLDER_FROM";
	
	public final static String FETCH_FILE_SPECIAL_MIMETYPE = "FETCH_FILE_SPECIAL_MIMETYPE";
	
	public static final String FETCH_FILE_EXTRAS_IMG_PATH = "FETCH_FILE_EXTRAS_IMG_PATH";
	public static final String FETCH_FILE_EXTRAS_IMG_TYPE = "FETCH_FILE_EXTRAS_IMG_TYPE";
	public static final String FETCH_FILE_EXTRAS_CROP = "FETCH_FILE_EXTRAS_CROP";
	
	
	/**
	 * Request codes run from 8712 to 8725, and 8714 to 8719 are not used here. The surrounding
	 * values are taken by other groups: MSG_MEDIA_CONTENT_CHANGED (8704), the MSG_SHOW_* toasts
	 * (8706 to 8709), the search codes (8710, 8711) and the share-link codes (8726, 8727). Check
	 * any new int code against all of these groups.
	 */
	public final static int REQ_PICK_SDCARD_PATH=8712; 
	public final static int REQ_DELETE_SDCARD_FILE=8713; 
	public final static int REQ_ADD_SDCARD_FILE=8720; 
	public final static int REQ_RENAME_SDCARD_FILE=8721;
	public final static int REQ_COMPRESS_SDCARD_FILE=8722;
	public final static int REQ_UNCOMPRESS_SDCARD_FILE=8723;
	public final static int REQ_MULTI_SHARE=8724;
	public final static int REQ_SCORING_MECH=8725;
	
	public final static int MSG_SELECT_STORAGE_UPLOAD = 8448;
	public final static  String MSG_SDCARD_FILE_TYPE="MIMEType";
	public final static	 int MSG_CLOUDENGIN_SIGNOUT_CONFIRM_OK=8192;	 //when sign out cloud storage
	public final static	 int MSG_COMMONDLG_CANCEL=4352;
	public final static	 int MSG_MEDIA_CONTENT_CHANGED=8704;
	public final static	 int MSG_MEDIA_CONTENT_CHANGED_FINISH=2201;
	public final static int MSG_SHOW_RENAME_TOAST = 8706;
	public final static int MSG_SHOW_MOVE_FAIL_TOAST = 8707;
	public final static int MSG_SHOW_MOVE_SUCCESS_TOAST = 8708;
	public final static int MSG_SHOW_COPYING_TOAST = 8709;
	public final static String MSG_CLOUD_DISK_COPY = "MSG_CLOUD_DISK_COPY";
	
	public final static int FIH_SEARCH_FILTER = 8711;
	public final static int FIH_SEARCH_RESULT = 8710;
	
	public final static int FILEMANAGER_SHARE_LINK=8726;
	public final static int FILEMANAGER_SHARE_LINK_FAIL=8727;

	public static final int FRAGMENT_MSG_DELETE_START = 0x1000;
	public static final int FRAGMENT_MSG_DELETE_FINISH = 0x1001;
	public static final int FRAGMENT_MSG_LOCAL_DELETE_CONFIRM_CANCEL = 0x1002;
	
	public static final  String SPINNERITEM_ROOT ="SPINNERITEM_ROOT";
	public static final String SPINNERLIST_CUR_POSITION = "SPINNERLIST_CUR_POSITION";
    

    public static final String SPINNER_CURRENT_ITEM_ISREMOVABLE = "SPINNER_CURRENT_ITEM_ISREMOVABLE";//save current item removable
    public static final String SPINNER_CURRENT_ITEM_ISCLOUD = "SPINNER_CURRENT_ITEM_ISCLOUD";//save current item is cloud

    /**
     * The leading space lets the suffix follow a column name directly, so "name" + ORDER_DESC
     * gives "name DESC", an SQL sort clause.
     */
    public static final String ORDER_ASC = " ASC";
    public static final String ORDER_DESC = " DESC";

    public static final String PREFS_OAUTH_BAIDU_NETWORK_KEY = "PREFS_OAUTH_BAIDU_NETWORK_KEY";
    public static final String PREFS_OAUTH_SUGARSYNC_NETWORK_KEY = "PREFS_OAUTH_SUGARSYNC_NETWORK_KEY";

    /**
     * List mode is 0, so an unset int view mode reads as list.
     */
    public static final int FRAGMENT_VIEWMODE_LIST=0;
    public static final int FRAGMENT_VIEWMODE_GRID=1;

    /**
     * The sort types are declared out of value order: name 0, size 1, date 2, type 3. Code that
     * stores these values or indexes by them depends on the numbers, not on the declaration order.
     */
    public static final int FRAGMENT_SORT_TYPE_DATE = 2;
	public static final int FRAGMENT_SORT_TYPE_NAME = 0;
	public static final int FRAGMENT_SORT_TYPE_SIZE = 1;
	public static final int FRAGMENT_SORT_TYPE_TYPE = 3;

	
	/**
	 * Each category has its own sort key, so changing the sort in one category leaves the sorts
	 * saved for the others untouched.
	 */
	public static final String FRAGMENT_FILES_SORT_PREFS_KEY = "FRAGMENT_FILES_SORT_PREFS_KEY";
	public static final String FRAGMENT_AUDIO_SORT_PREFS_KEY = "FRAGMENT_AUDIO_SORT_PREFS_KEY";
	public static final String FRAGMENT_IMAGE_SORT_PREFS_KEY = "FRAGMENT_IMAGE_SORT_PREFS_KEY";
	public static final String FRAGMENT_VIDEO_SORT_PREFS_KEY = "FRAGMENT_VIDEO_SORT_PREFS_KEY";
	public static final String FRAGMENT_APK_SORT_PREFS_KEY = "FRAGMENT_APK_SORT_PREFS_KEY";
	public static final String FRAGMENT_DOC_SORT_PREFS_KEY = "FRAGMENT_DOC_SORT_PREFS_KEY";
	
	public final static  long CLICK_LIMIT_TIME = 500;
	
	/**
	 * Unlike the other fields, this is not a compile-time constant. It is computed once, when the
	 * class is first initialized, from the external storage directory at that moment, and it does
	 * not follow a later change. For a storage root S the value is S, then File.separator, then a
	 * folder name that starts with a dot; listings that skip dot-files do not show that folder.
	 */
	public final static String FILEMANAGER_HIDEN_PATH =Environment.getExternalStorageDirectory()
											 .getAbsolutePath() + File.separator + ".com.melrolia.filemanager";
	public static final String FILEMANAGER_PREFS_THUMB_W_PX = "FILEMANAGER_PREFS_THUMB_W_PX";
	public static final String FILEMANAGER_PREFS_THUMB_H_PX = "FILEMANAGER_PREFS_THUMB_H_PX";
	public static final String ACTION_FIH_FILEMANAGER_SHORTCUT_OPEN = "com.melrolia.action.SHORTCUT_VIEW";
	/**
	 * ALL is 0, so an item-type int that was never assigned means all types. The specific types
	 * run from 1 to 5.
	 */
	public static final int FRAGMENT_ITEM_TYPE_ALL = 0;
	public static final int FRAGMENT_ITEM_TYPE_IMAGE = 1;
	public static final int FRAGMENT_ITEM_TYPE_VIDEO = 2;
	public static final int FRAGMENT_ITEM_TYPE_AUDIO = 3;
	public static final int FRAGMENT_ITEM_TYPE_APK = 4;
	public static final int FRAGMENT_ITEM_TYPE_DOC = 5;
	
	public static final String FILEMANAGER_DEBUG_STAUTS = "FILEMANAGER_DEBUG_STAUTS";
	public static final String FIH_RATE_ACTION = "com.melrolia.customerfeedback.appComment";
	public static final String FIH_FEEDBACK_ACTION = "com.melrolia.customerfeedback.appFeedback";
	public static final String CLOUD_DEFAULT_MIMETYPE="application/octet-stream";
	public static final String FIH_LAN_USER_ID_KEY = "com.melrolia.wirelesshd.extra.accountId";
	public static final String FIH_CLOUD_REFRESH_COUNT_SEARCH_RESULT = "CloudAgent_Response_To_SearchActivity";
	
	/**
	 * Read as milliseconds, 15000 is a 15-second timeout.
	 */
	public static final int BAIDU_CLOUD_TIME_OUT_MS = 15000;

	/**
	 * Answer to a name clash while pasting, the index tapped in the clash dialog: 0 copy this,
	 * 1 copy all, 2 replace this, 3 replace all; -1 when no answer is pending. PausePosition is the
	 * index, among the files being pasted, of the file that clashed.
	 */
	public static int PASTE_MODE = -1;
	public static int PausePosition = 0;

	/**
	 * How local files are written: through plain paths, or through the SD card tree granted by the
	 * user (DocumentFile). Set by FileOperator.getSdCardPermission.
	 */
	public enum SdCardPermissionType {
		FILE,
		DOCUMENTFILE
	}

	public static SdCardPermissionType mSdCardPermission = SdCardPermissionType.FILE;
}
