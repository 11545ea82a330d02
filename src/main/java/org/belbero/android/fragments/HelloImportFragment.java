/*
 * Imports manga and their chapters from content providers exposed by the lite or full package of
 * another installed app. Each import button is shown only when its package is installed. A click
 * starts ImportTask on a background thread. The task walks the mangas cursor, queries the chapters
 * of each manga and inserts the result into the app database while a progress dialog tracks it.
 * When it finishes, a toast reports the counts, the global item list is reloaded and both buttons
 * are disabled.
 */
package org.belbero.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.HelloActivity;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.common.AppUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class HelloImportFragment extends Fragment implements HelloActivity.OnHelloPageListener, View.OnClickListener
{


	/**
	 * Provider authorities follow the same pattern as the package names below: the full variant is
	 * the lite name plus ".full".
	 */
	private static final String CONTENT_URI_PATH_LITE = "org.welvovan.provider.mangawatchman";
	private static final String CONTENT_URI_PATH_FULL = CONTENT_URI_PATH_LITE+".full";
	public static final String MANGAWATCHMAN_LITE = "org.welvovan.mangawatchman";
	public static final String MANGAWATCHMAN_FULL = MANGAWATCHMAN_LITE+".full";
	
	private Button importButtonFull;
	private Button importButtonLite;
	ApplicationEx app;
	ImportTask importTask;
	FragmentActivity activity;


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
        app = (ApplicationEx)activity.getApplication();
        View content = inflater.inflate(R.layout.import_page, null);
        assert content != null;
        
        importButtonFull = (Button)content.findViewById(R.id.import_button_full);
        importButtonLite = (Button)content.findViewById(R.id.import_button_lite);
        
        importButtonFull.setOnClickListener(this);
        importButtonLite.setOnClickListener(this);
        
        boolean installedFull = AppUtils.appInstalledOrNot(app, MANGAWATCHMAN_FULL);
        boolean installedLite = AppUtils.appInstalledOrNot(app, MANGAWATCHMAN_LITE);
		// A button for a package that is not installed is removed from the layout. If neither
		// package is installed the page shows no button, and onAllowNext still returns true.
		importButtonFull.setVisibility(installedFull ? View.VISIBLE : View.GONE);
        importButtonLite.setVisibility(installedLite ? View.VISIBLE : View.GONE);
        
        return  content;
		
	}


	@Override
	public void onSelect() {
		
	}


	@Override
	public boolean onAllowNext(AppUtils.OnCallback callback) {
		return true;
	}

	


	@Override
	public void onClick(View v) {
    	// Ignores clicks while an import is running. A finished or cancelled task is simply
    	// replaced.
    	if (importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	// The full button selects the full provider, and any other clicked view selects the lite
    	// one.
    	importTask = new ImportTask(v.getId() == R.id.import_button_full);
    	// From API 11, execute() runs tasks serially, so the thread pool executor is requested
    	// explicitly.
    	if (Build.VERSION.SDK_INT >= 11) {
    		importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		importTask.execute();
    	}

	}

	
	class ImportTask extends AsyncTask<Void,Integer,Void> {
		
		final boolean fromFull;
		/**
		 * count is incremented for every row read, including rows later counted as errors.
		 */
		int count;
		int success = 0;
		int errors = 0;
		ProgressDialog progressDialog;

		public ImportTask(boolean fromFull) {
			super();
			this.fromFull = fromFull;
			progressDialog = AppUtils.progressDialog(activity, 1, "Import manga from old version BelbeRo...", new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Nulling the field on dismiss makes onCancelled and onPostExecute skip a
					// second dismiss.
					progressDialog = null;
				}
			});
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the row total and values[1] the rows done, so after the third of 10
			// manga the bar shows 3 of 10.
			progressDialog.setProgress(0);
			progressDialog.setMax(values[0]);
			progressDialog.setProgress(values[1]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cursor =  activity.getContentResolver().query(getMangaUri(fromFull), null, null, null, null);
			
			try	{
				// A missing cursor or an empty provider ends the task at once, and onPostExecute
				// then reports 0 imported and 0 errors.
				if (cursor == null || !cursor.moveToFirst())
					return null;
				
				int max = cursor.getCount();
				do {
					count++;
					MangaItem mi = MangaItemHelper.CreateMangaItemFromDb(cursor, false, true);
					
					ParserClass parser = app.Parsers.getParserByLocalId(mi.parserId);
					// A manga whose parser is unknown locally counts as an error. Inside a
					// do-while, continue still advances the cursor, but no progress is published
					// for that row.
					if (parser == null) {
						errors++;
						continue;
					}
					
					// The chapters are queried with the provider's manga id, so this must run
					// before mi.id is overwritten two lines below.
					Cursor chaptersCursor = activity.getContentResolver().query(getChaptersUri(fromFull, mi.id), null, null, null, null);
					try {
						mi.id = Long.MAX_VALUE;
						mi.setTitle(mi.Title);
						// A manga with no chapters counts as an error and is not inserted.
						if (chaptersCursor != null && chaptersCursor.moveToFirst()) {
							
							MangaItemHelper.loadChapters(mi, chaptersCursor, true, true);
							
							for (BaseChapterItem chi : mi.Chapters) {
								chi.id = Long.MAX_VALUE;
								// A null title becomes empty, and runs of whitespace collapse to
								// one space: "Ch  1\n" becomes "Ch 1 ".
								if (chi.title == null) chi.title = "";
								chi.setTitle(chi.title.replaceAll("\\s+", " "));
							}
							
							app.DBAdapter.insertManga(mi);
							// The chapter list is emptied after insertion, so the item holds no
							// chapters while the loop goes on.
							mi.Chapters.clear();
							
							success++;
							System.out.println("SUCCESS: " + mi.Title + " " + mi.getMangaLink());
						} else {
							errors++;
							System.out.println("ERROR: " + mi.Title + " " + mi.getMangaLink());
						}
					} finally {
						// The chapter cursor is closed in finally, so it is released even if
						// loading or insertion throws.
						DBAdapter.closeCursor(chaptersCursor);
					}
					
					publishProgress(max, count);
				} while (cursor.moveToNext());
				
				return null;
			} finally {
				DBAdapter.closeCursor(cursor);
			}


		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();
			
			Toast.makeText(app.getApplicationContext(), String.format("Import finished! Success imported %d manga series and %d errors.", success, errors), Toast.LENGTH_LONG).show();
			app.globalData.loadItems();
			
			// Both buttons stay disabled after a finished import, so a second import cannot be
			// started from this page.
			importButtonFull.setEnabled(false);
			importButtonLite.setEnabled(false);
		}
		
		
	}
	
	
	  
    public static Uri getMangaUri(boolean full) {
        return full ? Uri.parse("content://" + CONTENT_URI_PATH_FULL + "/mangas") : Uri.parse("content://" + CONTENT_URI_PATH_LITE + "/mangas");
    }
    
    public static Uri getChaptersUri(boolean full, long mangaId) {
         return full ? Uri.parse("content://" + CONTENT_URI_PATH_FULL + "/chapters/" + String.valueOf(mangaId)) : Uri.parse("content://" + CONTENT_URI_PATH_LITE + "/chapters/" + String.valueOf(mangaId));
    }

    
}
