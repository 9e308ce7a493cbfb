/*
 * Builds a TypeParser from an XML resource by walking pull-parser events. Each start tag named
 * type adds its extension and mimetype attributes to the table. MimeTypes tags and every other
 * event change nothing. The caller passes a parser at its starting position, and the loop runs
 * until END_DOCUMENT, then returns the filled TypeParser.
 */
package com.melrolia.filemanager.util;

import android.content.res.XmlResourceParser;

import com.melrolia.log.MyLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser
{
	private static final String TAG = "XMLParser";
	
	public static final String TAG_MIMETYPES = "MimeTypes";
	public static final String TAG_TYPE = "type";
	public static final String ATTR_EXTENSION = "extension";
	public static final String ATTR_MIMETYPE = "mimetype";

	private XmlPullParser mXpp;
	private TypeParser mTypes;

	public TypeParser fromXmlResource(XmlResourceParser in)  throws XmlPullParserException
	{
		
		mXpp = in;
		mTypes = new TypeParser();

		int eventType = mXpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null for text events, but the name is only compared on start and end
			// tags.
			String tagName = mXpp.getName();

			if (eventType == XmlPullParser.START_TAG)
			{
				if (tagName.equals(TAG_MIMETYPES))
				{				
				} else if (tagName.equals(TAG_TYPE))
				{
					String extension = mXpp.getAttributeValue(null,
							ATTR_EXTENSION);
					String mimetype = mXpp.getAttributeValue(null,
							ATTR_MIMETYPE);
					mTypes.putMimeType(extension, mimetype);
				}

			} else if (eventType == XmlPullParser.END_TAG)
			{
				if (tagName.equals(TAG_MIMETYPES))
				{	
				}
			}
			try {
				// An IOException is only logged, and eventType keeps its old value, so the loop
				// calls next() again.
				eventType = mXpp.next();
			} catch (IOException e) {
				MyLog.custException(TAG, "", e);
			}
		}
		return mTypes;
	}
}
