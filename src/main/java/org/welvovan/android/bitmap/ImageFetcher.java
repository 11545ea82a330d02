package org.welvovan.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import org.welvovan.common.android.ImageDownloader;

/**
 * An ImageWorker for "http..." URLs and "file://" paths: the image is downloaded to a temporary
 * file when needed and decoded scaled down to about the image size.
 */
public class ImageFetcher extends ImageWorker {
    private static final String FILE_SCHEME = "file://";

    private int mImageSize;

    public ImageFetcher(Context context, OnViewWrapperListener wrapper, int imageSize) {
        super(context, wrapper);
        mImageSize = imageSize;
    }

    public void setImageSize(int imageSize) {
        mImageSize = imageSize;
    }

    @Override
    protected Bitmap processBitmap(String data) {
        if (data.startsWith(FILE_SCHEME))
            return decodeSampledBitmap(data.substring(FILE_SCHEME.length()));
        if (!data.startsWith("http"))
            return decodeSampledBitmap(data);

        File temp = null;
        try {
            temp = File.createTempFile("fetch", null, mContext.getCacheDir());
            // 1 means the server sent text instead of an image.
            if (ImageDownloader.downloadAndSaveFile(data, temp.getPath(), null) > 1)
                return decodeSampledBitmap(temp.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (temp != null)
                temp.delete();
        }
        return null;
    }

    /**
     * Doubles the sample size while both decoded sides stay at least the image size, e.g. a 600x800
     * image for size 150 is decoded at 1/4 (150x200).
     */
    private Bitmap decodeSampledBitmap(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int sampleSize = 1;
        while (mImageSize > 0 && options.outWidth / (sampleSize * 2) >= mImageSize && options.outHeight / (sampleSize * 2) >= mImageSize)
            sampleSize *= 2;
        return ImageDownloader.openBitmapFromUri(fileName, sampleSize, true);
    }
}
