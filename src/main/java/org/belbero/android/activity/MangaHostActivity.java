/*
 * Shows one library manga, identified by the manga_id and title query parameters of the launching
 * URI. The activity finishes when no usable id is found. Otherwise loader 0 fetches the manga by
 * id, and onLoadFinished checks that the manga's parser still exists and is not deleted before
 * loadFragments passes the manga to the info and chapters fragments, which are found by tag. The
 * layout decides between a ViewPager with a title indicator and a TabHost. The static openManga
 * and openMangaFromService build the same URI through UriHelper, so every entry point arrives with
 * the same query parameters.
 */
package org.belbero.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.adapters.MangaCategoryAdapter;
import org.belbero.android.adapters.MangaCategoryAdapter.ViewCategoryItem;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.fragments.BaseMangaFragment;
import org.belbero.android.fragments.ChaptersFragment;
import org.belbero.android.helpers.MangaAsyncLoader;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.service.SyncService;
import org.belbero.android.sys.UriHelper;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.android.ViewHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaHostActivity extends SecondActivity implements
		LoaderManager.LoaderCallbacks<MangaAsyncLoader.WrapResult> {

	public static final String TAG = "MangaHostActivity";

	public static final int REQUEST_CODE = 506;

	private ViewPager mPager;
	private TitlePageIndicator mTitleIndicator;

	// index of the tab shown first
	private int mCurrentTab = 2;

	private BaseMangaFragment mInfoFragment;
	ChaptersFragment mChaptersFragment;

	/**
	 * Long.MAX_VALUE acts as the "no id" marker; it is both the initial value and the fallback
	 * used when parsing the query parameter.
	 */
	private long requestMangaId = Long.MAX_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manga_host);
		View v = findViewById(R.id.sliding_panel);
		if (v instanceof SlidingPaneLayout) {
			((SlidingPaneLayout) v).setShadowResource(R.drawable.shadow);
		}

		String title = null;
		Uri data = getIntent().getData();
		if (data != null) {
			// A missing or unparsable manga_id leaves the marker in place, so the check below
			// finishes the activity.
			requestMangaId = GlobalTypeUtils.getLongDef(
					data.getQueryParameter("manga_id"), Long.MAX_VALUE);
			title = data.getQueryParameter("title");
		}

		if (requestMangaId == Long.MAX_VALUE) {
			Log.d(TAG, "Manga ID is null");
			// Return right after finish so that no loader is started and no views are set up for
			// an activity that is closing.
			finish();
			return;
		}
		Log.d(TAG, "LoaderCursor->initLoader");

		// Starts or reattaches loader 0; its result arrives in onLoadFinished, which reads the
		// fragment fields assigned in finishActivityCreate.
		getSupportLoaderManager().initLoader(0, null, this);

		if (savedInstanceState != null) {
			// Has to run before finishActivityCreate, because initFlowTab reads mCurrentTab to
			// choose the first visible page.
			mCurrentTab = savedInstanceState.getInt("tab", mCurrentTab);
		}

		finishActivityCreate(title);
	}

	/**
	 * Each step is guarded, so a layout that lacks the indicator or one of the fragments simply
	 * skips that part; the import toast is only a notice and does not stop loading.
	 */
	void loadFragments(MangaItem manga) {
		if (SyncService.isMangaImporting(manga)) {
			Toast.makeText(mApp.getApplicationContext(),
					"This manga is still in importing queue...",
					Toast.LENGTH_LONG).show();
		}

		if (mTitleIndicator != null) {
			mTitleIndicator.setBackgroundColor(manga.accentColor);

		}

		if (mInfoFragment != null)
			mInfoFragment.loadManga(manga);

		if (mChaptersFragment != null)
			mChaptersFragment.loadManga(manga);
	}

	void finishActivityCreate(String title) {
		mActionBar.setTitle(title);

		mPager = (ViewPager) findViewById(R.id.viewpager);
		// Layouts that contain a ViewPager get the swipeable indicator tabs, and any other layout
		// falls back to the TabHost.
		if (mPager != null) {
			initFlowTab();
		} else {
			initOldTab();
		}

		// Fragments are looked up by tag from the inflated layout rather than created here, so
		// both tags must exist in every layout variant for data to reach them.
		mInfoFragment = (BaseMangaFragment) getSupportFragmentManager()
				.findFragmentByTag("fragm_info");
		mChaptersFragment = (ChaptersFragment) getSupportFragmentManager()
				.findFragmentByTag("fragm_chapters");
	}

	private void initFlowTab() {
		if (mPager != null) {
			// A limit of 4 keeps both pages alive while swiping, so neither page's views are
			// destroyed.
			mPager.setOffscreenPageLimit(4);

			mTitleIndicator = (TitlePageIndicator) findViewById(R.id.title_indicator);
			LayoutInflater li = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Pages are appended to lst after it has been handed to the adapter but before
			// setAdapter, so the pager sees both pages from its first layout pass.
			ArrayList<ViewCategoryItem> lst = new ArrayList<MangaCategoryAdapter.ViewCategoryItem>();
			MangaCategoryAdapter adapter = new MangaCategoryAdapter(mActivity,
					lst);

			ViewCategoryItem item = addFlowTab(li,
					R.string.manga_host_description, R.layout.host_info);
			lst.add(item);

			item = addFlowTab(li, R.string.manga_host_chapters,
					R.layout.host_chapters);
			lst.add(item);

			mPager.setAdapter(adapter);

			// The indicator has to be bound to the pager before setCurrentItem, since it selects
			// the page through that pager.
			mTitleIndicator.setViewPager(mPager);

			mTitleIndicator.setCurrentItem(mCurrentTab);
		}
	}

	void initOldTab() {
		TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec tab = null;
		tab = mTabHost.newTabSpec("info");
		tab.setContent(R.id.fragm_manga_info_land);
		tab.setIndicator(getString(R.string.manga_host_description));
		mTabHost.addTab(tab);

		tab = mTabHost.newTabSpec("chapters");
		tab.setContent(R.id.fragm_chapters_land);
		tab.setIndicator(getString(R.string.manga_host_chapters));
		mTabHost.addTab(tab);
		// Selects index 1, the chapters tab, since tabs are numbered in the order they were added.
		mTabHost.setCurrentTab(1);
	}

	ViewCategoryItem addFlowTab(LayoutInflater li, int titleRes, int layout) {
		ViewCategoryItem item = new ViewCategoryItem(new CategoryItem(
				getString(titleRes)));

		// Inflated with no parent; the adapter takes the root view as the page content.
		item.rootView = li.inflate(layout, null);
		return item;
	}

	@Override
	public Loader<MangaAsyncLoader.WrapResult> onCreateLoader(int id,
			Bundle args) {
		// Switches to the empty/loading view, and onLoadFinished switches it back.
		ViewHelper.beginSetEmptyView(mActivity);
		Loader<MangaAsyncLoader.WrapResult> loader = new MangaAsyncLoader(
				mActivity, mApp, requestMangaId, null, Long.MAX_VALUE);
		return loader;

	}

	@Override
	public void onLoadFinished(
			Loader<MangaAsyncLoader.WrapResult> mangaItemLoader,
			MangaAsyncLoader.WrapResult manga) {
		ViewHelper.endSetEmptyView(mActivity);
		if (manga != null) {
			// The manga's parserId is resolved to a locally registered parser; a missing or
			// deleted parser means the source site can no longer be read, so the screen closes
			// with a toast instead of loading.
			ParserClass parser = mApp.Parsers
					.getParserByLocalId(manga.manga.parserId);
			if (parser == null || parser.deleted) {
				// The parser's own deletion message is prepended only when a parser entry exists.
				String message = parser == null ? "" : parser.deletedMessage;
				Toast.makeText(
						mApp,
						message
								+ " This Magnga Site (id="
								+ manga.manga.parserId
								+ ") was Deleted from application! You may delete this manga from your Library!",
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				loadFragments(manga.manga);
			}
		}
	}

	@Override
	public void onLoaderReset(
			Loader<MangaAsyncLoader.WrapResult> mangaItemLoader) {
		Log.d(TAG, "LoaderCursor->onLoaderReset");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void openManga(Activity activity, long mangaId,
			String mangaName, View view) {
		// view may be null, as MangaInfoActivity passes; in that case there is no cover and the
		// plain animated start is used.
		ImageView imgView = null;
		Uri uri = UriHelper.makeShowMangaUri(mangaId, mangaName);
		if (view != null) {
			imgView = (ImageView) view.findViewById(R.id.cover_image);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The thumbnail scale-up transition needs API 16, the classic library preference, and a
		// cover ImageView that holds a BitmapDrawable; any other case takes the else branch.
		if (MangaShelveAdapter.PrefLibraryClassic && Build.VERSION.SDK_INT >= 16
				&& imgView != null
				&& imgView.getDrawable() instanceof BitmapDrawable) {
			Bundle b = null;
			Bitmap bmp = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
			if (bmp != null) {
				ActivityOptions options = ActivityOptions
						.makeThumbnailScaleUpAnimation(view, bmp, 0, 0);
				b = options.toBundle();
			}
			// If the bitmap is null, b stays null and the activity starts without transition
			// options.
			activity.startActivityForResult(intent, REQUEST_CODE, b);
		} else {
			// The anim_appear extra and startAnim together provide the fallback transition when no
			// thumbnail animation is possible.
			intent.putExtra("anim_appear", true);
			activity.startActivityForResult(intent, REQUEST_CODE);
			startAnim(activity, intent);
		}
	}

	public static void openMangaFromService(Context context, long mangaId,
			String mangaName) {
		Uri uri = UriHelper.makeShowMangaUri(mangaId, mangaName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK is required to start an activity from a non-Activity context such as a service;
		// CLEAR_TOP removes any activities above an existing instance instead of stacking a new
		// one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

}
