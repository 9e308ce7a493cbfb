/*
 * Static helpers for the net-storage screens. They cover dp and pixel conversion, human-readable
 * byte sizes, SQL quote escaping, and parsing ISO 8601 and RFC 822 date strings into milliseconds
 * or display text. They also look up MIME types, check for viewer apps, dismiss dialogs while
 * logging errors, and send media-scan and view intents. Other helpers check connectivity, and
 * checkFolderMemStatus prunes a cache folder before testing free space. The only mutable state is
 * mNeedWidthPX and mNeedHeightPX, which are 64 until initNetThumnailSize overwrites them.
 */
package com.melrolia.netstorage;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melrolia.filemanager.FileManagerApp;
import com.melrolia.filemanager.R;
import com.melrolia.filemanager.mimetype.MimeTypeMap;
import com.melrolia.log.MyLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
	
	/**
	 * Thumbnail size in dp; initNetThumnailSize turns it into the pixel fields below.
	 */
	public static final int IMAGE_W_DIP = 36;
	public static final int IMAGE_H_DIP = 36;
	private static final String TAG = "NetUtils";
	/**
	 * Thumbnail pixel size shared by all callers; after initNetThumnailSize it follows screen
	 * density, so at density 2.0 it is 36 dp times 2, or 72 px.
	 */
	public static int mNeedWidthPX = 64;
	public static int mNeedHeightPX = 64;
	
	private static final int 	KB_SIZE              						= 1024;
	private static final int 	MB_SIZE             					    = 1048576;
	private static final int	GB_SIZE             					    = 1073741824;
	/**
	 * One week in milliseconds, 604,800,000; clearDirectory deletes files modified longer ago than
	 * this.
	 */
	private static final long   WEEK_TIME									= (7*24*3600)*1000L;

	public static int px2dip(Context context, float pxValue) {
	 final float scale = context.getResources().getDisplayMetrics().density;
	 // Adding 0.5 before the int cast rounds positive results to the nearest whole number: 100 px
	 // at density 1.5 gives 66.67 + 0.5, which becomes 67.
	 return (int) (pxValue / scale + 0.5f);
	}
	 
	public static int dip2px(Context context, float dpValue) {
	 final float scale = context.getResources().getDisplayMetrics().density;
	 return (int) (dpValue * scale + 0.5f);
	}

	public static void initNetThumnailSize(Context context) {
        mNeedHeightPX = Utils.dip2px(context, IMAGE_H_DIP);
        mNeedWidthPX = Utils.dip2px(context, IMAGE_W_DIP);
	}

	/**
	 * Uses the largest unit that holds at least one whole unit and shows two fractional digits,
	 * truncated rather than rounded. For 1,572,864 bytes, the MB branch gives iA = 1 and iB =
	 * 524,288 / 1,048,576 * 100 = 50, so the result is "1" + separator + "50" + MB suffix.
	 */
	public static String formatSize(long size, Context context) {
		NumberFormat nf = NumberFormat.getInstance();
		// Falls back to '.' when the locale's NumberFormat is not a DecimalFormat.
		char decSeparator = '.';
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
			decSeparator = sym.getDecimalSeparator();
		}
		int iSize = 0;
		String suffix = "";
		if (size / GB_SIZE > 0) {
			iSize = GB_SIZE;
			suffix = context.getResources().getString(R.string.fih_file_browser_size_gb_txt);
		} else if (size / MB_SIZE > 0) {
			iSize = MB_SIZE;
			suffix = context.getResources().getString(R.string.fih_file_browser_size_mb_txt);
		} else if (size / KB_SIZE > 0) {
			iSize = KB_SIZE;
			suffix = context.getResources().getString(R.string.fih_file_browser_size_kb_txt);
		} else {
			// Sizes under 1024 bytes are shown as the plain count followed by the byte suffix.
			StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
			suffix =context.getString(R.string.fih_file_browser_size_byte_txt);
			resultBuffer.append(suffix);
			return resultBuffer.toString();
		}
		int iA = (int) (size / iSize);
		int iB = (int)(((double)(int)(size%iSize))/iSize*100);
		// %02d pads the fraction, so 5 becomes "05" and reads 1.05 rather than 1.5.
		StringBuilder resultBuffer = new StringBuilder(String.format("%s%c",Integer.toString(iA), decSeparator)+String.format("%02d",iB));
		resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * Doubles each single quote so the name can sit inside a quoted SQL literal: Bob's becomes
	 * Bob''s.
	 */
	public static String getDataInDB(String displayName){
		String  data_DB= displayName;

		if(displayName.contains("'")){
			data_DB = displayName.replaceAll("'", "''");
		}
		return data_DB;

	}
	/**
	 * Returns 0 for null input or text that does not parse. The Z pattern expects a numeric offset
	 * such as +0000 after the seconds.
	 */
	public static long getDateLongFromISO8601(String strdate){
		long time = 0;
		if(strdate!=null){
			String ISO8601Format = "yyyy-MM-dd'T'HH:mm:ssZ";
			SimpleDateFormat format = new SimpleDateFormat(ISO8601Format, Locale.getDefault());
			Date date;
			try {
				date=format.parse(strdate);
			} catch (ParseException e) {
				MyLog.custException("NetUtils", "", e);
				return 0;
			}
			time = date.getTime();
		}
		return time;
	}

	/**
	 * Null or unparseable input gives the fixed fallback string, not an exception.
	 */
	public static String getDateFromISO8601(String strdate) {
		if (strdate == null) {
			return "2010-01-01 00:00";
		}
		String ISO8601Format = "yyyy-MM-dd'T'HH:mm:ssZ";
		String format = "yyyy-MM-dd HH:mm";
		SimpleDateFormat format1 = new SimpleDateFormat(ISO8601Format,
				Locale.getDefault());
		Date date;
		try {
			date = format1.parse(strdate);
		} catch (ParseException e) {
			MyLog.custException("NetUtils", "", e);
			return "2010-01-01 00:00";
		}
		// The result is formatted in the device's default locale and time zone.
		SimpleDateFormat format2 = new SimpleDateFormat(format,
				Locale.getDefault());
		String result = format2.format(date);
		return result;
	}
	
	/**
	 * Locale.ENGLISH is needed because EEE and MMM must match English day and month names. When
	 * parse throws, lDate stays 0, so failures and null input both return 0.
	 */
	public static long getDateLongFromRFC822(String strdate) {
		long lDate = 0;
		if (strdate != null) {
			String strFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
			SimpleDateFormat format = new SimpleDateFormat(strFormat,
					Locale.ENGLISH);
			try {
				lDate = format.parse(strdate).getTime();
			} catch (ParseException e) {
				MyLog.custException("NetUtils", "", e);
			}
		}
		return lDate;
	}
	
	public static String getDateFromRFC822(String strdate) {
		if (strdate == null) {
			return "2010-01-01 00:00";
		}
		String strFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
		String strResultFormat = "yyyy-MM-dd HH:mm";
		SimpleDateFormat format = new SimpleDateFormat(strFormat, Locale.ENGLISH);
		Date date;
		try {
			date = format.parse(strdate);
		} catch (ParseException e) {
			MyLog.custException("NetUtils", "", e);
			return "2010-01-01 00:00";
		}
		SimpleDateFormat format2 = new SimpleDateFormat(strResultFormat, Locale.ENGLISH);
		String result = format2.format(date);
		return result;
	}

	/**
	 * Takes the text after the last dot and lowercases it with Locale.US so locale case rules
	 * cannot change it. Returns "" for a null name, a name with no dot, or an extension the map
	 * does not know.
	 */
	public static String getMimeTypeFromName(String name) {
		String strMimeType = "";
		if(name!=null){

			int iDot = name.lastIndexOf('.');
			if(iDot >= 0){
				String ext = name.substring(iDot + 1);
				if (ext != null){
					strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
				}
			}
		}
		return strMimeType==null?"":strMimeType;
	}
	
	/**
	 * Function to judge whether the mime type file can be opened by installed APP. 
	 * @param Context
	 * @param mimeType
	 * 
	 * @return opened file or not
	 */
	public static boolean canViewFile(Context context, String mimeType) {
	    // When the app's isHDC() reports true, the package-archive type is refused before any
	    // resolver lookup.
	    if (FileManagerApp.getApp().isHDC()
	            && !TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.android.package-archive")) {
              return false;
        }
		if(context == null || mimeType == null){
			return false;
		}

		PackageManager pManager = context.getPackageManager();
		if(pManager==null){
			return false;
		}
		List<ResolveInfo> info = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A placeholder file URI with the given type makes the resolver match activities by MIME
		// type alone; any match means the file can be viewed.
		Uri data = Uri.parse("file://"+"/");
		intent.setDataAndType(data, mimeType);
		info = pManager.queryIntentActivities(intent, 0);
		if(info!=null&&info.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Dismisses only a dialog that is showing, and logs any exception from dismiss instead of
	 * passing it on.
	 */
	public static void MyDismissMPrgDlg(ProgressDialog prgDialog) {
		if(prgDialog!=null&&prgDialog.isShowing()){
			try {
				prgDialog.dismiss();
			} catch (Exception e) {
				MyLog.custException("NetUtils", "", e);
			}
		}
	}
	
	public static void MyDismissDialog(Dialog dialog) {
		if(dialog!=null){
			try {
				dialog.dismiss();
			} catch (Exception e) {
				MyLog.custException("NetUtils", "", e);
			}
		}
	}
	
	/**
	 * Broadcasts a request for the media scanner to index the single file at path.
	 */
	public static void sendScanSingleFileIntent(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);		
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}
	
	/**
	 * Returns true only when there is an active network, the background data setting is on, and
	 * either Wi-Fi is connected or mobile data is connected while not roaming; any other network
	 * type gives false.
	 */
	public static boolean isHaveNetworkConnected(Context context) {
		boolean flag = false;
		if(context!=null){

			ConnectivityManager mConnectivity;
			TelephonyManager mTelephony;
			int netType;
			int netSubtype;
			NetworkInfo info;
			mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mTelephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			info=mConnectivity.getActiveNetworkInfo();
			if(info!=null&&mConnectivity.getBackgroundDataSetting()){
				netType=info.getType();
				netSubtype=info.getSubtype();
				if(netType==ConnectivityManager.TYPE_WIFI){
					flag=info.isConnected();
				}else if(netType==ConnectivityManager.TYPE_MOBILE&&!mTelephony.isNetworkRoaming()){
					flag=info.isConnected();
				}
			}
		}
		return flag;
	}
	public static void viewLocalFile(Context context,String path,String mimeType) {
		if(path==null||mimeType==null){
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if(mimeType.equals("*/*")){
				intent.setDataAndType(Uri.fromFile(new File(path)), "unknown");
			}else{
				intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
			}
				context.startActivity(intent);

		} catch (Exception e) {
			MyLog.custException(TAG, "", e);
		}
	}
	
	/**
	 * A path that is not a directory is deleted outright. A directory is walked breadth-first,
	 * with listFolder used as a queue and each visited folder recorded in emptyFolder. Then either
	 * all files are deleted or only those older than WEEK_TIME.
	 */
	private static void clearDirectory(String path, boolean allFile) {
		// Captured once so that every file is compared against the same instant.
		long curTime = System.currentTimeMillis();
		if (path == null) {
			return;
		}
		File rootFile = new File(path);
		if (rootFile.isDirectory() == false) {
			rootFile.delete();
		} else {
			List<File> listFolder = new ArrayList<File>();
			List<File> emptyFolder = new ArrayList<File>();
			listFolder.add(rootFile);
			while (listFolder.isEmpty() == false) {
				File file = listFolder.remove(0);
				emptyFolder.add(file);
				File[] files = file.listFiles();
				// listFiles returns null for an unreadable folder, and such folders are skipped.
				if (files == null) {
					continue;
				}
				
				for (File delFile : files) {
					if (delFile.isDirectory()) {
						listFolder.add(delFile);
					} else {
						if (allFile) {
							delFile.delete();
						} else {
							if ((delFile.lastModified() + WEEK_TIME) < curTime) {
								delFile.delete();
							}
						}
					}
				}
			}

			// Folders are deleted in reverse visit order, so children go before their parents and
			// each one is empty when deleted. The loop stops at index 1, which keeps the root at
			// index 0.
			if (allFile) {
				for (int i = emptyFolder.size(); i > 1; i--) {
					emptyFolder.get(i - 1).delete();
				}
			}
		}
	}
	
	/**
	 * Returns false without cleaning for a null, missing or non-directory path. Otherwise it
	 * prunes first and returns true only if the free space afterwards is strictly greater than
	 * needSize. With a total of 1000 and 150 free, 1500 < 2000, so everything is wiped.
	 */
	public static boolean checkFolderMemStatus(String path, long needSize) {
		boolean result = false;
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				long freeSpace = file.getFreeSpace();
				long totalSpace = file.getTotalSpace();
				// Below 20% free space: wipe the whole cache, otherwise only files older than a week
				if (freeSpace * 10 < 2 * totalSpace) {
					clearDirectory(path, true);
				} else {
					clearDirectory(path, false);
				}
				if (file.getFreeSpace() > needSize) {
					result = true;
				}
			}
		}
		return result;
	}	
}
