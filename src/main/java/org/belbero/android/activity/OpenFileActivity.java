/*
 * Lets the user browse folders and pick an image, an image folder or a zip/cbz archive, and
 * returns the chosen pages to the caller through setResult. onCreate reads the start directory and
 * mode flags from the intent, wires the list, the parent button and the Add/Cancel buttons, then
 * calls openFile. openFile does one of three things: it lists a directory into fItems, it starts
 * UnZipAsyncTask for an archive, or it joins every accepted file in currentDir into a
 * comma-separated page list and finishes. currentDir is static and shared across instances:
 * onCreate reuses it when it is set, and onDestroy resets it. The unzip task shows a progress
 * dialog through LoadingUIProc and extracts images into StorageHelper.ZipDir off the UI thread.
 * When it finds images, it finishes the activity with their paths.
 */
package org.belbero.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.belbero.android.R;
import org.belbero.android.adapters.OpenFileAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;

/**
 * This class is responsible for choosing the zip file or folder. Selected file is
 * prepared for reading.
 */

public class OpenFileActivity extends SecondActivity {
    private static final String TAG = "OpenFileDialog";
    /**
     * Chunk size in bytes for each read from a zip entry in OpenZipArchive.
     */
    private static final int BUFFER = 2048;

    private OpenFileAdapter adapter;
    private ListView lvFiles;
    private ImageButton btParent;
    private TextView tvPath;
    /**
     * The adapter is built on this same list, so adapter.add and adapter.clear change it, and a
     * click position indexes straight into it.
     */
    private ArrayList<File> fItems = new ArrayList<File>();
    /**
     * Static, so a new instance created while it is still set reopens this directory instead of
     * KEY_START_DIR.
     */
    private static File currentDir = null;

    private ProgressDialog progressDialog;
    private UnZipAsyncTask unzipper = null;
    /**
     * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 513;

    /**
     * Intent extra keys: the first and the last two are read in onCreate, and the opened dir and
     * opened file keys are written into the result intent.
     */
    public static final String KEY_START_DIR = "start_dir";
    public static final String KEY_OPENED_DIR = "store_dir";
    public static final String KEY_OPENED_FILE = "open_file";
    public static final String KEY_OPEN_DIR = "open_dir";
    public static final String KEY_OPEN_ARCHIVE = "open_archive";

    private Comparator<File> comparator;

    // accepted extensions (make sure that there are no repeated extensions)
    private ArrayList<String> extImages = new ArrayList<String>() {
        {
            add("jpg");
            add("png");
        }
    };
    /**
     * Files matching these are accepted by the filter only when openArchives is true, and openFile
     * sends any file with one of these extensions to the unzip task.
     */
    private ArrayList<String> extArchive = new ArrayList<String>() {
        {
            add("zip");
            add("cbz");
        }
    };

    /**
     * Records that showDialog was called, so LoadingUIProc(false) only dismisses a dialog that is
     * showing.
     */
    private boolean progress_dialog_show = false;
    /**
     * Folder-picking mode: the filter lists only directories and the Add button returns
     * currentDir.
     */
    private boolean openDir = false;
    private boolean openArchives = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_dialog);

        mActionBar.setTitle(R.string.open_dialog);

        Intent i = getIntent();
        // A missing or empty start directory falls back to the main storage directory.
        String sDir = i.getStringExtra(KEY_START_DIR);
        openDir = i.getBooleanExtra(KEY_OPEN_DIR, openDir);
        openArchives = i.getBooleanExtra(KEY_OPEN_ARCHIVE, openArchives);

        if (GlobalStringUtils.isEmpty(sDir)) {
            sDir = StorageHelper.MainStorageDir.getAbsolutePath();
        }

        lvFiles = (ListView) findViewById(R.id.list_files);
        btParent = (ImageButton) findViewById(R.id.bt_parent);
        tvPath = (TextView) findViewById(R.id.text_path);

        ViewGroup ll_bottom = (ViewGroup) findViewById(R.id.open_dialog_bottom_layout);
        Button addButton = (Button) findViewById(R.id.button_add);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);

        addButton.setOnClickListener(buttonClick);
        cancelButton.setOnClickListener(buttonClick);

        // The Add/Cancel bar appears only in folder mode; otherwise it keeps the visibility set in
        // the layout.
        if (openDir)
            ll_bottom.setVisibility(View.VISIBLE);

        adapter = new OpenFileAdapter(this, R.layout.open_dialog_row, fItems);
        lvFiles.setAdapter(adapter);

        // Case-insensitive name order, used both for the visible listing and for the page order
        // sent back.
        comparator = new Comparator<File>() {
            @Override
            public int compare(File object1, File object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        };

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                openFile(fItems.get(position));
            }

        });

        btParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // openFile hides this button when the directory shown has no parent.
                openFile(currentDir.getParentFile());
            }

        });

        // Prefer the directory left by an earlier instance over the requested start directory.
        if (currentDir == null)
            openFile(new File(sDir));
        else
            openFile(currentDir);
    }

    @Override
    public void onDestroy() {
        // Drops view and task references, and resets the static currentDir so the next launch
        // starts from the intent's directory.
        unzipper = null;
        progressDialog = null;

        adapter = null;
        comparator = null;
        lvFiles = null;
        btParent = null;
        tvPath = null;

        currentDir = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing requests cancellation of a running unzip and closes the progress dialog.
        if (unzipper != null) {
            unzipper.cancel(true);
            LoadingUIProc(false);
        }

        super.onPause();
    }

    // create dialogs (loading file)
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by the platform on the first showDialog(PROGRESS_DIALOG); the result is a spinner
        // with the unzip message.
        switch (id) {
            case PROGRESS_DIALOG:
                this.progressDialog = new ProgressDialog(OpenFileActivity.this);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setMessage(getString(R.string.process_unzip));
                return this.progressDialog;
            default:
                return null;
        }
    }

    View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add:
                    Intent data = new Intent();
                    // Returns the directory currently shown as the picked folder.
                    data.putExtra(KEY_OPENED_DIR, currentDir.getAbsolutePath());

                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case R.id.button_cancel:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }

        }
    };

    /**
     * Hidden names starting with a dot are always rejected, and directories are always accepted.
     * In folder mode every file is rejected. Otherwise the lowercased name is matched by suffix:
     * for example "Cover.JPG" becomes "cover.jpg" and passes, while archive suffixes pass only
     * when openArchives is on.
     */
    FileFilter fileFilter = new FileFilter() {
        public boolean accept(File f) {
            if (!f.getName().startsWith(".")) {
                if (f.isDirectory())
                    return true;
                else if (openDir)
                    return false;
                else {
                    String name = f.getName().toLowerCase(Locale.US); // Change to lower case
                    for (String extension : extImages) { // Iterate all possible extension
                        if (name.endsWith(extension)) // Check that the file end with it
                            return true;
                    }
                    if (openArchives) {
                        for (String extension : extArchive) { // Iterate all possible extension
                            if (name.endsWith(extension)) // Check that the file end with it
                                return true;
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * Directories are listed in place, archive files go to the unzip task, and any other file ends
     * the activity with the page list of its directory.
     */
    private void openFile(File file) {
        Log.i(TAG, "open dir " + file.getName());
        // For a file the listing does not change, so the parent button follows currentDir rather
        // than the tapped file.
        btParent.setVisibility((file.isDirectory() ? file : currentDir).getParentFile() == null ? View.GONE : View.VISIBLE);
        try {
            if (file.isDirectory()) {
                adapter.clear();

                // Set before listing so the path label and the parent button refer to the new
                // directory.
                currentDir = file;
                File[] files = currentDir.listFiles(fileFilter);
                if (files != null) {
                    // Directories are added before files, but the sort below reorders the whole
                    // list by name alone.
                    for (File f : files) {
                        if (f.isDirectory())
                            adapter.add(f);
                    }
                    for (File f : files) {
                        if (!f.isDirectory())
                            adapter.add(f);
                    }

                    Collections.sort(fItems, comparator);
                }
            } else {
                String ext = GlobalFilesUtils.getFileExt(file.getName()).toLowerCase(Locale.US);
                // The extension is lowercased before lookup, so "BOOK.CBZ" is also unpacked.
                if (extArchive.indexOf(ext) >= 0) {
                    unzipper = new UnZipAsyncTask();
                    unzipper.execute(file.getAbsolutePath());
                } else {
                    // idx counts only non-directory entries, so add_idx ends as the tapped file's
                    // position in the pages list.
                    int idx = 0, add_idx = 0;
                    String pages = "";

                    // Re-lists the directory with the same filter and order as the screen. For
                    // example, with a.jpg, B.png and sub/, tapping B.png gives pages
                    // "…/a.jpg,…/B.png" and page_index 1.
                    File[] files = currentDir.listFiles(fileFilter);
                    if (files != null) {
                        ArrayList<File> f_list = new ArrayList<File>();
                        Collections.addAll(f_list, files);
                        Collections.sort(f_list, comparator);

                        for (File f : f_list) {
                            if (!f.isDirectory()) {
                                Log.i(TAG, "Add file: " + f.getName());
                                if (pages.equals(""))
                                    pages += f.getAbsolutePath();
                                else
                                    pages += "," + f.getAbsolutePath();

                                if (f.getName().equals(file.getName())){
                                    add_idx = idx;
                                }

                                idx++;
                            }
                        }

                        Intent data = new Intent();
                        data.putExtra(KEY_OPENED_DIR, GlobalLinksUtils.addPathSlash(currentDir.getAbsolutePath()));
                        data.putExtra("page_index", add_idx);
                        data.putExtra("pages", pages);
                        data.putExtra(KEY_OPENED_FILE, file.getName());

                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        } catch (SecurityException e) {
            // A denied listing leaves an empty list instead of crashing.
            e.printStackTrace();
            Log.i(TAG, "Thrown when a security manager check fails.");
            adapter.clear();
        }
        Log.i(TAG, "finnaly");
        // The label always ends in a slash, so "/sdcard" is shown as "/sdcard/".
        String s_path = currentDir.getAbsolutePath();
        if (s_path.length() > 0 && s_path.charAt(s_path.length() - 1) != '/')
            s_path += "/";

        tvPath.setText(s_path);

        Log.i(TAG, "end");
    }

    /**
     * Runs on the background thread. It clears earlier unpacked files, extracts only png/jpg
     * entries into ZipDir, and returns their paths comma-joined in archive order, for example
     * "…/01.jpg,…/02.jpg". It returns an empty string when there is no image or the first entry
     * fails.
     */
    private String OpenZipArchive(String fileName) {
        Log.i(TAG, "Zip File " + fileName);

        String result = "";

        // Cleared first so pages from a previous archive do not remain in the unpack directory.
        mApp.storageHelper.clearZip();

        String zdir = StorageHelper.ZipDir;

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(fileName));
            ZipEntry ze = null;

            String s_fn;
            byte data[] = new byte[BUFFER];

            do {
                // getNextEntry returns null at the end of the archive, which ends the loop.
                ze = zin.getNextEntry();
                if (ze != null) {
                    Log.i(TAG, ze.getName());
                    if (ze.isDirectory()) {
                        // если это папка, то создаем ее
                        File dir = new File(zdir + ze.getName());
                        dir.mkdirs();
                    } else {
                        // распаковка
                        s_fn = zdir + ze.getName();
                        // The match is on the suffix only and ignores case.
                        if (s_fn.toLowerCase(Locale.US).endsWith("png") || s_fn.toLowerCase(Locale.US).endsWith("jpg")) {
                            Log.i(TAG, "create file " + s_fn);
                            File file = new File(s_fn);
                            // skip entries that would be written outside the unpack directory
                            if (!file.getCanonicalPath().startsWith(new File(zdir).getCanonicalPath() + File.separator))
                                continue;
                            // Creates parent folders that the archive lists no directory entry
                            // for.
                            File dir_par = file.getParentFile();
                            if (dir_par != null && !dir_par.exists())
                                dir_par.mkdirs();

                            FileOutputStream out = new FileOutputStream(s_fn);
                            try {
                                int count;
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive.
                                while ((count = zin.read(data, 0, BUFFER)) != -1)
                                    out.write(data, 0, count);
                            } finally {
                                out.close();
                            }

                            Log.i(TAG, result);
                            // Paths are added only after the entry is fully written.
                            if (result.equals(""))
                                result += s_fn;
                            else
                                result += "," + s_fn;

                            Log.i(TAG, result);
                        }
                    }
                }
            } while (ze != null);
        } catch (ZipException e) {
            // On a corrupt archive, the paths extracted so far are still returned.
            Log.i(TAG, "This runtime exception is thrown by ZipFile and ZipInputStream when the file or stream is not a valid ZIP file.");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even after an exception.
            GlobalFilesUtils.closeQuietly(zin);
        }

        return result;
    }

    /**
     * Loading UI processes
     */
    private void LoadingUIProc(Boolean value) {
        // true shows the progress dialog and false hides it if it is showing.
        if (value) {
            showDialog(PROGRESS_DIALOG);
            progress_dialog_show = true;
        } else {
            if (progress_dialog_show) {
                progress_dialog_show = false;
                try {
                    // dismissDialog throws IllegalArgumentException for a dialog id that was never
                    // shown; it is caught and printed.
                    dismissDialog(PROGRESS_DIALOG);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The class is responsible for asynchronous operation of unzip file
     */
    private class UnZipAsyncTask extends AsyncTaskEx<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // enable dialog
            LoadingUIProc(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the archive's absolute path passed to execute in openFile.
            return OpenZipArchive(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With no images the activity stays open and only the dialog closes; with images the
            // pages start at index 0 under ZipDir.
            if (GlobalStringUtils.isNotEmpty(result)) {
                Intent data = new Intent();
                data.putExtra(KEY_OPENED_DIR, StorageHelper.ZipDir);
                data.putExtra("page_index", 0);
                data.putExtra("pages", result);

                data.putExtra("pages", result);
                setResult(RESULT_OK, data);
                finish();
            }
            LoadingUIProc(false);
        }
    }
}
