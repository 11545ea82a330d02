package org.welvovan.android.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;

/**
 * Memory and disk cache of scaled bitmaps. The memory part is an LRU cache kept in a retained
 * fragment, so it outlives configuration changes and is shared by the fetchers of one activity.
 * The disk part is one file per key in the cache directory, trimmed to its size on flush.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final String CACHE_FILE_EXT = ".cache";

    public static class ImageCacheParams {
        final String diskCacheDir;
        int memCacheSize = 5 * 1024; // kilobytes
        long diskCacheSize = 20 * 1024 * 1024;

        public ImageCacheParams(Context context, String diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }

        /**
         * Sizes the memory cache as a share of the app's memory class, e.g. 0.25f of 64 MB.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            memCacheSize = Math.round(percent * memoryClass * 1024);
        }
    }

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memoryCache;
    private volatile boolean diskChanged;

    private ImageCache(ImageCacheParams params) {
        this.params = params;
        memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** Retain fragments committed but not yet created, by their manager; used on the UI thread only. */
    private static final Map<FragmentManager, RetainFragment> pending = new WeakHashMap<FragmentManager, RetainFragment>();

    /**
     * The cache of the activity that owns fm, made with params when it has none yet.
     */
    static ImageCache findOrCreateCache(FragmentManager fm, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null)
            fragment = pending.get(fm);
        if (fragment == null) {
            fragment = new RetainFragment();
            // The commit runs later, so until then the fragment is found here.
            pending.put(fm, fragment);
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null)
            fragment.cache = new ImageCache(params);
        return fragment.cache;
    }

    public static String getImageCachedFilename(Context context, String diskCacheDir, String data) {
        return new File(diskCacheDir, GlobalStringUtils.md5Hex(data) + CACHE_FILE_EXT).getPath();
    }

    private File getCacheFile(String data) {
        return new File(getImageCachedFilename(null, params.diskCacheDir, data));
    }

    Bitmap getBitmapFromMemCache(String data) {
        return memoryCache.get(data);
    }

    /**
     * Runs on a worker thread.
     */
    Bitmap getBitmapFromDiskCache(String data) {
        File file = getCacheFile(data);
        Bitmap bitmap = ImageDownloader.openBitmapFromUri(file.getPath(), 1, true);
        if (bitmap != null) {
            // A read counts as a use, so trimming deletes the files least recently used.
            file.setLastModified(System.currentTimeMillis());
            memoryCache.put(data, bitmap);
        }
        return bitmap;
    }

    /**
     * Runs on a worker thread: the bitmap goes to memory and is written to disk.
     */
    void addBitmapToCache(String data, Bitmap bitmap) {
        memoryCache.put(data, bitmap);
        try {
            if (ImageDownloader.saveBitmap(bitmap, getCacheFile(data).getPath()) > 0)
                diskChanged = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    void remove(String data) {
        memoryCache.remove(data);
        getCacheFile(data).delete();
    }

    void clearCache() {
        memoryCache.evictAll();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                trimDiskCache(0);
            }
        });
    }

    /**
     * After new files were written, the disk cache is trimmed to its size off the UI thread.
     */
    void flush() {
        if (!diskChanged)
            return;
        diskChanged = false;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                trimDiskCache(params.diskCacheSize);
            }
        });
    }

    /**
     * Deletes the least recently used cache files until the rest fit in maxSize bytes. Other
     * files in the directory are not touched.
     */
    private synchronized void trimDiskCache(long maxSize) {
        File[] files = new File(params.diskCacheDir).listFiles();
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            if (!file.getName().endsWith(CACHE_FILE_EXT))
                continue;
            size += file.length();
            if (size > maxSize)
                file.delete();
        }
    }

    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            pending.values().remove(this);
        }
    }
}
