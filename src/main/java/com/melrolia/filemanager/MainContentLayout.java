/*
 * Blocks touches to its children while the attached DragLayout is not closed, and closes that
 * layout when the finger lifts; in the closed state events take the normal RelativeLayout path.
 */
package com.melrolia.filemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MainContentLayout extends RelativeLayout{

	private DragLayout dl;
	
	public MainContentLayout(Context context) {
		super(context);
	}

	public MainContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must be called before the first touch, because both touch handlers read dl without a null
	 * check.
	 */
	public void setDragLayout(DragLayout dl){
		this.dl=dl;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(dl.getStatus()!=DragLayout.Status.Close){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(dl.getStatus()!=DragLayout.Status.Close){
			if(event.getAction()==MotionEvent.ACTION_UP){
				dl.close();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
