/*
 * Keeps a static list of available LAN users read from the wirelesshd content provider and builds
 * ids and URIs from it. refreshLanDevice reloads the list through resetUser, and every lookup
 * reads that shared list, so results follow the last refresh. An app id has the form
 * package/mac/userId. The parsers take its third slash-separated part as the user id, which also
 * picks the per-user file table URI.
 */
package com.melrolia.lanclient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.cloudagent.CloudAgentManager;
import com.melrolia.log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LanDeviceUtil {
	private static final String TAG = "LanDeviceUtil";
	
	public static final String AUTHORITY = "wirelesshd";
	public static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/0/"; 
	public static final String USER_MAIN_SLASH = "0/";
	
	/**
	 * Both URIs address user 0's tables, since CONTENT_AUTHORITY_SLASH already ends in "/0/".
	 */
	public static Uri Device_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "device");
	public static Uri User_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "userinfo");
	public static final String file_table = "file";
	
	public static final String user_id = "_id";
	public static final String user_name = "accountname";
	public static final String user_ip = "ipAddress";
	public static final String user_mac = "macAddress";
	public static final String user_devicename = "deviceName";
	public static final String user_protocol = "protocol";
	public static final String user_deviceid = "deviceId";
	public static final String user_current = "current";
	public static final String user_domain = "domain_name";
	public static final String user_available = "available";

	public static final String LAN_DISK_ROOT_PATH = File.separator;

	/**
	 * Shared by all methods here and cleared and refilled in place by resetUser; getLanUsers hands
	 * out this same list, so callers see later refreshes.
	 */
	private static List<MyLanUser> myLanUser = new ArrayList<MyLanUser>();
	
	/**
	 * resetUser looks up each column by name, so the order here does not affect reading.
	 */
	private static final String[] UserColumns = {
        user_id,
        user_name,
        user_ip,
        user_mac,
        user_devicename,
        user_protocol,
        user_deviceid,
        user_current,
        user_domain,
        user_available
	};	
	
	public static void refreshLanDevice(Context context) {
		CloudAgentManager caMgr = null;
		// caMgr is null here, so the condition holds and resetUser runs on every call.
		if (caMgr == null || caMgr.isSupportLanDevice()) {
			resetUser(context);
		}
	}

	private static void resetUser(Context context) {
		Cursor userCursor = context.getContentResolver().query(User_URI,
				UserColumns, null, null, null);
		// Cleared after the query, so a null cursor leaves the list empty rather than holding old
		// users.
		myLanUser.clear();
		if (userCursor != null) {
			// Walks rows from first to after-last; an empty cursor skips the loop and only closes.
			if (userCursor.moveToFirst())
			{
				while (true)
				{
					if (userCursor.isAfterLast()) 
					{
						break;
					}				
					MyLanUser user = new MyLanUser();
					
					user.id = userCursor.getLong(userCursor
							.getColumnIndex(user_id));	
					user.name = userCursor.getString(userCursor
							.getColumnIndex(user_name));	
					user.ip = userCursor.getString(userCursor
							.getColumnIndex(user_ip));				
					user.mac = userCursor.getString(userCursor
							.getColumnIndex(user_mac));		
					user.deviceName= userCursor.getString(userCursor
							.getColumnIndex(user_devicename));				
					user.protocol = userCursor.getLong(userCursor
							.getColumnIndex(user_protocol));				
					user.deviceId = userCursor.getLong(userCursor
							.getColumnIndex(user_deviceid));
					user.current = userCursor.getLong(userCursor
							.getColumnIndex(user_current));	
					user.domainName = userCursor.getString(userCursor.getColumnIndex(user_domain));
					// Only a stored 1 counts as available; other rows are read but dropped.
					user.available = userCursor.getInt(userCursor.getColumnIndex(user_available)) ==1;
					if(user.available)
					{
						myLanUser.add(user);
					}
					userCursor.moveToNext();
				}
			}
			userCursor.close();
		}
		MyLog.d(TAG, "Get " + myLanUser.size() + " lan user");
	}
	
	public static List<MyLanUser> getLanUsers(){
		return myLanUser;
	}	
	
	/**
	 * Returns the package name alone unless userId is positive and matches a listed user. For
	 * example, package com.a with user 5 and mac m gives "com.a/m/5".
	 */
	public static String getAppIdFromUserId(Context context, long userId)
	{		
		String appId = context.getPackageName();
		if(userId > 0)
		{
			for(MyLanUser user : myLanUser)
			{
				if(user.id == userId)
				{
					appId += "/" + user.mac + "/" + user.id;
					break;
				}
			}
		}
		return appId;
	}
	
	/**
	 * Built straight from the number, with no check against the user list; user 3 gives the path
	 * "3/file" under the wirelesshd authority.
	 */
	public static Uri getFilesUriFromUserId(long userId) {
		Uri ret = null;
		ret = Uri.parse("content://" + AUTHORITY + "/" + Long.toString(userId) + "/"
				+ file_table);
		return ret;
	}	


	/**
	 * One id per listed user, in list order; each id costs another scan of the list inside
	 * getAppIdFromUserId.
	 */
	public static List<String> getAllAppId(Context context)
	{		
		List<String> appIds = new ArrayList<String>();
		String appId;
		for(MyLanUser user : myLanUser)
		{
			appId = getAppIdFromUserId(context, user.id);
			appIds.add(appId);
		}
		return appIds;
	}


	public static Uri getFilesUriFromAppID(String appid) {
		Uri ret = null;
		if (!TextUtils.isEmpty(appid)) {
			// "com.a/m/5" splits into three parts, and part index 2, "5", names the provider's
			// user segment; a bare package name has one part, so the result stays null.
			String[] result = appid.split(File.separator);
			if (result != null) {
				if (result.length >= 3) {
					final String lanUserId = result[2];
					return Uri.parse("content://" + AUTHORITY + "/" + lanUserId + "/" + file_table);
				}
			}
		}
		return ret;
	}
	
	public static long getUserIDFromAppID(String appid){
		long userid = -1;
		if (!TextUtils.isEmpty(appid)) {
			String[] result = appid.split(File.separator);
			if (result != null) {
				if (result.length >= 3) {
					final String stringUserId = result[2];
					// With fewer than three parts the result stays -1.
					userid = Long.parseLong(stringUserId);
				}
			}
		}
		return userid;		
	}

	/**
	 * Returns the matching listed user's domainName, or an empty string when the id has fewer than
	 * three parts or no user matches.
	 */
	public static String getDomianNameFromAppID(String appid){
		String strDomainName = "";
		if (!TextUtils.isEmpty(appid)) {
			String[] result = appid.split(File.separator);
			if (result != null) {
				if (result.length >= 3) {
					final String strUserID = result[2];
					long lUserID = Long.parseLong(strUserID);
					for(MyLanUser user : myLanUser){
						if(user.id == lUserID){
							strDomainName = user.domainName;
							break;
						}
					}
				}
			}
		}
		return strDomainName;		
	}	
	
}
