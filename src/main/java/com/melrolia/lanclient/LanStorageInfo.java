package com.melrolia.lanclient;

public class LanStorageInfo 
{
	/**
	 * Common fields for most MediaProvider tables
	 */
	public interface FileColumns 
	{
		/**
		 * The unique ID for a row.
		 * <P>Type: INTEGER (long)</P>
		 */
		String ID = "_id";

		/**
		 * The data stream for the file
		 * <P>Type: DATA STREAM</P>
		 */
		String DATA = "_data";

		/**
		 * The size of the file in bytes
		 * <P>Type: INTEGER (long)</P>
		 */
		String SIZE ="_size";
	    
		/**
		 * The display name of the file
		 * <P>Type: TEXT</P>
		 */
		String DISPLAY_NAME = "_display_name";

		/**
		 * The parent of the file
		 */
		String PARENT ="parent";

	    /**
	     * The MIME type of the file
	     * <P>Type: TEXT</P>
	     */
	    String MIME_TYPE = "mime_type";
	    
	    /**
	     * The MEDIA type of the file
	     */
	    String MEDIA_TYPE = "media_type";
	    
		/**
		 * The format of media
		 */
		public static final String	FORMAT = "format";
		
		/**
		 * The date when the file was last modified.
		 */
		String DATE_MODIFIED = "date_modified";
		
	}
	/**
	 * Column order here fixes the cursor indexes callers read by position.
	 */
	public static final String[] Lan_Context_Projection = new String[] 
	{
		FileColumns.ID,		
		FileColumns.DATA,
        FileColumns.PARENT,
        FileColumns.SIZE,
		FileColumns.FORMAT,
		FileColumns.MIME_TYPE,
		FileColumns.DISPLAY_NAME,
		FileColumns.DATE_MODIFIED,
		FileColumns.MEDIA_TYPE,
	};	    
}
