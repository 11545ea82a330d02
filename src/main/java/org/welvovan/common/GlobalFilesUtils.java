/*
 * File-system helpers: name checks and cleanup, whole-file writes and reads, recursive delete and
 * move, stream and file copying with optional progress, and path splitting. copyFile is the core:
 * move calls it for each file, and copyFile falls back to copy for small files. closeQuietly is
 * used by these and other helpers to release streams in finally blocks. Failures are mostly
 * reported as false or null, with the stack trace printed, rather than thrown; copy and
 * getStringFromFile are the methods that throw IOException.
 */
package org.welvovan.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;

public class GlobalFilesUtils
{

    /**
     * One shared list for isValidName and createValidFileName, so a name cleaned by the latter
     * always passes the former.
     */
    static private final char[] ILLEGAL_CHARACTERS =
            {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', '\u201d', ':' };

    public static boolean isValidName(String fileName)
    {
        for (char c : ILLEGAL_CHARACTERS)
            if (fileName.indexOf(c) >= 0)
                return false;
        return true;
    }

    /**
     * Newest first: a later lastModified sorts earlier, equal times compare as 0.
     */
    public static Comparator<File> FileComparatorByDate = new Comparator<File>()
    {
        @Override
        public int compare(File object1, File object2)
        {
            long d1 = object1.lastModified();
            long d2 = object2.lastModified();
            return d1 > d2 ? -1 : (d1 < d2 ? 1 : 0);
        }
    };

    /**
     * Replaces each listed character with '_', e.g. "a:b?c" becomes "a_b_c".
     */
    public static String createValidFileName(String fileName)
    {
        String file_name = fileName;
        for (char c : ILLEGAL_CHARACTERS)
            if (file_name.indexOf(c) >= 0)
                file_name = file_name.replace(c, '_');
        return file_name;
    }

    public static void createDirIfNotExist(String dirPath)
    {
        File dir = new File(dirPath);
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * Returns false without writing when the path is a directory, or the file exists and
     * rewriteIfExist is false. Each line is written with "\n" after it, so the file ends with a
     * newline.
     */
    public static boolean saveToFile(String fileName, ArrayList<String> lines, boolean rewriteIfExist)
    {
        boolean result = false;
        File file = new File(fileName);
        if (!file.isDirectory())
        {
            if (rewriteIfExist || !file.exists())
            {
                FileWriter fileWriter = null;
                try
                {
                    fileWriter = new FileWriter(file);
                    for (String line : lines)
                    {
                        fileWriter.write(line + "\n");
                    }
                    result = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    closeQuietly(fileWriter);
                }
            }
        }
        return result;
    }

    /**
     * Same rules as the line-list overload, but writes the content as-is with no added newline.
     */
    public static boolean saveToFile(File file, StringBuilder content, boolean rewriteIfExist)
    {
        boolean result = false;
        if (!file.isDirectory())
        {
            if (rewriteIfExist || !file.exists())
            {
                FileWriter fileWriter = null;
                try
                {
                    fileWriter = new FileWriter(file);
                    fileWriter.write(content.toString());
                    result = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    closeQuietly(fileWriter);
                }
            }
        }
        return result;
    }


    /**
     * Null is ignored and an IOException from close is printed, not thrown, so it is safe inside
     * finally blocks.
     */
    public static void closeQuietly(Closeable in)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth first so each directory is empty before its own delete. Nothing is
     * deleted unless listFiles returns an array, which it does for directories.
     */
    public static void deleteDirectory(File directory)
    {
        if (directory != null && directory.exists())
        {
            File[] files = directory.listFiles();
            if (files != null)
            {
                for (File file : files)
                    if (file.isDirectory())
                        deleteDirectory(file);
                    else
                        file.delete();

                directory.delete();
            }
        }
    }

    private static final int BUFFER_SIZE = 1024;

    /**
     * Copies until end of stream in 1 KB chunks; neither stream is closed or flushed here.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while (-1 != (read = input.read(buffer)))
            output.write(buffer, 0, read);
    }

    /**
     * Text after the last dot; a dot at position 0 or no dot gives "", e.g. "a.tar.gz" gives "gz"
     * and ".hidden" gives "".
     */
    public static String getFileExt(String file)
    {
        int rem = file.lastIndexOf(".");
        return (rem <= 0) ? "" : file.substring(rem + 1);
    }

    /**
     * Strips the extension only when the last dot comes after the last separator and is not first:
     * "/a/b.c/file" stays unchanged because its dot lies in a folder name.
     */
    public static String getFileName(String path)
    {
        final int sep = path.lastIndexOf(".");
        return sep > 0 && sep > path.lastIndexOf(File.separatorChar) ? path.substring(0, sep) : path;
    }

    public static interface OnCopyProgressListener
    {
        void onStartFile(String name);

        void onProgress(long currentRead, long total);
    }

    public static boolean copyFile(String sourceFileName, String destFileName, boolean rewriteIfExist,
                                   OnCopyProgressListener listener)
    {
        boolean result = false;
        File sourceFile = new File(sourceFileName);
        File destFile = new File(destFileName);
        File dest_dir = destFile.getParentFile();

        // Skips silently (result false) when the source is missing, the destination has no parent,
        // or it exists and rewriteIfExist is false.
        if (sourceFile.exists() && dest_dir != null && (rewriteIfExist || !destFile.exists()))
        {
            if (!dest_dir.exists())
                dest_dir.mkdirs();

            if (listener != null)
                listener.onStartFile(sourceFile.getName());

            InputStream in = null;
            OutputStream out = null;
            try
            {
                long fileSize = sourceFile.length();
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(destFile);

                // Small files or no listener take the plain copy with no onProgress calls;
                // onStartFile has already been sent.
                if (listener == null || fileSize < 100000)
                {
                    copy(in, out);
                }
                else
                {
                    // report progress roughly every percent of the file
                    long readBytes = 0;
                    byte[] buffer = new byte[1024];
                    int len;
                    // For 200000 bytes the step is 2000, so onProgress fires when readBytes first
                    // reaches 2000, 4000 and so on.
                    long step = fileSize / 100;
                    long threshold = step;
                    while ((len = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, len);
                        readBytes += len;
                        if (readBytes >= threshold)
                        {
                            threshold += step;
                            listener.onProgress(readBytes, fileSize);
                        }
                    }
                }
                out.flush();
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
        return result;
    }

    /**
     * Moves by copying and then deleting the source, recursing into subdirectories. A copy of a
     * single file that fails returns false at once and keeps the source; within a directory a
     * failed file is left behind and the loop goes on.
     */
    public static boolean move(String sourceDir, String destDir, OnCopyProgressListener listener)
    {
        boolean result = false;

        File sourceFile = new File(sourceDir);
        File destFile = new File(destDir);
        String destFileName = destFile.getAbsolutePath();
        if (sourceFile.exists())
        {
            File parentFile = destFile.getParentFile();
            if (parentFile != null && !parentFile.exists())
                parentFile.mkdirs();

            if (sourceFile.isDirectory())
            {
                File[] files = sourceFile.listFiles();
                for (File file : files)
                {
                    String src = file.getAbsolutePath();
                    // addPathSlash joins the child name onto the destination path.
                    String dst = GlobalLinksUtils.addPathSlash(destFileName) + file.getName();
                    if (file.isDirectory())
                    {
                        move(src, dst, listener);
                    }
                    else
                    {
                        if (copyFile(src, dst, true, listener))
                            file.delete();
                    }
                }
            }
            else
            {
                if (!copyFile(sourceDir, destDir, true, listener))
                    return false;
                sourceFile.delete();
            }

            // Removes the source directory once its children are gone. For a single file, it was
            // already deleted above. A directory still there holds files that could not be moved.
            sourceFile.delete();
            result = !sourceFile.exists();
        }
        return result;
    }

    /**
     * A ".*" wildcard extension is checked as ".jpg".
     */
    public static boolean existBitmap(String fileName)
    {
        if (fileName.endsWith(".*"))
            fileName = fileName.replace(".*", ".jpg");

        File file = new File(fileName);
        return file.isFile() && file.exists();
    }

    /**
     * Returns null for a missing path or a directory; otherwise the whole file as one string.
     */
    public static String getStringFromFile(File file) throws IOException
    {
        if (file.exists() && !file.isDirectory())
        {
            StringBuilder content = new StringBuilder();
            char[] buf = new char[256];
            FileReader fileReader = new FileReader(file);
            int n;
            while ((n = fileReader.read(buf)) > 0)
                content.append(buf, 0, n);
            fileReader.close();
            return content.toString();
        }
        return null;
    }

}
