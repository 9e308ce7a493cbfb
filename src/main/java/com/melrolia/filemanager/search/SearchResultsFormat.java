/*
 * Wraps a result string and a character range and, on request, builds a spannable copy whose range
 * is drawn in a fixed foreground color; fillColor must run before getResult, which returns null
 * until then.
 */
package com.melrolia.filemanager.search;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

public class SearchResultsFormat {
    private String result = null;
    private int start = 0;
    private int end = 0;
    private SpannableStringBuilder spBuilder;
    private int color;
    public SearchResultsFormat(String ResultString,int startString,int endString){
        result = ResultString;
        start = startString;
        end = endString;
    }

    /**
     * Returns null instead of this for null or empty text, so callers chaining getResult must
     * check first. The colored span runs from start up to, but not including, end.
     */
    public SearchResultsFormat fillColor(){
        if(!TextUtils.isEmpty(result)){
            spBuilder = new SpannableStringBuilder(result);
            color = Color.parseColor("#63B8FF");
            CharacterStyle charaStyle = new ForegroundColorSpan(color);
            spBuilder.setSpan(charaStyle, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return this;
        }
        else{
            return null;
        }
    }

    public SpannableStringBuilder getResult(){
        if(spBuilder != null){
            return spBuilder;
        }
        else{
            return null;
        }

    }

}
