/*
 * Loads bitmaps one at a time on a background thread and delivers each result to a listener
 * through a Handler. The Handler is bound to the thread that created the loader. Decoded bitmaps
 * are held as weak references in two maps: one keyed by local file path, the other by source URI.
 * loadImage returns a cached bitmap at once, or else queues a request and makes sure a worker is
 * running. The worker drains the queue via popQueue, resolves each item with
 * getBitmapFromFileOrWeb and posts the callback. The queue and the running flag are guarded by the
 * loader's monitor, while the caches are concurrent maps touched by both callers and the worker.
 */
package org.welvovan.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ImageThreadLoader {
    private static final String TAG = "ImageThreadLoader";

    /**
     * Held softly so the shared loader, with its caches and queue, can be reclaimed under memory
     * pressure; getInstance then builds a fresh one with empty caches.
     */
    private static SoftReference<ImageThreadLoader> reference = null;

	public static ImageThreadLoader getInstance() {
		if (reference == null || reference.get() == null)
			reference = new SoftReference<ImageThreadLoader>(new ImageThreadLoader());

		return reference.get();
	}

	/**
	 * CacheDst is keyed by saved file path and CacheSrc by load URI; after setSrcByDst or
	 * setDstBySrc both maps can hold the very same WeakReference.
	 */
	private final ConcurrentHashMap<String, WeakReference<Bitmap>> CacheDst = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
    private final ConcurrentHashMap<String, WeakReference<Bitmap>> CacheSrc = new ConcurrentHashMap<String, WeakReference<Bitmap>>();

    /**
     * The file-path key is tried before the URI key; the returned reference may already be
     * cleared, so callers must still check get().
     */
    private WeakReference<Bitmap> getFromCache(String key1, String key2) {
    	if (key1 != null && CacheDst.containsKey(key1))
            return CacheDst.get(key1);
    	else if (key2 != null && CacheSrc.containsKey(key2))
            return CacheSrc.get(key2);

        return null;
    }

    /**
     * A null or empty key is skipped, and each map gets its own WeakReference to the same bitmap.
     */
    private void addInCache(String key1, String key2, Bitmap value) {
    	if (key1 != null && !key1.equals(""))
    		CacheDst.put(key1, new WeakReference<Bitmap>(value));

    	if (key2 != null && !key2.equals(""))
    		CacheSrc.put(key2, new WeakReference<Bitmap>(value));
    }

    /**
     * Drops every entry whose bitmap has been collected; ConcurrentHashMap iteration tolerates
     * removal during the loop.
     */
    private void removeFromCache() {
    	for(String key : CacheDst.keySet())
            if (CacheDst.get(key).get() == null)
                CacheDst.remove(key);

    	for(String key : CacheSrc.keySet())
            if (CacheSrc.get(key).get() == null)
                CacheSrc.remove(key);
    }

    /**
     * Makes a bitmap cached under file path dst also reachable by URI src through the shared
     * reference; it does nothing if dst is not cached or either key is null or empty.
     */
    public void setSrcByDst(String dst, String src) {
    	if (src != null && dst != null && !src.equals("") && !dst.equals("") && CacheDst.containsKey(dst)) {
    		CacheSrc.put(src, CacheDst.get(dst));
    	}
	}

    public void setDstBySrc(String dst, String src) {
    	if (src != null && dst != null && !src.equals("") && !dst.equals("") && CacheSrc.containsKey(src)) {
    		CacheDst.put(dst, CacheSrc.get(src));
    	}
	}

    /**
     * Pending requests are dropped only while a worker has started and not yet finished; the item
     * being loaded at that moment still completes and its listener still fires.
     */
    public void cancelAll() {
    	if (thread != null && thread.getState() != Thread.State.TERMINATED && thread.getState() != Thread.State.NEW) {
	    	synchronized (this) {
	    		Queue.clear();
	    	}
    	}
    }

    /**
     * Clearing each reference before emptying the maps makes any reference already handed out by
     * getFromCache yield null as well; any exception here is swallowed.
     */
    public void clearCache() {
    	try {
	    	for(WeakReference<Bitmap> bmp : CacheSrc.values())
	    		bmp.clear();

    		CacheSrc.clear();

            for(WeakReference<Bitmap> bmp : CacheDst.values())
                bmp.clear();

	    	CacheDst.clear();
    	} catch (Exception ex) {

    	}
    }

    private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
    private final Handler handler = new Handler();
    private QueueRunner runner = new QueueRunner();
    private Thread thread = new Thread(runner);
    /**
     * True from the moment loadImage queues an item until popQueue finds the queue empty;
     * loadImage reads it to tell whether the current worker has already decided to exit.
     */
    private boolean running = false;

    private ImageThreadLoader() { }

    /**
     * Running is reset under the same lock as the emptiness check, so a concurrent loadImage
     * either adds its item before the check, where it gets taken, or sees running false and starts
     * a new worker.
     */
    QueueItem popQueue() {
        synchronized (this) {
            if (Queue.size() > 0) {
                return Queue.remove(0);
            }
            running = false;
        }
        return null;
    }

    private class QueueRunner implements Runnable {
        public void run() {
            while(true) {
                final QueueItem item = popQueue();
                if (item == null)
                    break;

                Log.i(TAG, "+++QueueItem " + item + "," + item.loadUri + "," + item.saveUri );
                final Bitmap bmp;
        		// A hit whose reference has been cleared falls back to a reload; passing
        		// getInstance() stores the result in the current shared loader's caches.
        		if (getFromCache(item.saveUri,item.loadUri) != null) {
                    Log.i(TAG, "+++Already in Cache" + item.loadUri + "," + item.saveUri );
        			WeakReference<Bitmap> w = getFromCache(item.saveUri,item.loadUri);
        			if (w == null || w.get() == null) {
                        bmp = getBitmapFromFileOrWeb(item.loadUri, item.saveUri, true, getInstance());
                    } else {
                        bmp = w.get();
                    }
        		} else {
        			bmp = getBitmapFromFileOrWeb(item.loadUri, item.saveUri, true, getInstance());
	    		}

	        	// The listener runs on the Handler's thread and may receive null when loading
	        	// failed.
	        	handler.post(new Runnable() {public void run() {
                    if (item.listener != null)
                        item.listener.imageLoaded(item.loadUri, item.saveUri, bmp);
                }});
            }
        }
    }

    /**
     * An existing local file wins. Otherwise an http(s) URI is downloaded: saved to fileName and
     * decoded from disk when a name is given, or decoded straight from the stream. Any other URI
     * is opened as a local path. The cover flag picks openCover over openBitmapFromUri. For
     * example, an http URI with a null fileName goes through readBitmapFromNetwork and is cached
     * under the URI only.
     */
    public static Bitmap getBitmapFromFileOrWeb(String uri, String fileName, boolean cover, ImageThreadLoader context) {
        Bitmap bmp;
        if (fileName != null && new File(fileName).exists()) {
            Log.i(TAG, "+++Already downloaded" + uri + "," + fileName );
            if (cover)
                bmp = ImageDownloader.openCover(fileName);
            else
                bmp = ImageDownloader.openBitmapFromUri(fileName, 0, false);

            if (bmp != null && context != null)
                context.addInCache(fileName, uri, bmp);
        } else if (uri != null && uri.startsWith("http")) {
            try {
                Log.i(TAG, "+++Download from net" + uri + "," + fileName );
                if (fileName != null && !fileName.equals("")) {
                    ImageDownloader.downloadAndSaveFile(uri, fileName, null);
                    if (cover)
                        bmp = ImageDownloader.openCover(fileName);
                    else
                        bmp = ImageDownloader.openBitmapFromUri(fileName, 0, false);
                } else
                    bmp = readBitmapFromNetwork(new URL(uri));

                Log.i(TAG, "+++Downloaded " + bmp );
                if (bmp != null && context != null)
                    context.addInCache(fileName, uri, bmp);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                bmp = null;
            }
        } else {
            // A file name that does not exist, with no URI, leaves nothing to load.
            if (fileName != null && uri == null)
                bmp = null;
            else {
                Log.i(TAG, "+++Open from disk" + uri + "," + fileName );
                if (cover)
                    bmp = ImageDownloader.openCover(uri);
                else
                    bmp = ImageDownloader.openBitmapFromUri(uri, 0, false);

                if (bmp != null && context != null)
                    context.addInCache(fileName, uri, bmp);
            }
        }

        return bmp;
    }

    /**
     * Returns the bitmap directly on a cache hit, without calling the listener; when it queues a
     * request it returns null and the result arrives only through the listener.
     */
    public Bitmap loadImage(String uri, String fileName, ImageDownloader.OnImageLoadedListener l) throws MalformedURLException {
        Bitmap bmp;
        WeakReference<Bitmap> w = getFromCache(fileName, uri);
        if (w != null) {
            bmp = w.get();
            if (bmp != null)
                return bmp; //Already in cache
            // A stale reference triggers pruning of all cleared entries before the request is
            // queued.
            removeFromCache(); //Clear reference
        }

        android.util.Log.d(TAG, "Cached images: " + CacheSrc.size() + " : " + CacheDst.size());
        QueueItem item = new QueueItem();
        item.loadUri = uri;
        item.saveUri = fileName;
        item.listener = l;
        synchronized (this) {
        Queue.add(item);
        // A Thread cannot be started twice, so a worker that found the queue empty is
        // replaced.
        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
        else if (thread.getState() == Thread.State.TERMINATED || !running) {
            thread = new Thread(runner);
            thread.start();
        }
        running = true;
        }

        return null;
    }

    /**
     * Returns null when the connection fails or the data cannot be decoded; both streams are
     * closed in every case.
     */
    public static Bitmap readBitmapFromNetwork(URL url) {

	    InputStream in = null;
	    BufferedInputStream buf = null;
	    Bitmap bitmap = null;
	    try {
	        URLConnection conn = url.openConnection();
	        conn.connect();

	        in = conn.getInputStream();
	        buf = new BufferedInputStream(in);

	        bitmap = BitmapFactory.decodeStream(buf);

	    } catch (MalformedURLException e) {
	        Log.e(TAG, "Bad ad URL", e);
	    } catch (IOException e) {
	        Log.e(TAG, "Could not get remote ad image", e);
	    } finally {
	        try {
	            if (in != null) {
	                in.close();
	            }
	            if (buf != null) {
	                buf.close();
	            }
	        } catch (IOException e) {
	            Log.w(TAG, "Error closing stream.");
	        }
	    }
	    return bitmap;
	}

	/**
	 * One pending request: where to load from, where to save, and whom to notify.
	 */
	private final class QueueItem {
        public ImageDownloader.OnImageLoadedListener listener;
        public String loadUri;
        public String saveUri;
    }
}
