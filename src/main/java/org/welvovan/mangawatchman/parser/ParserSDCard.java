/*
 * Serves manga chapters from local storage. Folders are browsed on disk, and a chapter stored as a
 * zip archive is unpacked into its own folder under zipDir before its pages are listed.
 * makeChapterDir must run first so that a zip chapter's storeDir points there.
 * getCompleteChapterFromZip then extracts the image entries, and clearChapterCahceIfNeeded removes
 * them again.
 */
package org.welvovan.mangawatchman.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

public class ParserSDCard extends BrowserParser {

    public static final long ID = 5376L;
    String zipDir;
    static final String TAG = ParserSDCard.class.getSimpleName();

    public ParserSDCard(String name, int image_id, String zipDir) {
        super(name, "", "", ID, image_id);
        this.zipDir = zipDir;

    }

    @Override
    public String getDirectoryName() {
        return "";
    }

    @Override
    protected boolean getCompleteChapterFromZip(BaseChapterItem chItem, ArrayList<PageItem> pages) {
        // Everything under zipDir is removed before extracting, so a previously unpacked chapter
        // has to be extracted again the next time it is opened.
        GlobalFilesUtils.deleteDirectory(new File(zipDir));

        File f = new File(chItem.storeDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        f = new File(chItem.linkDir);

        if (!f.exists()) {
            return false;        }

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(f));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Entry names are lowercased and their folder separators become spaces, which
                // flattens nested entries into one directory: "Vol1/P01.JPG" is stored as "vol1
                // p01.jpg". The extension match below runs on this lowercased name.
                String path = ze.getName().toLowerCase();
                path = path.replace('/', ' ');

                boolean found = false;
                for (String s : SUPPORTED_FILES) {
                    if (path.endsWith(s)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    String fName = chItem.storeDir + path;

                    pages.add(new PageItem(fName, path));

                    File ef = new File(fName);
                    // A name that already exists, such as two entries that flatten to the same
                    // string, is listed as a page again but is not rewritten.
                    if (!ef.exists()) {
                        File efd = ef.getParentFile();
                        if(efd != null) {
                            efd.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(ef);
                        try {
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = zis.read(buffer)) > 0) {
                                fout.write(buffer, 0, len);
                            }
                            fout.flush();
                        } catch (Exception e) {
                            // On a write error the partial file is deleted and its page, which is
                            // the last one added, is dropped from the list.
                            ef.delete();
                            pages.remove(pages.size() - 1);
                        } finally {
                            GlobalFilesUtils.closeQuietly(fout);
                        }
                    }
                }
            }
            zis.closeEntry();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GlobalFilesUtils.closeQuietly(zis);
        }

        return true;
    }

    @Override
    public void clearChapterCahceIfNeeded(BaseMangaItem mi, BaseChapterItem chapter) {
        if(chapter.isZip()) {
            File f = new File(getChapterDirZip(chapter));
            if(f.exists()) {
                GlobalFilesUtils.deleteDirectory(f);
            }
        }
    }

    @Override
    protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem chItem) {
        if (chItem.isZip())
            chItem.setStoreDir(getChapterDirZip(chItem));
        else
            chItem.setStoreDir(chItem.linkDir);
    }

    String getChapterDirZip(BaseChapterItem chItem) {
        // The folder name comes from GlobalLinksUtils.getPageName of the archive path and is
        // appended directly to zipDir, so zipDir needs its own trailing separator.
        return zipDir + GlobalLinksUtils.getPageName(chItem.linkDir) + "/";
    }

    @Override
    public WrapFile getStartDir() {
        return getWrapFile(RootDirectory);
    }

    @Override
    public WrapDir getFromUri(WrapFile file, ContentBrowser.OnWrapFileListener listener) {
        WrapDir result = null;
        File f = new File(file.getFileLink());
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                result = new WrapDir(file);
                // A ".." entry for the parent comes first so the browser can go up; a root has no
                // parent and gets none.
                if (f.getParent() != null) {
                    WrapFile upF = new WrapFile(f.getParentFile());
                    upF.setName("..");
                    result.files.add(upF);
                }
                for (File ff : files) {
                    // Subdirectories are always shown, but plain files only when the listener
                    // accepts the name, so with no listener only folders appear.
                    if (ff.isDirectory()) {
                        result.files.add(new WrapFile(ff));
                    } else {
                        String fileName = ff.getName();
                        if (listener != null && listener.onFileAdd(fileName))
                            result.files.add(new WrapFile(ff));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public long downloadFile(String src, String dst) {
        // Nothing is copied because the file is already local; the source size is returned as the
        // byte count and dst is ignored.
        File f = new File(src);
        return f.length();
    }

    @Override
    public boolean isAuth() {
        return true;
    }

    @Override
    protected WrapFile getWrapFile(String link) {
        return new WrapFile(new File(link));
    }
}
