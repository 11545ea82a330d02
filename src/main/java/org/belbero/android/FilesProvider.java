package org.belbero.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.belbero.android.helpers.StorageHelper;

/**
 * Lets other processes, such as the launcher showing a widget, read the app's image files:
 * content://org.belbero.android.files/path/to/file. Images in the storage folders open read-only;
 * other files are refused.
 */
public class FilesProvider extends ContentProvider {
    public static final String AUTHORITY = "org.belbero.android.files";

    public static Uri getContentUri(String filePath) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(filePath).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)") || !isInStorage(path))
            throw new FileNotFoundException(String.valueOf(path));
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Whether the file, links resolved, lies in one of the manga storage folders or on the shared
     * storage, where the mangas opened from the SD card are.
     */
    private boolean isInStorage(String path) {
        try {
            String file = new File(path).getCanonicalPath();
            for (StorageHelper.FolderStorage dir : ((ApplicationEx) getContext().getApplicationContext()).storageHelper.getStoreDirs())
                if (file.startsWith(new File(dir.path).getCanonicalPath() + File.separator))
                    return true;
            return file.startsWith(StorageHelper.MainStorageDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
