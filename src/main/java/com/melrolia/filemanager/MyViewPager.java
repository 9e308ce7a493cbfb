/*
 * A ViewPager whose swiping can be switched off. While isCanScroll is false, both touch hooks
 * return false, so the pager neither intercepts nor consumes gestures.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	/**
	 * Starts true, so the pager swipes normally until setCanScroll(false) is called.
	 */
	private boolean isCanScroll = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isCanScroll ? super.onInterceptTouchEvent(ev) : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll ? super.onTouchEvent(ev) : false;
	}

	public boolean isCanScroll() {
		return isCanScroll;
	}

	public void setCanScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}
}
