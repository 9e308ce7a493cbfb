/*
 * Holds a path together with time and size values, all set by the constructor.
 */
package com.melrolia.netstorage;

public class ThumbObject {
	public String path;
	public long mTime;
	public long mSize;
	
	public ThumbObject(String inPath, long inTime, long inSize) {
		this.path = inPath;
		this.mTime = inTime;
		this.mSize = inSize;
	}
}
