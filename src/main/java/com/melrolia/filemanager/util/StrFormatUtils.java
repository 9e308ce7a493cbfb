/*
 * Builds a copy of a string with one foreground color over the range from start to end. The
 * constructor stores the text, range and color; strFormatStyle then builds the colored text and
 * returns this so calls can chain; getResult returns that text, or null until strFormatStyle has
 * run on non-empty text.
 */
package com.melrolia.filemanager.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

public class StrFormatUtils {
	private int start = 0;
	private int end = 0;
	private int color;
	private String result;
	private SpannableStringBuilder spBuilder;
	
	public StrFormatUtils(String result,int start,int end,int color) {
		this.result = result;
		this.start = start;
		this.end = end;
		this.color = color;
	}
	public StrFormatUtils strFormatStyle(){
		if (!TextUtils.isEmpty(result)) {
			spBuilder = new SpannableStringBuilder(result);
			CharacterStyle charaStyle = new ForegroundColorSpan(color);
			// SPAN_EXCLUSIVE_EXCLUSIVE leaves text inserted later at either edge of the range
			// uncolored.
			spBuilder.setSpan(charaStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}else{
			return null;
		}	
		return this;
		
	}
	
	public SpannableStringBuilder getResult(){	
		if (spBuilder!=null) {
			return spBuilder;
		}else{
			return null;
		}		
	}

}
