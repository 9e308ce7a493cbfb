/*
 * The table is a static HashMap filled once, when the class is first loaded, by the add calls
 * below. After that it is only read: guessMimeTypeFromExtension lowercases the extension and looks
 * it up, and MimeTypeMap sends both of its lookups here. Several extensions can share one type, as
 * jpg, jpeg and jpe all give image/jpeg, but the map only goes from extension to type, so there is
 * no reverse lookup.
 */
package com.melrolia.filemanager.mimetype;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The extension to MIME type table of the app: the common Android media and document types plus
 * the ones the app handles itself (apk, rar, torrent, subtitles, iMelody, vCard and vCalendar).
 * Extensions are given without the dot and matched without regard to case.
 */
public final class MimeUtils {
	/**
	 * Written only inside the static initializer; the JVM finishes class initialization before any
	 * thread can call the lookup, so the later unsynchronized reads see the full table.
	 */
	private static final Map<String, String> extensionToMimeTypeMap = new HashMap<String, String>();

	static {
		// images
		add("bmp", "image/bmp");
		add("gif", "image/gif");
		add("jpg", "image/jpeg");
		add("jpeg", "image/jpeg");
		add("jpe", "image/jpeg");
		add("png", "image/png");
		add("webp", "image/webp");
		add("wbmp", "image/vnd.wap.wbmp");
		add("heic", "image/heic");
		add("heif", "image/heif");
		add("ico", "image/x-icon");
		add("svg", "image/svg+xml");
		add("dng", "image/x-adobe-dng");
		// audio
		add("mp3", "audio/mpeg");
		add("mpga", "audio/mpeg");
		add("m4a", "audio/mp4");
		add("aac", "audio/aac");
		add("amr", "audio/amr");
		add("awb", "audio/amr-wb");
		add("wav", "audio/x-wav");
		add("ogg", "audio/ogg");
		add("oga", "audio/ogg");
		add("flac", "audio/flac");
		add("mid", "audio/midi");
		add("midi", "audio/midi");
		add("xmf", "audio/midi");
		add("mxmf", "audio/midi");
		add("rtttl", "audio/midi");
		add("rtx", "audio/midi");
		add("ota", "audio/midi");
		add("imy", "audio/imelody");
		add("wma", "audio/x-ms-wma");
		add("mka", "audio/x-matroska");
		add("m3u", "audio/x-mpegurl");
		add("pls", "audio/x-scpls");
		add("3ga", "audio/3gpp");
		add("opus", "audio/ogg");
		// video
		add("mp4", "video/mp4");
		add("m4v", "video/mp4");
		add("3gp", "video/3gpp");
		add("3gpp", "video/3gpp");
		add("3g2", "video/3gpp2");
		add("3gpp2", "video/3gpp2");
		add("mkv", "video/x-matroska");
		add("webm", "video/webm");
		add("avi", "video/avi");
		add("wmv", "video/x-ms-wmv");
		add("asf", "video/x-ms-asf");
		add("flv", "video/x-flv");
		add("mov", "video/quicktime");
		add("ts", "video/mp2ts");
		add("mpg", "video/mpeg");
		add("mpeg", "video/mpeg");
		add("rm", "video/vnd.rn-realvideo");
		add("rmvb", "video/vnd.rn-realvideo");
		// text
		add("txt", "text/plain");
		add("log", "text/plain");
		add("htm", "text/html");
		add("html", "text/html");
		add("xml", "text/xml");
		add("csv", "text/comma-separated-values");
		add("vcf", "text/x-vcard");
		add("vcs", "text/x-vcalendar");
		add("ics", "text/calendar");
		// subtitles
		add("srt", "application/x-subrip");
		add("smi", "application/x-sami");
		add("sub", "text/x-microdvd");
		// documents
		add("pdf", "application/pdf");
		add("doc", "application/msword");
		add("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		add("xls", "application/vnd.ms-excel");
		add("xlt", "application/vnd.ms-excel");
		add("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		add("ppt", "application/vnd.ms-powerpoint");
		add("pps", "application/vnd.ms-powerpoint");
		add("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		add("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		add("rtf", "application/rtf");
		add("odt", "application/vnd.oasis.opendocument.text");
		add("ods", "application/vnd.oasis.opendocument.spreadsheet");
		add("odp", "application/vnd.oasis.opendocument.presentation");
		add("epub", "application/epub+zip");
		// archives and packages
		add("zip", "application/zip");
		add("rar", "application/rar");
		add("7z", "application/x-7z-compressed");
		add("gz", "application/x-gzip");
		add("tgz", "application/x-gtar");
		add("tar", "application/x-tar");
		add("jar", "application/java-archive");
		add("apk", "application/vnd.android.package-archive");
		add("torrent", "application/x-bittorrent");
		add("swf", "application/x-shockwave-flash");
	}

	/**
	 * put replaces the old value, so an extension added twice keeps the last type. Keys must be
	 * lowercase, because the lookup lowercases its input and an uppercase key could never match.
	 */
	private static void add(String extension, String mimeType) {
		extensionToMimeTypeMap.put(extension, mimeType);
	}

	/**
	 * Holds only static members; no instances are made.
	 */
	private MimeUtils() {
	}

	/**
	 * The MIME type for an extension without the dot, or null when it is unknown or empty.
	 */
	public static String guessMimeTypeFromExtension(String extension) {
		// Null and "" give null here, before toLowerCase, which would throw on null.
		if (extension == null || extension.isEmpty()) {
			return null;
		}
		// Locale.US makes the lowercasing the same on every device: "JPG" becomes "jpg" and gives
		// image/jpeg, while a Turkish default locale would turn the "I" in "ICS" into a dotless ı,
		// and the lookup would miss.
		return extensionToMimeTypeMap.get(extension.toLowerCase(Locale.US));
	}
}
