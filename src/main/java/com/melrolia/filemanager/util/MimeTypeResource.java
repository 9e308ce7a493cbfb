/*
 * Maps a file's mime type or extension to the drawable resource id of its type icon. Each TYPE_
 * array holds three drawables, and getResourceId picks one by index. Lookup first tries the mime
 * type: an exact entry in the static map, then the image, audio, video and text prefixes. If that
 * gives nothing, it tries the extension: a few office extensions are matched by name, and the rest
 * are turned into a mime type through MimeTypeMap and looked up in the map. Anything left
 * unmatched gets TYPE_OTHERS.
 */
package com.melrolia.filemanager.util;

import com.melrolia.filemanager.R;
import com.melrolia.filemanager.mimetype.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public final class MimeTypeResource {
    /**
     * Filled only in the static block and only read after that, by both lookup helpers.
     */
    private static final Map<String, Integer[]> mimeTypeToResourceId =
            new HashMap<String, Integer[]>();

    /**
     * Every TYPE_ array keeps the order large, normal, shortcut, matching the type argument of
     * getResourceId.
     */
    private static final Integer[] TYPE_OTHERS = {
        R.drawable.ic_type_others_l, R.drawable.ic_type_others, R.drawable.ic_type_others_shortcut
    };
    
    private static final Integer[] TYPE_IMAGE = {
        R.drawable.ic_type_image_l, R.drawable.ic_type_image, R.drawable.ic_type_image_shortcut
    };
    
    private static final Integer[] TYPE_AUDIO = {
        R.drawable.ic_type_music_l, R.drawable.ic_type_music, R.drawable.ic_type_music_shortcut
    };
    
    private static final Integer[] TYPE_VIDEO = {
        R.drawable.ic_type_video_l, R.drawable.ic_type_video, R.drawable.ic_type_video_shortcut
    };
    
    private static final Integer[] TYPE_TEXT = {
        R.drawable.ic_type_text_l, R.drawable.ic_type_text, R.drawable.ic_type_text_shortcut
    };
    
    private static final Integer[] TYPE_MS_WORD = {
        R.drawable.ic_type_word_l, R.drawable.ic_type_word, R.drawable.ic_type_word_shortcut
    };

    private static final Integer[] TYPE_MS_WORDX = {
        R.drawable.ic_type_wordx_l, R.drawable.ic_type_wordx, R.drawable.ic_type_wordx_shortcut
    };

    private static final Integer[] TYPE_MS_PPT = {
        R.drawable.ic_type_ppt_l, R.drawable.ic_type_ppt, R.drawable.ic_type_ppt_shortcut
    };

    private static final Integer[] TYPE_MS_PPTX = {
        R.drawable.ic_type_pptx_l, R.drawable.ic_type_pptx, R.drawable.ic_type_pptx_shortcut
    };

    private static final Integer[] TYPE_MS_PPS = {
        R.drawable.ic_type_pps_l, R.drawable.ic_type_pps, R.drawable.ic_type_pps_shortcut
    };

    private static final Integer[] TYPE_MS_PPSX = {
        R.drawable.ic_type_ppsx, R.drawable.ic_type_ppsx, R.drawable.ic_type_ppsx_shortcut
    };

    private static final Integer[] TYPE_MS_EXECEL = {
        R.drawable.ic_type_excel_l, R.drawable.ic_type_excel, R.drawable.ic_type_excel_shortcut
    };

    private static final Integer[] TYPE_MS_EXECELX = {
        R.drawable.ic_type_excelx_l, R.drawable.ic_type_excelx, R.drawable.ic_type_excelx_shortcut
    };

    private static final Integer[] TYPE_VCF = {
        R.drawable.ic_type_vcf_l, R.drawable.ic_type_vcf, R.drawable.ic_type_vcf_shortcut
    };
    
    private static final Integer[] TYPE_VCS = {
        R.drawable.ic_type_vcs_l, R.drawable.ic_type_vcs, R.drawable.ic_type_vcs_shortcut
    };
    
    private static final Integer[] TYPE_ZIP = {
        R.drawable.ic_type_zip_l, R.drawable.ic_type_zip, R.drawable.ic_type_zip_shortcut
    };
    
    private static final Integer[] TYPE_PDF = {
        R.drawable.ic_type_pdf_l, R.drawable.ic_type_pdf, R.drawable.ic_type_pdf_shortcut
    };
    
    private static final Integer[] TYPE_APK = {
        R.drawable.ic_type_apk_l, R.drawable.ic_type_apk, R.drawable.ic_type_apk_shortcut
    };

    private static final Integer[] TYPE_FIHNOTE = {
        R.drawable.ic_type_fihnote_l, R.drawable.ic_type_fihnote, R.drawable.ic_type_fihnote_shortcut
    };
    
    // Image, audio, video and text types are matched by mime type prefix;
    // other mime types are registered in the mimeTypeToResourceId map.
    static {
        add("text/x-vcard", TYPE_VCF);
        add("text/x-vcalendar", TYPE_VCS);
        add("application/rar", TYPE_ZIP);
        add("application/zip", TYPE_ZIP);
        add("application/pdf", TYPE_PDF);
        add("application/vnd.android.package-archive", TYPE_APK);
        add("application/ogg", TYPE_AUDIO);
        
        add("application/fih-note", TYPE_FIHNOTE);
        
        // Misspelled apk mime type variant
        add("application/vnd.android.package.archieve", TYPE_APK);
    }

    /**
     * A mime type that is already registered keeps its first mapping, so a later add for the same
     * key does nothing.
     */
    private static void add(String mimeType, Integer[] resourcePair) {
        if (!mimeTypeToResourceId.containsKey(mimeType)) {
            mimeTypeToResourceId.put(mimeType, resourcePair);
        }
    }

    /**
     * Returns null for a null or empty extension, or for one that neither the office checks nor
     * the map recognise.
     */
    private static Integer[] getResourceIdFromExtension(String extension) {
    	Integer intExt[] = null;
        if (extension != null && !extension.isEmpty()) {

        	// The office extensions are matched case-insensitively here, so DOC and doc both get
        	// the Word icon without going through MimeTypeMap.
        	if (extension.equalsIgnoreCase("ppt")) {
        		intExt =TYPE_MS_PPT;
            } else if (extension.equalsIgnoreCase("pptx")) {
            	intExt =TYPE_MS_PPTX;
            } else if (extension.equalsIgnoreCase("pps")) {
            	intExt =TYPE_MS_PPS;
            } else if (extension.equalsIgnoreCase("ppsx")) {
            	intExt =TYPE_MS_PPSX;
            } else if (extension.equalsIgnoreCase("doc")) {
            	intExt =TYPE_MS_WORD;
            } else if (extension.equalsIgnoreCase("docx")) {
            	intExt =TYPE_MS_WORDX;
            } else if (extension.equalsIgnoreCase("xlt") ||
            		extension.equalsIgnoreCase("xls")) {
            	intExt =TYPE_MS_EXECEL;
            } else if (extension.equalsIgnoreCase("xlsx")) {
            	intExt =TYPE_MS_EXECELX;
            } else {
      	
	            // Only exact map entries are consulted on this path. The image, audio, video and
	            // text prefix rules are not applied to the mime type found here. A null result
	            // from getMimeTypeFromExtension fails containsKey, because no null key is ever
	            // added.
	            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	            if (mimeTypeToResourceId.containsKey(mimeType)) {

	            	intExt = mimeTypeToResourceId.get(mimeType);
	            }
            }
        }
        return intExt;
    }
    
    /**
     * An exact map entry takes priority over the prefix rules. Example: text/x-vcard gets TYPE_VCF
     * rather than TYPE_TEXT, and application/ogg gets the audio icon.
     */
    private static Integer[] getResourceIdFromMimeType(final String mimeType) {
    	Integer intExt[] = null;
        if (mimeType != null && !mimeType.isEmpty()) {
            if (mimeTypeToResourceId.containsKey(mimeType)) {
            	intExt = mimeTypeToResourceId.get(mimeType);
            } else if (mimeType.startsWith("image/")) {
            	intExt = TYPE_IMAGE;
            } else if (mimeType.startsWith("audio/")) {
            	intExt = TYPE_AUDIO;
            } else if (mimeType.startsWith("video/")) {
            	intExt = TYPE_VIDEO;
            } else if (mimeType.startsWith("text/")) {
            	intExt = TYPE_TEXT;
            }
        }
        return intExt;
    }

    // type selects the icon variant: 0 large, 1 normal, 2 shortcut
    public static int getResourceId(final String mimeType, final String extension, final int type) {
        Integer intExt[] = null;
        if (mimeType != null && !mimeType.isEmpty()) {
            intExt = getResourceIdFromMimeType(mimeType);
        }
        // A mime type match wins. Otherwise a non-empty extension is tried, and anything still
        // unmatched gets TYPE_OTHERS. Example: a mime type that is neither mapped nor prefixed,
        // with extension doc, returns TYPE_MS_WORD[type]. A type outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return intExt != null ? intExt[type] : ((extension != null && !extension.isEmpty()) ? (intExt = getResourceIdFromExtension(extension)) != null ? intExt[type]:TYPE_OTHERS[type] : TYPE_OTHERS[type]);
       
    }
}
