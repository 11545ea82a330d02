/*
 * Shows information for one manga, which may not be in the library, and handles three entry paths.
 * A URI with the expected host uses its last path segment as a hash: a manga already known under
 * that hash is reopened in MangaHostActivity, and otherwise loader 0 fetches it by hash. Without
 * such a URI, the mangaId extra loads the manga from the database, or, when that extra is absent,
 * the static GlobalManga is used. GlobalManga is set by startInfoActivity, which addManga calls
 * once OpenMangaAsyncTask finishes, so that static field carries the manga between activities.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.fragments.BaseMangaFragment;
import org.belbero.android.helpers.MangaAsyncLoader;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaInfoActivity extends SecondActivity implements
		LoaderManager.LoaderCallbacks<MangaAsyncLoader.WrapResult> {

	public static final String KEY_MANGA_ID = "mangaId";

	public static MangaItem GlobalManga;

	private static final int MANGA_ADD_ID = 1024;

	View emptyView;
	/**
	 * Replaced in onCreate by the database copy or GlobalManga; the hash path sends the loaded
	 * result to the fragment directly instead.
	 */
	private MangaItem manga = MangaItem.CreateMangaItem();

	BaseMangaFragment mInfoFragment;

	private String requestMHash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		Uri data = i.getData();
		setContentView(R.layout.manga_info);

		emptyView = findViewById(R.id.empty_view);
		mInfoFragment = (BaseMangaFragment) getSupportFragmentManager()
				.findFragmentByTag("fragm_info");

		// Intents with no data, or with data for another host, take the else branch.
		if (data != null && data.getHost().equals("reader.example")) {
			List<String> names = data.getPathSegments();
			// When the path has no segments, no loader is started and the empty view stays
			// visible.
			if (names.size() > 0) {
				requestMHash = names.get(names.size() - 1);

				BaseMangaItem mang = mApp.globalData
						.getMangaByMHash(requestMHash);
				if (mang != null) {
					// This screen closes before the library screen opens, so back navigation skips
					// it; the null view makes openManga use its plain animated start.
					finish();
					MangaHostActivity.openManga(this, mang.id, mang.Title, null);
					return;
				}

				getSupportLoaderManager().initLoader(0, null, this);

			}
		} else {
			emptyView.setVisibility(View.GONE);
			manga.id = i.getLongExtra(KEY_MANGA_ID, Long.MAX_VALUE);
			// Long.MAX_VALUE is the getLongExtra default, meaning no id was passed; in that case
			// the manga must come from GlobalManga.
			if (manga.id != Long.MAX_VALUE) {
				Cursor c = mApp.DBAdapter.getMangaCursor(manga.id);
				try {
					if (c.moveToFirst()) {
						manga.loadDb(c, false, false);
					}
				} finally {
					// Runs in finally so the cursor is closed even when loadDb throws.
					DBAdapter.closeCursor(c);
				}
				MangaItemHelper.loadChaptersDB(manga, mApp.DBAdapter, false);
			} else {
				if (GlobalManga == null) {
					finish();
					return;
				}
				manga = GlobalManga;
			}

			mActionBar.setTitle(manga.Title);

			BaseMangaFragment mFrag = (BaseMangaFragment) getSupportFragmentManager()
					.findFragmentByTag("fragm_info");

			mFrag.loadManga(manga);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns true only when an open task was started; a manga whose id is already set is treated
	 * as installed, and only a toast is shown.
	 */
	public static boolean addManga(final Activity activity, MangaItem manga) {
		boolean wasAnimated = false;
		ApplicationEx application = (ApplicationEx) activity.getApplication();
		if (manga.id != Long.MAX_VALUE) {
			Toast.makeText(application,
					"Manga \"" + manga.Title + "\" already installed",
					Toast.LENGTH_SHORT).show();
		} else {

			final ProgressDialog dialog = new ProgressDialog(activity);
			final OpenMangaAsyncTask opener = new OpenMangaAsyncTask(
					application, new OpenMangaAsyncTask.OnOpenProcessListener() {

						@Override
						public void onStart() {
							dialog.setMessage("Open manga...");
							dialog.show();
						}

						@Override
						public void onFinnish(MangaItem manga, String cachePath) {
							dialog.dismiss();
							if (manga != null) {
								manga.syncReaded();
								// The opened manga and its cache path reach the new info screen
								// through startInfoActivity, with MANGA_ADD_ID as the request code
								// for the caller's result handling.
								startInfoActivity(activity, manga, cachePath,
										MANGA_ADD_ID);
							}
						}
					});

			opener.execute(manga);

			wasAnimated = true;
		}

		return wasAnimated;
	}

	@Override
	public Loader<MangaAsyncLoader.WrapResult> onCreateLoader(int id,
			Bundle args) {
		// Loads by hash alone, passing Long.MAX_VALUE as the "no id" value, the opposite of
		// MangaHostActivity, which loads by id.
		Loader<MangaAsyncLoader.WrapResult> loader = new MangaAsyncLoader(this, mApp,
				Long.MAX_VALUE, requestMHash, Long.MAX_VALUE);
		return loader;

	}

	@Override
	public void onLoadFinished(
			Loader<MangaAsyncLoader.WrapResult> mangaItemLoader,
			MangaAsyncLoader.WrapResult result) {
		if (result != null) {

			emptyView.setVisibility(View.GONE);
			ParserClass parser = mApp.Parsers
					.getParserByLocalId(result.manga.parserId);
			if (parser == null || parser.deleted) {
				String message = parser == null ? "" : parser.deletedMessage;
				Toast.makeText(
						mApp,
						message
								+ " This Manga Site was Deleted from application! You may delete this manga from your Library!",
						Toast.LENGTH_LONG).show();
				finish();
			}
			// Records the cover cache file and the cache_add flag on this activity's own intent,
			// next to the loaded manga.
			Intent lastIntent = getIntent();
			lastIntent.putExtra("cache_logo",
					result.manga.getCoverFileForCache());
			lastIntent.putExtra("cache_add", true);

			mInfoFragment.loadManga(result.manga);

		}
	}

	@Override
	public void onLoaderReset(
			Loader<MangaAsyncLoader.WrapResult> mangaItemLoader) {

	}

	public static void startInfoActivity(Activity activity, MangaItem manga,
			String cacheFile, int requestCode) {
		// Must be set before starting, because the intent carries no mangaId extra and onCreate
		// then falls back to GlobalManga.
		MangaInfoActivity.GlobalManga = manga;

		Intent i = new Intent(activity.getApplicationContext(),
				MangaInfoActivity.class);

		i.putExtra("cache_logo", cacheFile);
		i.putExtra("cache_add", true);
		i.putExtra("anim_appear", true);
		activity.startActivityForResult(i, requestCode);
		startAnim(activity, i);
	}

	public static void startInfoActivity(Activity activity, String url) {
		Intent i = new Intent(activity.getApplicationContext(),
				MangaInfoActivity.class);
		// Setting the URL as data sends onCreate down the hash branch when the host matches.
		i.setData(Uri.parse(url));
		i.putExtra("cache_add", true);
		i.putExtra("anim_appear", true);
		activity.startActivity(i);
		startAnim(activity, i);
	}
}
