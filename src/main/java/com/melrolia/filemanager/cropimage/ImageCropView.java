/*
 * Shows a bitmap scaled to fit the view, draws a rectangular crop frame over it with a dimmed
 * surround and corner handles, and returns the framed region as a new bitmap. onTouchEvent routes
 * one-finger gestures through getShapeAct and calcShapeRect, which drag the frame or resize it
 * from a corner. Two-finger gestures pinch-zoom the picture around the view centre. mPicRect_Full
 * (the zoomed picture), mPicRect (its part inside the view) and mShapeRect (the frame) are shared
 * by onDraw, the touch code and getShapeBitmap. A bitmap must be set and the view sized before the
 * frame means anything, since both setImageResource and onSizeChanged run initBitmapSize and then
 * initShapeSize.
 */
package com.melrolia.filemanager.cropimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.melrolia.filemanager.R;

@SuppressLint("FloatMath")
public class ImageCropView extends View {
    /**
     * Pixel budget for the output of getShapeBitmap; a requested output size above it is shrunk
     * uniformly so that width times height stays at or under this count.
     */
    private static final int MAX_PIXEL_COUNT = 5000000;

    /**
     * Codes kept in mShapeAct for the current one-finger gesture: do nothing, drag the whole
     * frame, or resize it from one of the four corners.
     */
    private interface ShapeAction{
        public static final int SHAPE_ACT_NORMAL=0;
        public static final int SHAPE_ACT_MOVE=1;
        public static final int SHAPE_ACT_LEFT_TOP=2;
        public static final int SHAPE_ACT_RIGHT_BOTTOM=3;
        public static final int SHAPE_ACT_RIGHT_TOP=4;
        public static final int SHAPE_ACT_LEFT_BOTTOM=5;
    }
    
    private final float PEN_WIDTH = 3.0f;
    private Matrix mMatrix;
    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mShapePaint;

    private Path mShapePath;
    private RectF mPicRect = new RectF();  //picture bounds relative to view
    /**
     * Picture bounds in view coordinates at the current zoom, which may reach past the view;
     * onDraw places the bitmap at its top-left corner.
     */
    private RectF mPicRect_Full = new RectF();
    private RectF mShapeRect = new RectF();
    /**
     * Half-width and half-height used by corner resizing; they also widen the corner hit zones in
     * getShapeAct.
     */
    private float mRadiusW = 0;
    private float mRadiusH = 0;
    private PointF mCenter = new PointF();
    /**
     * mBmpToPicScale fits the bitmap inside the view, and mPicScale is the pinch zoom on top of
     * it, kept between 0.5 and 3.
     */
    private float mBmpToPicScale = 1.0f;
    private float mPicScale = 1.0f;
    /**
     * Finger spacing at the previous pinch step, so each move event scales by the ratio to it.
     */
    private float mOldDist = 0.0f;
    private int mShapeAct = 0;
    
    private int mPreviewW = 0;
    private int mPreviewH = 0;
    
    private float mLastX = 0;
    private float mLastY = 0;
    /**
     * Marker value for a free aspect ratio; initShapeSize also treats 0 as free.
     */
    public static final float UNSPECIFIED = -1;

    private Bitmap mResizeBitmap = null;
    /**
     * Touch slop in pixels around the frame corners.
     */
    private int mActThreshold = 20;
    private int mShapeAlpha = 0x7f;
    /**
     * Lower bound for the frame width radius while resizing, and the smallest bitmap side that
     * setShape accepts.
     */
    private int mThresoldMinValue = 60;
    private float mAspectRatio=UNSPECIFIED;
    /**
     * Requested output size for getShapeBitmap; if either is zero, the crop keeps its own size.
     */
    private int mOutputX=0;
    private int mOutputY=0;
    
    public ImageCropView(Context context) {
        super(context);
        init(context);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Creates the paints and path once and loads the handle icon; a mutable copy is kept and the
     * decoded original is recycled.
     */
    private void init(Context context) {
        mMatrix = new Matrix();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapePaint.setStyle(Paint.Style.STROKE);
        mShapePaint.setColor(Color.BLACK);
        mShapePaint.setStrokeWidth(PEN_WIDTH);
        mShapePaint.setStrokeJoin(Paint.Join.ROUND);

        mShapePath = new Path();
        Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.crop_image_resize1);
        mResizeBitmap = temp.copy(temp.getConfig(),true);
        temp.recycle();
    }

    /**
     * Records the new view size, refits the picture and re-centres the frame, so any frame the
     * user set is lost when the view is resized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPreviewW = w;
        mPreviewH = h;
        initBitmapSize();
        initShapeSize();
    }

    /**
     * The matrix scales first and then translates, so bitmap pixel (x, y) lands at (left + x*s,
     * top + y*s) with s = mBmpToPicScale*mPicScale. The picture is drawn first, then the mask,
     * outline and handles, so the handles sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.save();

            mMatrix.reset();
            mMatrix.postScale(mBmpToPicScale * mPicScale, mBmpToPicScale * mPicScale);
            mMatrix.postTranslate(mPicRect_Full.left, mPicRect_Full.top);

            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
 
            drawShadowMask(canvas);
            canvas.drawPath(mShapePath, mShapePaint);
            drawResizeIcon(canvas);
   
            canvas.restore();
        }
    }
    
    /**
     * Only stores the ratio; it takes effect at the next initShapeSize, from setImageResource,
     * setShape or a size change.
     */
    public void setAspectRatio(float apratio)
    {
        mAspectRatio=apratio;
    }
    
    /**
     * Only stores the size; getShapeBitmap reads it.
     */
    public void setOutputSize(int opx,int opy)
    {
        mOutputX=opx;
        mOutputY=opy;
    }
    
    /**
     * The DIFFERENCE clip leaves out the frame interior, so only the area around the frame is
     * darkened. mShapeAlpha 0x7f gives about half opacity.
     */
    private void drawShadowMask(Canvas canvas) {
        if (canvas != null) {
            canvas.save();
            canvas.clipPath(mShapePath, Region.Op.DIFFERENCE);
            canvas.drawARGB(mShapeAlpha, 0, 0, 0);
            canvas.restore();
        }
    }

    /**
     * Centres the handle icon on each frame corner; w / 2 and h / 2 are integer halves of the icon
     * size.
     */
    private void drawResizeIcon(Canvas canvas) {
        if (canvas != null && mResizeBitmap != null) {
            int w = mResizeBitmap.getWidth();
            int h = mResizeBitmap.getHeight();
            canvas.drawBitmap(mResizeBitmap, mShapeRect.left - w / 2, mShapeRect.top - h / 2, mPaint);
            canvas.drawBitmap(mResizeBitmap, mShapeRect.right - w / 2, mShapeRect.bottom - h / 2, mPaint);
            canvas.drawBitmap(mResizeBitmap, mShapeRect.left - w / 2, mShapeRect.bottom - h / 2, mPaint);
            canvas.drawBitmap(mResizeBitmap, mShapeRect.right - w / 2, mShapeRect.top - h / 2, mPaint);
        } 
    }

    /**
     * Returns true for every event so the view keeps getting the rest of the gesture. Only pointer
     * 0 drives dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCnt = event.getPointerCount();
        float x = event.getX(0);
        float y = event.getY(0);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The gesture type is chosen once, from where the finger lands; moves then keep that
            // type until the finger lifts.
            mShapeAct = getShapeAct(x, y);
            mLastX = x;
            mLastY = y;
            break;
        case MotionEvent.ACTION_UP:
            mShapeAct = 0;
            break;
        // Saves the starting spacing for the pinch ratio and clears any frame gesture, so the
        // frame does not move while zooming.
        case 261: // second pointer down
            mOldDist = spacing(event);
            mShapeAct = 0;
            mLastX = x;
            mLastY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pointerCnt == 2) {
                float oldScale = mPicScale;
                float oldWidth = mPicRect_Full.width();
                float oldHeight = mPicRect_Full.height();

                float newDist = spacing(event);
                // Limits each step to ±10 percent. For example, spacing going from 100 to 150
                // gives 1.5, clamped to 1.10, so mPicScale moves from 1.0 to 1.1.
                float gestureDelta = newDist / mOldDist;
                gestureDelta = Math.max(Math.min(gestureDelta, 1.10f), 0.9f);
                mPicScale = Math.min(3.0f, Math.max(0.5f, mPicScale * gestureDelta));
                mOldDist = newDist;
                // Rebuilds the picture centred in the view with width mPicScale*oldWidth/oldScale.
                // For example, a 1000-wide view, oldWidth 800, oldScale 1.0 and new scale 1.1 give
                // width 880, left 60 and right 940.
                mPicRect_Full.set((mPreviewW - mPicScale * oldWidth / oldScale) / 2.0f,
                        (mPreviewH - mPicScale * oldHeight / oldScale) / 2.0f,
                        (mPreviewW + mPicScale * oldWidth / oldScale) / 2.0f,
                        (mPreviewH + mPicScale * oldHeight / oldScale) / 2.0f);

                // Clips the zoomed picture to the view; this visible part is the area the frame
                // may occupy.
                mPicRect.left = Math.max(0, Math.min(mPreviewW, mPicRect_Full.left));
                mPicRect.top = Math.max(0, Math.min(mPreviewH, mPicRect_Full.top));
                mPicRect.right = Math.max(0, Math.min(mPreviewW, mPicRect_Full.right));
                mPicRect.bottom = Math.max(0, Math.min(mPreviewH, mPicRect_Full.bottom));

                // After zooming out, a frame that no longer fits the visible picture is reset to
                // the default centred frame.
                if (!mPicRect.contains(mShapeRect)) {
                    initShapeSize();
                }
                mLastX = x;
                mLastY = y;
            } else {
                // A finger that went down outside the frame is checked again on each move, so
                // sliding onto the frame or a handle starts that gesture. This also covers the
                // remaining finger after a pinch.
                if (mShapeAct == 0) {
                    mShapeAct = getShapeAct(x, y);
                }

                calcShapeRect(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
            }
            // The path is rebuilt after every move so that onDraw shows the current mShapeRect.
            resetShapePath();
            invalidate();
            break;
        }
        return true;
    }

    /**
     * Applies a finger movement to the frame according to mShapeAct; SHAPE_ACT_NORMAL matches no
     * case and changes nothing.
     */
    private void calcShapeRect(float dx, float dy) {
        float templeft, temptop, tempright, tempbottom;
        switch (mShapeAct) {
        // Moves the frame without resizing it. Only the leading edge on each axis is clamped to
        // mPicRect, and the other edge follows. For example, right 500, picture right 510 and dx
        // 30 give right 510, so the frame shifts by 10.
        case ShapeAction.SHAPE_ACT_MOVE:
        {
            RectF tmp = new RectF();
            tmp.set(mShapeRect);
            
            float width = mShapeRect.width();
            float height = mShapeRect.height();
            if (dx >= 0) {
                mShapeRect.right += dx;
                mShapeRect.right = Math.min(mPicRect.right, mShapeRect.right);
                mShapeRect.left = mShapeRect.right - width;
            } else {
                mShapeRect.left += dx;
                mShapeRect.left = Math.max(mPicRect.left, mShapeRect.left);
                mShapeRect.right = mShapeRect.left + width;
            }

            if (dy >= 0) {
                mShapeRect.bottom += dy;
                mShapeRect.bottom = Math.min(mPicRect.bottom, mShapeRect.bottom);
                mShapeRect.top = mShapeRect.bottom - height;
            } else {
                mShapeRect.top += dy;
                mShapeRect.top = Math.max(mPicRect.top, mShapeRect.top);
                mShapeRect.bottom = mShapeRect.top + height;
            }

            // Shifts the centre by the same amount the frame moved.
            mCenter.x += mShapeRect.right - tmp.right;
            mCenter.y += mShapeRect.top - tmp.top;
            break;
        }
        // The right and bottom edges stay fixed. Delta is the smaller of dx and dy, so dragging
        // up-left (negative) grows the frame. The height changes by delta/temp to keep the
        // width-to-height ratio: radii 100 and 50 with delta -10 become 110 and 55. The max keeps
        // a minimum size, and the min keeps the left and top inside the picture. The frame side is
        // 2*radius + minW.
        case ShapeAction.SHAPE_ACT_LEFT_TOP: {
            float delta = Math.min(dx, dy);
            float temp = mRadiusW / mRadiusH;
            float minW = 6.0f;
            float radiusCircle_w = Math.max((mThresoldMinValue), mRadiusW - delta);
            float radiusCircle_h = Math.max((mThresoldMinValue / temp), mRadiusH - delta / temp);

            radiusCircle_w = Math.min(((mShapeRect.right - mPicRect.left - minW) / 2.0f), radiusCircle_w);
            radiusCircle_h = Math.min(((mShapeRect.bottom - mPicRect.top - minW) / 2.0f), radiusCircle_h);

            templeft = mShapeRect.right - 2.0f * (radiusCircle_w) - minW;
            temptop = mShapeRect.bottom - 2.0f * (radiusCircle_h) - minW;

            if (templeft != mPicRect.left && temptop != mPicRect.top) {
                mRadiusW = radiusCircle_w;
                mRadiusH = radiusCircle_h;

                // The centre sits radius + 3 in from the fixed corner, which is half of minW.
                mCenter.x = mShapeRect.right - mRadiusW - 3.0f;
                mCenter.y = mShapeRect.bottom - mRadiusH - 3.0f;

                mShapeRect.left = mShapeRect.right - 2.0f * (mRadiusW) - minW;
                mShapeRect.top = mShapeRect.bottom - 2.0f * (mRadiusH) - minW;
            }
            break;
        }
        // The mirror of the left-top case: the left and top edges stay fixed, and a positive delta
        // (down-right) grows the frame.
        case ShapeAction.SHAPE_ACT_RIGHT_BOTTOM:{
            float minW = 6.0f;
            float delta = Math.min(dx, dy);
            float temp = mRadiusW / mRadiusH;
            float radiusCircle_w = Math.max((mThresoldMinValue), mRadiusW + delta);
            float radiusCircle_h = Math.max((mThresoldMinValue / temp), mRadiusH + delta / temp);

            radiusCircle_w = Math.min(((mPicRect.right - mShapeRect.left - minW) / 2.0f), radiusCircle_w);
            radiusCircle_h = Math.min(((mPicRect.bottom - mShapeRect.top - minW) / 2.0f), radiusCircle_h);

            tempright = mShapeRect.left + 2.0f * radiusCircle_w + minW;
            tempbottom = mShapeRect.top + 2.0f * radiusCircle_h + minW;

            if (tempright != mPicRect.right && tempbottom != mPicRect.bottom) {
                mRadiusW = radiusCircle_w;
                mRadiusH = radiusCircle_h;

                mCenter.x = mShapeRect.left + mRadiusW + 3.0f;
                mCenter.y = mShapeRect.top + mRadiusH + 3.0f;

                mShapeRect.right = mShapeRect.left + 2.0f * (mRadiusW) + minW;
                mShapeRect.bottom = mShapeRect.top + 2.0f * (mRadiusH) + minW;
            }
            break;
        }
        // The left and bottom edges stay fixed. dy is negated, so dragging up counts as growth,
        // just as dragging right does.
        case ShapeAction.SHAPE_ACT_RIGHT_TOP:{
            float minW = 6.0f;
            float delta = Math.min(dx, -dy);
            float temp = mRadiusW / mRadiusH;
            float radiusCircle_w = Math.max((mThresoldMinValue), mRadiusW + delta);
            float radiusCircle_h = Math.max((mThresoldMinValue / temp), mRadiusH + delta / temp);

            radiusCircle_w = Math.min(((mPicRect.right - mShapeRect.left - minW) / 2.0f), radiusCircle_w);
            radiusCircle_h = Math.min(((mShapeRect.bottom - mPicRect.top - minW) / 2.0f), radiusCircle_h);

            tempright = mShapeRect.left + 2.0f * radiusCircle_w + minW;
            temptop = mShapeRect.bottom - 2.0f * radiusCircle_h - minW;

            if (tempright != mPicRect.right && temptop != mPicRect.top) {
                mRadiusW = radiusCircle_w;
                mRadiusH = radiusCircle_h;

                mCenter.x = mShapeRect.left + mRadiusW + 3.0f;
                mCenter.y = mShapeRect.bottom - mRadiusH - 3.0f;

                mShapeRect.right = mShapeRect.left + 2.0f * (mRadiusW) + minW;
                mShapeRect.top = mShapeRect.bottom - 2.0f * (mRadiusH) - minW;
            }
            break;
        }
        // The right and top edges stay fixed. dx is negated, so dragging left counts as growth,
        // just as dragging down does.
        case ShapeAction.SHAPE_ACT_LEFT_BOTTOM:{
            float minW = 6.0f;
            float delta = Math.min(-dx, dy);
            float temp = mRadiusW / mRadiusH;
            float radiusCircle_w = Math.max((mThresoldMinValue), mRadiusW + delta);
            float radiusCircle_h = Math.max((mThresoldMinValue / temp), mRadiusH + delta / temp);

            radiusCircle_w = Math.min(((mShapeRect.right - mPicRect.left - minW) / 2.0f), radiusCircle_w);
            radiusCircle_h = Math.min(((mPicRect.bottom - mShapeRect.top - minW) / 2.0f), radiusCircle_h);

            templeft = mShapeRect.right - 2.0f * radiusCircle_w - minW;
            tempbottom = mShapeRect.top + 2.0f * radiusCircle_h + minW;

            if (templeft != mPicRect.left && tempbottom != mPicRect.bottom) {
                mRadiusW = radiusCircle_w;
                mRadiusH = radiusCircle_h;

                mCenter.x = mShapeRect.right - mRadiusW - 3.0f;
                mCenter.y = mShapeRect.top + mRadiusH + 3.0f;

                mShapeRect.left = mShapeRect.right - 2.0f * (mRadiusW) - minW;
                mShapeRect.bottom = mShapeRect.top + 2.0f * (mRadiusH) + minW;
            }
            break;
        }
        }

    }

    /**
     * Each corner zone is L-shaped: within mActThreshold of the corner on one axis and within
     * mActThreshold plus the radius along the adjacent edge. With threshold 20 and mRadiusW 100, a
     * touch 110 px right of the top-left corner and 5 px below the top edge counts as
     * SHAPE_ACT_LEFT_TOP. On small frames where zones overlap, the earlier test wins. A touch
     * outside the frame returns SHAPE_ACT_NORMAL, and one inside returns SHAPE_ACT_MOVE.
     */
    private int getShapeAct(float x, float y) {
        if ((Math.abs(x - mShapeRect.left) < (mActThreshold + mRadiusW) && Math.abs(y - mShapeRect.top) < mActThreshold)
                || (Math.abs(x - mShapeRect.left) < mActThreshold && Math.abs(y - mShapeRect.top) < (mActThreshold + mRadiusH))) {
            return ShapeAction.SHAPE_ACT_LEFT_TOP;
        } else if ((Math.abs(x - mShapeRect.right) < (mActThreshold + mRadiusW) && Math.abs(y - mShapeRect.bottom) < mActThreshold)
                || (Math.abs(x - mShapeRect.right) < mActThreshold && Math.abs(y - mShapeRect.bottom) < (mActThreshold + mRadiusH)))  {
            return ShapeAction.SHAPE_ACT_RIGHT_BOTTOM;
        } else if ((Math.abs(x - mShapeRect.right) < (mActThreshold + mRadiusW) && Math.abs(y - mShapeRect.top) < mActThreshold)
                || (Math.abs(x - mShapeRect.right) < mActThreshold && Math.abs(y - mShapeRect.top) < (mActThreshold + mRadiusH)))  {
            return ShapeAction.SHAPE_ACT_RIGHT_TOP;
        } else if ((Math.abs(x - mShapeRect.left) < (mActThreshold + mRadiusW) && Math.abs(y - mShapeRect.bottom) < mActThreshold)
                || (Math.abs(x - mShapeRect.left) < mActThreshold && Math.abs(y - mShapeRect.bottom) < (mActThreshold + mRadiusH)))  {
            return ShapeAction.SHAPE_ACT_LEFT_BOTTOM;
        } else if (x < mShapeRect.left || x > mShapeRect.right || y < mShapeRect.top || y > mShapeRect.bottom) {
            return ShapeAction.SHAPE_ACT_NORMAL;
        } else {
            return ShapeAction.SHAPE_ACT_MOVE;
        }
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Reads pointer index 1, so it is called only while a second pointer is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Fits the bitmap inside the view without distortion and centres it. For example, a 1080x1920
     * view and a 2000x1000 bitmap give scales 0.54 and 1.92; 0.54 is used, so the picture is
     * 1080x540 with top at 690.
     */
    private void initBitmapSize() {
        if (mBitmap != null) {
            int bitmapW = mBitmap.getWidth();
            int bitmapH = mBitmap.getHeight();

            mBmpToPicScale = Math.min((float) mPreviewW * 1.0f / mBitmap.getWidth(), (float) mPreviewH * 1.0f / mBitmap.getHeight());

            mPicRect.left = (mPreviewW - bitmapW * mBmpToPicScale) / 2.0f;
            mPicRect.right = (mPreviewW + bitmapW * mBmpToPicScale) / 2.0f;
            mPicRect.top = (mPreviewH - bitmapH * mBmpToPicScale) / 2.0f;
            mPicRect.bottom = (mPreviewH + bitmapH * mBmpToPicScale) / 2.0f;

            mPicRect_Full.set(mPicRect);
        }
    }

    /**
     * Places a default frame at the centre of the visible picture.
     */
    private void initShapeSize() {
        mCenter.x = (mPicRect.left + mPicRect.right) / 2.0f;
        mCenter.y = (mPicRect.top + mPicRect.bottom) / 2.0f;
        float mPicWidth = mPicRect.width();
        float mPicHeight = mPicRect.height();
        // Each radius is a quarter of the visible picture size, truncated by the int shift.
        // Without an aspect ratio, a picture of 800x600 gives radii 200 and 150 and a 400x300
        // frame.
        mRadiusW = ((int) mPicRect.width()) >> 2;
        mRadiusH = ((int) mPicRect.height()) >> 2;
        // With ratio 2 on 800x600, mRadiusH becomes 150 and mRadiusW 300. The height basis becomes
        // 600 and the width basis 1200, so the frame is 600x300 and starts 300 left of centre.
        if (mAspectRatio!=UNSPECIFIED && mAspectRatio != 0) {
            mRadiusH = Math.min(mRadiusW,mRadiusH);
            mRadiusW = mRadiusH*mAspectRatio;
            mPicHeight = Math.min(mPicWidth,mPicHeight);
            mPicWidth = mPicHeight *mAspectRatio;
        }

        mShapeRect.set(0, 0, 0, 0);

        mShapeRect.left = mCenter.x-mRadiusW;
        mShapeRect.top = mCenter.y-mRadiusH;
        mShapeRect.right = mShapeRect.left + ((int) mPicWidth>>1);
        mShapeRect.bottom = mShapeRect.top + ((int) mPicHeight>>1);
        
        boolean isPadding = false;
        if (isPadding) {
            mShapeRect.left -= 3.0f;
            mShapeRect.top -= 3.0f;
            mShapeRect.right += 3.0f;
            mShapeRect.bottom += 3.0f;
        }
        resetShapePath();
    }

    /**
     * onDraw uses mShapePath for both the outline and the mask cutout, so this must run after
     * every change to mShapeRect.
     */
    private void resetShapePath() {
        mShapePath.reset();
        mShapePath.addRect(mShapeRect, Path.Direction.CW);
    }

    /**
     * Refits the picture to the view and resets the frame to its default for the new bitmap.
     */
    public void setImageResource(Bitmap bitmap) {
        mBitmap = bitmap;
        initBitmapSize();
        initShapeSize();
        invalidate();
    }
    
    /**
     * Resets the frame only when both bitmap sides are at least mThresoldMinValue. Otherwise it
     * returns false and leaves the frame as it was.
     */
    public boolean setShape() {
        boolean result=true;
        if(mBitmap!=null && mBitmap.getWidth()>=mThresoldMinValue && mBitmap.getHeight()>=mThresoldMinValue)
        {
            initShapeSize();
            invalidate();
        }else{
            result = false;
        }
        return result;
    }

    /**
     * Resets the zoom to 1 and the picture to its fitted, centred rectangle. mShapeRect is kept
     * while the path is emptied.
     */
    public void clearShape() {
        // With an empty path the DIFFERENCE clip excludes nothing, so the mask darkens the whole
        // view until resetShapePath runs again.
        mShapePath.reset();
        if (mBitmap != null) {
            mPicScale = 1.0f;
            int bitmapW = mBitmap.getWidth();
            int bitmapH = mBitmap.getHeight();
                mPicRect_Full.set((mPreviewW - bitmapW * mBmpToPicScale) / 2.0f, (mPreviewH - bitmapH * mBmpToPicScale) / 2.0f,
                        (mPreviewW + bitmapW * mBmpToPicScale) / 2.0f, (mPreviewH + bitmapH * mBmpToPicScale) / 2.0f);
                mPicRect.set(mPicRect_Full);
        }
        invalidate();
    }

    /**
     * Expects a bitmap to be set; mBitmap is read without a check. Converts the picture and frame
     * rectangles from view units to bitmap units by dividing by mBmpToPicScale, then draws the
     * bitmap shifted so the frame's top-left corner lands at the origin.
     */
    public Bitmap getShapeBitmap() {
        Path myPath = new Path();
        RectF bitmapRect = new RectF();
        RectF shapeRect = new RectF();
        // For example, with mBmpToPicScale 0.5, mPicScale 1, picture top 100 and frame top 300:
        // bitmapRect.top is 200, shapeRect.top is 600 and the shift is -400, so bitmap row 400
        // becomes output row 0.
        bitmapRect.left = mPicRect_Full.left / mBmpToPicScale;
        bitmapRect.top = mPicRect_Full.top / mBmpToPicScale;
        bitmapRect.right = bitmapRect.left + mBitmap.getWidth() * mPicScale;
        bitmapRect.bottom = bitmapRect.top + mBitmap.getHeight() * mPicScale;

        shapeRect.left = mShapeRect.left / mBmpToPicScale;
        shapeRect.top = mShapeRect.top / mBmpToPicScale;
        shapeRect.right = mShapeRect.right / mBmpToPicScale;
        shapeRect.bottom = mShapeRect.bottom / mBmpToPicScale;

        Bitmap resultBitmap=null;
        // When the frame has zero area, the bitmap that was set is returned as is, not a copy.
        if(shapeRect.width()*shapeRect.height()==0)
        {
            resultBitmap=mBitmap;
        }else{
            resultBitmap = Bitmap.createBitmap((int) shapeRect.width(), (int) shapeRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            RectF myRect = new RectF(0, 0, shapeRect.width(), shapeRect.height());
            myPath.addRect(myRect, Path.Direction.CW);
            // REPLACE clips drawing to the bounds of the new crop bitmap.
            canvas.clipPath(myPath, Region.Op.REPLACE);

            mMatrix.reset();
            // bitmapRect is the bitmap size times mPicScale, so both axes scale by mPicScale.
            mMatrix.postScale(bitmapRect.width() *1.0f / mBitmap.getWidth(), bitmapRect.height() *1.0f / mBitmap.getHeight());
            mMatrix.postTranslate(bitmapRect.left-shapeRect.left, bitmapRect.top-shapeRect.top);
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            
            int w=(int) shapeRect.width();
            int h=(int) shapeRect.height();
            // An output size is used only when both requested dimensions are nonzero.
            if(mOutputX*mOutputY!=0)
            {
                w = mOutputX;
                h = mOutputY;
                // Shrinks both sides by the same factor. For example, 4000x3000 (12M pixels) gives
                // a scale of sqrt(5M/12M) ≈ 0.6455, so the output is 2582x1936.
                if(w*h>MAX_PIXEL_COUNT)
                {
                    float scale=FloatMath.sqrt((float) MAX_PIXEL_COUNT/w/h);
                    w = Math.round(w*scale);
                    h = Math.round(h*scale);
                }
                
                //check Matrix.setRectToRect method
                Rect srcRect=new Rect(0,0,(int) shapeRect.width(),(int) shapeRect.height());
                Rect dstRext=new Rect(0,0,w,h);
                // Since widthscale*width equals w, w1 and h1 come back as w and h, and the
                // destination is the whole target. The crop is stretched to the requested size
                // without keeping its own aspect ratio.
                float widthscale=w / myRect.width();
                float heightscale=h / myRect.height();
                int w1=Math.round(myRect.width()*widthscale);
                int h1=Math.round(myRect.height()*heightscale);
                dstRext.set(Math.round((w - w1) / 2.0f), Math.round((h - h1) / 2.0f), Math.round((w + w1) / 2.0f), Math.round((h + h1) / 2.0f));
                // Draws the crop scaled into a new bitmap of the requested size, which then
                // replaces the intermediate crop as the result.
                if(resultBitmap!=null && w*h!=0){
                    Bitmap targetBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas targetcanvas=new Canvas(targetBmp);
                    targetcanvas.drawBitmap(resultBitmap, srcRect, dstRext ,null);
                    resultBitmap=targetBmp;
                }
            }
        }

        return resultBitmap;
    }
}
