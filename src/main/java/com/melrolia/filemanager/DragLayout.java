package com.melrolia.filemanager;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The storage drawer: the first child is the menu, the second the main content, which slides
 * right to uncover the menu. A drag starts at the left edge (so the tab pager keeps its own
 * swipes) or on the main content while it is pushed aside; open and close animate it.
 */
public class DragLayout extends FrameLayout {

	public enum Status {
		Drag, Open, Close
	}

	public interface DragListener {
		void onOpen();

		void onClose();

		/**
		 * @param percent 0 when closed, 1 when fully open
		 */
		void onDrag(float percent);
	}

	/**
	 * Share of the width the main content moves when open.
	 */
	private static final float RANGE_RATIO = 0.6f;

	private ViewDragHelper mDragHelper;
	private View mMainView;
	private int mRange;
	private int mMainLeft = 0;
	private Status mStatus = Status.Close;
	private DragListener mDragListener;

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
		mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == mMainView && mStatus != Status.Close;
		}

		@Override
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {
			mDragHelper.captureChildView(mMainView, pointerId);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return mRange;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.max(0, Math.min(left, mRange));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			mMainLeft = left;
			dispatchDragEvent(left);
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (xvel > 0 || (xvel == 0 && mMainLeft > mRange / 2)) {
				open();
			} else {
				close();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// child 0 is the menu, which stays in place under the main content
		mMainView = getChildAt(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRange = (int) (w * RANGE_RATIO);
		if (mStatus == Status.Open) {
			mMainLeft = mRange;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// keep the main content where the drag left it
		mMainView.layout(mMainLeft, 0, mMainLeft + mMainView.getMeasuredWidth(),
				mMainView.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDragHelper.processTouchEvent(event);
		return true;
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private void dispatchDragEvent(int mainLeft) {
		Status lastStatus = mStatus;
		if (mainLeft == 0) {
			mStatus = Status.Close;
		} else if (mainLeft == mRange) {
			mStatus = Status.Open;
		} else {
			mStatus = Status.Drag;
		}
		if (mDragListener == null) {
			return;
		}
		mDragListener.onDrag(mRange == 0 ? 0f : mainLeft / (float) mRange);
		if (lastStatus != mStatus) {
			if (mStatus == Status.Close) {
				mDragListener.onClose();
			} else if (mStatus == Status.Open) {
				mDragListener.onOpen();
			}
		}
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setDragListener(DragListener dragListener) {
		mDragListener = dragListener;
	}

	public void open() {
		if (mDragHelper.smoothSlideViewTo(mMainView, mRange, 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void close() {
		if (mDragHelper.smoothSlideViewTo(mMainView, 0, 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
