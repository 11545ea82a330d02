package org.welvovan.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread through the memory and disk caches. Subclasses
 * say how a bitmap is made from the data when no cache holds it.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    public interface OnViewWrapperListener {
        void setBitmap(ImageView view, Bitmap bitmap);
    }

    /**
     * Sets the bitmap on the view; null clears it.
     */
    public static OnViewWrapperListener onImageViewWrapper = new OnViewWrapperListener() {
        @Override
        public void setBitmap(ImageView view, Bitmap bitmap) {
            view.setImageBitmap(bitmap);
        }
    };

    protected final Context mContext;
    private final OnViewWrapperListener mWrapper;
    private ImageCache mImageCache;
    private int mLoadingImage;
    private boolean mFadeIn = true;
    private volatile boolean mExitTasksEarly;
    /** The task loading into each view; touched on the UI thread only. */
    private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    protected ImageWorker(Context context, OnViewWrapperListener wrapper) {
        mContext = context;
        mWrapper = wrapper;
    }

    /**
     * data is an "http..." URL or "file://" and a path. A bitmap in the memory cache is set at
     * once; otherwise the view shows the loading image until the task delivers.
     */
    public void loadImage(Object data, ImageView imageView) {
        BitmapWorkerTask task = mTasks.get(imageView);
        if (data == null) {
            if (task != null)
                task.cancel(false);
            mTasks.remove(imageView);
            imageView.setImageResource(mLoadingImage);
            return;
        }
        String key = String.valueOf(data);
        if (task != null) {
            if (task.data.equals(key))
                return;
            task.cancel(false);
            mTasks.remove(imageView);
        }

        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            mWrapper.setBitmap(imageView, bitmap);
        } else {
            imageView.setImageResource(mLoadingImage);
            task = new BitmapWorkerTask(key, imageView);
            mTasks.put(imageView, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.findOrCreateCache(fragmentManager, cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /**
     * While true (the activity is paused) pending tasks stop without loading or setting images.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    public void removeFromCache(String data) {
        if (mImageCache != null)
            mImageCache.remove(data);
    }

    public void clearCache() {
        if (mImageCache != null)
            mImageCache.clearCache();
    }

    public void flushCache() {
        if (mImageCache != null)
            mImageCache.flush();
    }

    /**
     * The owner is finished: pending tasks are cancelled and the disk cache is flushed.
     */
    public void closeCache() {
        for (BitmapWorkerTask task : mTasks.values())
            task.cancel(false);
        mTasks.clear();
        flushCache();
    }

    /**
     * Runs on a worker thread; null when no bitmap can be made.
     */
    protected abstract Bitmap processBitmap(String data);

    private class BitmapWorkerTask extends AsyncTaskEx<Void, Void, Bitmap> {
        final String data;
        final ImageView imageView;

        BitmapWorkerTask(String data, ImageView imageView) {
            this.data = data;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (mImageCache != null && !isCancelled() && !mExitTasksEarly)
                bitmap = mImageCache.getBitmapFromDiskCache(data);
            if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
                bitmap = processBitmap(data);
                if (bitmap != null && mImageCache != null)
                    mImageCache.addBitmapToCache(data, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may have been given other data meanwhile.
            if (mTasks.get(imageView) != this)
                return;
            mTasks.remove(imageView);
            if (bitmap != null && !mExitTasksEarly) {
                mWrapper.setBitmap(imageView, bitmap);
                if (mFadeIn) {
                    AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                    fade.setDuration(FADE_IN_TIME);
                    imageView.startAnimation(fade);
                }
            }
        }
    }
}
