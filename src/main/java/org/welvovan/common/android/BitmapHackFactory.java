package org.welvovan.common.android;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.android.bitmap.AsyncTaskEx;

/**
 * Makes bitmaps and keeps them, so they can be recycled at once with free or freeAll instead of
 * waiting for the garbage collector. Covers (cover = true) are decoded at cover size.
 */
public class BitmapHackFactory {

    /**
     * Decodes fileName after it was downloaded from url; runs on the worker thread.
     */
    public interface OnBitmapDecodeListener {
        Bitmap getDecodeBitmap(String url, String fileName);
    }

    private final boolean cover;
    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public BitmapHackFactory(boolean cover) {
        this.cover = cover;
    }

    private Bitmap keep(Bitmap bitmap) {
        if (bitmap != null)
            synchronized (bitmaps) {
                if (!bitmaps.contains(bitmap))
                    bitmaps.add(bitmap);
            }
        return bitmap;
    }

    public Bitmap createBitmapFromUri(String file) {
        return keep(cover ? ImageDownloader.openCover(file) : ImageDownloader.openBitmapFromUri(file, 0, true));
    }

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return keep(Bitmap.createBitmap(width, height, config));
    }

    /**
     * Recycles the bitmap if this factory made it; others and null are left alone.
     */
    public void free(Bitmap bitmap) {
        boolean kept;
        synchronized (bitmaps) {
            kept = bitmaps.remove(bitmap);
        }
        if (kept)
            bitmap.recycle();
    }

    public void freeAll() {
        synchronized (bitmaps) {
            for (Bitmap bitmap : bitmaps)
                bitmap.recycle();
            bitmaps.clear();
        }
    }

    public void loadImageAsync(String url, String file, ImageDownloader.OnImageLoadedListener listener) {
        loadImageAsync(url, file, null, listener);
    }

    public void loadImageAsync(String url, String file, OnBitmapDecodeListener decoder, ImageDownloader.OnImageLoadedListener listener) {
        load(url, file, decoder, listener, this);
    }

    /**
     * Loads without keeping the bitmap: the caller owns it.
     */
    public static void loadBitmapAsync(String url, String file, OnBitmapDecodeListener decoder, ImageDownloader.OnImageLoadedListener listener) {
        load(url, file, decoder, listener, null);
    }

    /**
     * Downloads url into file unless the file exists, decodes it on a worker thread and hands the
     * bitmap (null on failure) to the listener on the UI thread. With no file, an http url is
     * decoded from the network and any other url is read as a local path.
     */
    private static void load(final String url, final String file, final OnBitmapDecodeListener decoder,
                             final ImageDownloader.OnImageLoadedListener listener, final BitmapHackFactory factory) {
        new AsyncTaskEx<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                boolean cover = factory != null && factory.cover;
                if (decoder == null) {
                    Bitmap bitmap = ImageThreadLoader.getBitmapFromFileOrWeb(url, file, cover, null);
                    return factory != null ? factory.keep(bitmap) : bitmap;
                }
                if (file != null && !new File(file).exists() && url != null && url.startsWith("http"))
                    ImageDownloader.downloadAndSaveFile(url, file, null);
                return decoder.getDecodeBitmap(url, file);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                listener.imageLoaded(url, file, bitmap);
            }
        }.executeOnExecutor(AsyncTaskEx.THREAD_POOL_EXECUTOR);
    }
}
