/*
 * Maps file extensions to MIME types. putMimeType fills the table, and getMimeType looks up the
 * extension of a path, so keys must be stored lowercase with the leading dot to be found.
 */
package com.melrolia.filemanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TypeParser
{
	Map<String, String> mMimeType = new HashMap<String, String>();

	public Object putMimeType(String extension, String type)
	{
		mMimeType.put(extension, type);
		return null;
	}

	public String getMimeType(String fileUri)
	{
		String extension = getExtensionName(fileUri);
		return mMimeType.get(extension);
	}

	protected String getExtensionName(String fileUri)
	{
		String ext;
		if (fileUri == null)
		{
			ext = null;
		} else
		{
			int offsetIndex = fileUri.lastIndexOf(".");
			if (offsetIndex >= 0)
			{
				// Everything from the last dot on, lowercased: "Song.MP3" gives ".mp3". A name
				// with no dot gives an empty extension, and null gives null.
				ext = fileUri.substring(offsetIndex).toLowerCase(Locale.US);
			} else
			{
				ext = "";
			}
		}
		return ext;
	}
}
