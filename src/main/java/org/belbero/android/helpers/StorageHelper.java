package org.belbero.android.helpers;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.parser.ParserClass;

/**
 * The app's folders. Everything lives under the app's external files folder, or its internal
 * one when there is no external storage; every path ends with "/". A manga is kept in
 * storage root + parser folder + Uniq + "/".
 */
public class StorageHelper {
    public static String MainAppDir;
    public static String ZipDir;
    public static String BackupDir;
    public static String CoversDir;
    public static String CacheDir;
    public static String ParserDir;
    public static String TempDir;
    public static String CharsPhotoDir;
    /** Where the file browser starts: the external storage root. */
    public static File MainStorageDir;
    /** The number of fixed storages at the head of getStoreDirs(); AdditionalDirs follow. */
    public static int storageCount;
    /** Folders the user added for keeping manga; saved by PrefsStoreHelper as toString(). */
    public static final ArrayList<String> AdditionalDirs = new ArrayList<String>();

    public static class FolderStorage {
        public enum Kind {none, external, internal, additional}

        public final String name;
        public final String path;
        private final Kind kind;

        public FolderStorage(String name, String path, Kind kind) {
            this.name = name;
            this.path = path;
            this.kind = kind;
        }

        /**
         * The path and its free space, e.g. "/sdcard/manga/ (1024.00 Mb free)".
         */
        public String text() {
            return kind == Kind.none ? "" : path + " (" + AppUtils.getSizeString(new File(path).getFreeSpace()) + " free)";
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final ApplicationEx app;
    private final String internalDir;

    public StorageHelper(ApplicationEx app) {
        this.app = app;
        internalDir = GlobalLinksUtils.addPathSlash(app.getFilesDir().getAbsolutePath());
        File external = app.getExternalFilesDir(null);
        MainAppDir = external != null ? GlobalLinksUtils.addPathSlash(external.getAbsolutePath()) : internalDir;
        ZipDir = MainAppDir + "zip/";
        BackupDir = MainAppDir + "backup/";
        CoversDir = MainAppDir + "covers/";
        CacheDir = MainAppDir + "cache/";
        ParserDir = MainAppDir + "parsers/";
        TempDir = MainAppDir + "temp/";
        CharsPhotoDir = MainAppDir + "chars/";
        MainStorageDir = Environment.getExternalStorageDirectory();
        storageCount = external != null ? 2 : 1;
    }

    /**
     * The storage root, where the parser folders are.
     */
    public static String getAppDir() {
        return MainAppDir;
    }

    /**
     * Creates the folders; called once the preferences (and AdditionalDirs) are loaded.
     */
    public void initStorage() {
        for (String dir : new String[]{ZipDir, BackupDir, CoversDir, CacheDir, ParserDir, TempDir, CharsPhotoDir})
            GlobalFilesUtils.createDirIfNotExist(dir);
    }

    /**
     * The main storage (and the internal one when the main one is external), then AdditionalDirs.
     */
    public List<FolderStorage> getStoreDirs() {
        ArrayList<FolderStorage> dirs = new ArrayList<FolderStorage>();
        if (storageCount == 1) {
            dirs.add(new FolderStorage("Internal storage", internalDir, FolderStorage.Kind.internal));
        } else {
            dirs.add(new FolderStorage("External storage", MainAppDir, FolderStorage.Kind.external));
            dirs.add(new FolderStorage("Internal storage", internalDir, FolderStorage.Kind.internal));
        }
        for (String dir : AdditionalDirs)
            dirs.add(new FolderStorage(new File(dir).getName(), GlobalLinksUtils.addPathSlash(dir), FolderStorage.Kind.additional));
        return dirs;
    }

    /**
     * Puts the manga in the main storage: root + parser folder + Uniq + "/". With createDir the
     * folder is made at once.
     */
    public void setMangaDir(ParserClass parser, MangaItem manga, boolean createDir) {
        manga.setDirectory(GlobalLinksUtils.addPathSlash(MainAppDir + parser.getDirectoryName()) + manga.Uniq + "/");
        if (createDir)
            GlobalFilesUtils.createDirIfNotExist(manga.Directory);
    }

    /**
     * Empties the folder archives are unpacked into.
     */
    public void clearZip() {
        GlobalFilesUtils.deleteDirectory(new File(ZipDir));
        GlobalFilesUtils.createDirIfNotExist(ZipDir);
    }
}
