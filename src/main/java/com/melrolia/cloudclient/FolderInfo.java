/*
 * Plain record for one cloud entry, a folder, file or disk per CloudFileType, with public fields
 * that callers fill in. toString joins most fields into one line and leaves out strLastModifyTime
 * and pid.
 */
package com.melrolia.cloudclient;

public class FolderInfo {

	public String name;
	public CloudFileType type;
	public int recordid;
	public String mimetype;
	public String strAppID;
	public String strFullPathName;
	public String strLastModifyTime;
	public long size;
	public int pid;
	
	public enum CloudFileType{
		Foler_Type,
		File_Type,
		Disk_Type
	}
	
	@Override
	public String toString() {
		return "recordid="+recordid+" Name="+name+" type="+type+" size="+size+" MimeType="+mimetype+" strFullPathName="+strFullPathName+" strAppID="+strAppID;
	}
}
