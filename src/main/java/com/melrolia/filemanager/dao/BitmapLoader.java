package com.melrolia.filemanager.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Fills image views from a Loadable: the default drawable at once, the loaded bitmap later. Loads
 * run off the UI thread; a result is dropped when its view was handed another id in the meantime,
 * as happens when pager pages are reused.
 */
public class BitmapLoader {
    private final ContentResolver mContentResolver;
    private final Loadable<Bitmap> mLoadable;
    private final int mDefaultDrawableRes;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BitmapLoader(Context context, Loadable<Bitmap> loadable, int defaultDrawableRes) {
        mContentResolver = context.getApplicationContext().getContentResolver();
        mLoadable = loadable;
        mDefaultDrawableRes = defaultDrawableRes;
    }

    public void loadImage(ImageView imageView, final long id) {
        imageView.setImageResource(mDefaultDrawableRes);
        imageView.setTag(Long.valueOf(id));
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = mLoadable.load(mContentResolver, id);
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = viewRef.get();
                        if (view != null && Long.valueOf(id).equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
