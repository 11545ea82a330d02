/*
 * Main screen of the app: it hosts a set of fragment pages in a FragmentTabHost with a hidden tab
 * bar, and the user switches between them from a slide-out drawer menu or the back and search
 * keys. onCreate wires the drawer, restores or creates the menu fragment and builds the pages
 * before showing the first one. The same options switch handles both the action bar menu and the
 * drawer's action items. Backup, restore and duplicate-chapter repair run through tasks or
 * services. Backup and repair block the screen with the progress dialog managed by LoadingUIProc.
 * The broadcast receiver is registered only between onResume and onPause.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.backup.BackUpClass;
import org.belbero.android.fragments.CatalogsFragment;
import org.belbero.android.fragments.CategoryEditDialog;
import org.belbero.android.fragments.DownloadQueueFragment;
import org.belbero.android.fragments.FeedFragment;
import org.belbero.android.fragments.LibraryFragment;
import org.belbero.android.fragments.RecentChaptersFragment;
import org.belbero.android.fragments.SearchFragment;
import org.belbero.android.fragments.SettingsFragment;
import org.belbero.android.fragments.SlideMenuFragment;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.belbero.android.service.SyncService;
import org.belbero.android.service.UpdatingAlarmService;
import org.welvovan.android.bitmap.AsyncTaskEx;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.common.view.ActionMenuItem;
import org.welvovan.common.wrap.WrapMethods;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;

public class MainActivity extends BaseActivity {

	public static final String TAG = "MainActivity";

	public static final String TAB_LIBRARY = "tab_lib";
	public static final String TAB_CATALOGS = "tab_cat";
	public static final String TAB_FEED = "tab_feed";
	public static final String TAB_SETTINGS = "tab_set";
	public static final String TAB_RECIEVE_UPDATE = "tab_upd";
	public static final String TAB_SEARCH = "tab_search";
	public static final String TAB_DOWNLOAD_QUEUE = "tab_que";
	String currentTabId;

	/**
	 * Static flag that is true from the moment LoadingUIProc shows its progress dialog until it
	 * hides it again.
	 */
	public static boolean IsBusy = false;

	public static final String KEY_TAB_INDICATE_NAME = "tab_ind_name";
	public static final String KEY_TAB_INDICATE_VALUE = "tab_ind_value";
	public static final String TAB_INDICATE_MESSAGE = "_tab_ind_";
	private FragmentTabHost tabHost;

	public static final String OPEN_SLIDEMENU = "open_slide_menu";

	/**
	 * Request code for OpenFileActivity; onActivityResult reads the chosen folder only for this
	 * code.
	 */
	public static final int OPEN_DIALOG_CODE = 0x1100;

	private ProgressDialog progressDialog;
	/**
	 * Set only by a show call, so a hide call without an earlier show leaves IsBusy and the dialog
	 * untouched.
	 */
	boolean progressDialogShowed = false;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	View drawerPanel;

	private SlideMenuFragment menuFragm;

	private BackuperAsyncTask backuper;

	/**
	 * checkAndFix starts a new task only while this field is null.
	 */
	private CheckAndFixTask fixTask;

	/**
	 * Restore lists files with either extension, but backupArchive always writes BACKUP2_EXT.
	 */
	static final String BACKUP1_EXT = ".backup";

	static final String BACKUP2_EXT = ".backup2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays -1 unless the device is pre-Honeycomb and at least Froyo, so the landscape test
		// below can only pass on those versions.
		int ar = -1;
		if (preHoneycomb) {
			if (AppUtils.getVersionSDK() >= Build.VERSION_CODES.FROYO) {
				WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				ar = WrapMethods.getRotation(winManager.getDefaultDisplay());
			}
		}
		setContentView(R.layout.main2);
		if (preHoneycomb) {
			if (AppUtils.isTablet(this) == false) {
				// phones in landscape go full screen
				if ((ar == Surface.ROTATION_90) || (ar == Surface.ROTATION_270)) {
					Window window = getWindow();
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
		drawerPanel = findViewById(R.id.left_drawer);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.library);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// After recreation the fragment manager has already restored the menu fragment, so it is
		// reused rather than adding a second copy.
		if (savedInstanceState != null)
			menuFragm = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.sliding_menu_frame);
		if (menuFragm == null) {
			menuFragm = new SlideMenuFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sliding_menu_frame, menuFragm).commit();
		}

		// Page items become a tab tag through getItemIdToTabStr. Action items are wrapped in an
		// ActionMenuItem built from the drawable and passed to onOptionsItemSelected, so the
		// drawer and the action bar share one command switch.
		menuFragm.setOnMenuClickListener(new SlideMenuFragment.OnSlideMenuClickListener() {
			@Override
			public void onPageItemClick(int drawable, int tag) {
				switchContent(getItemIdToTabStr(drawable));
			}

			@Override
			public void onActionItemClick(int drawable, int tag) {
				onOptionsItemSelected(new ActionMenuItem(drawable));
			}
		});

		String tab = TAB_LIBRARY;
		if (savedInstanceState != null) {
			tab = savedInstanceState.getString("currentTab");
		}
		// switchContent uses tabHost, so the tabs must be built before the first switch.
		initTabs();
		switchContent(tab);

		showHistoryLogIfNeeded();
		checkUpdate();
		// The achievement action is added before onResume registers msgReceiver, so the receiver
		// listens for both actions.
		filter.addAction("org.belbero.android.achieves.GRANT");

		// The hello screen opens 500 ms after creation until the preference records that it has
		// been shown.
		if (mApp.prefStore.getPrefBool("prefHelloShowed", false) == false) {
			ApplicationEx.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent it = new Intent(getApplicationContext(), HelloActivity.class);
					startActivity(it);

				}
			}, 500L);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after onPostCreate so the drawer indicator matches a drawer state restored by the
		// framework.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private void showHistoryLogIfNeeded() {
		// A count of 0 means this is the first start after an update. The count is raised even
		// when the changelog is switched off, so the check runs only once.
		if (mApp.AppLoadAfterUpdateCount == 0) {
			if (!HistoryLogActivity.PrefTurnOffHistoryChangeLog) {
				Intent it = new Intent(getApplicationContext(), HistoryLogActivity.class);
				startActivity(it);
			}
			mApp.prefStore.IncPrefAppLoadCount();
		}
	}

	private void checkUpdate() {
		// Both dialog buttons save the checkbox, inverted: ticking it turns off future version
		// checks. Only the positive button starts the download.
		mApp.autoUpdater.asyncCheckNewVersion(mApp, true, new AutoUpdater.OnFoundNewVersionListener() {
			@Override
			public void foundNewVersion(final AutoUpdater.ApkHref apk) {
				final CheckBox dontAskAgain = new CheckBox(mActivity);
				dontAskAgain.setText(getString(R.string.dont_ask_again));
				AppUtils.showYesNoDialog(mActivity, getString(R.string.dlg_found_new_version_title), String.format(getString(R.string.dlg_found_new_version_text), apk.getVersion()), dontAskAgain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mApp.autoUpdater.setPrefAllowCheckNewVersion(!dontAskAgain.isChecked());
						mApp.autoUpdater.asyncDownloadApk(mActivity, apk);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mApp.autoUpdater.setPrefAllowCheckNewVersion(!dontAskAgain.isChecked());
					}
				});
			}
		});
	}

	/**
	 * Maps a drawer icon id to a tab tag; an id not listed yields an empty string.
	 */
	String getItemIdToTabStr(int drawable) {
		String res = "";
		switch (drawable) {
		case R.drawable.ic_home_white:
			res = TAB_LIBRARY;
			break;
		case R.drawable.ic_search_white:
			res = TAB_SEARCH;
			break;
		case R.drawable.ic_heart_white:
			res = TAB_FEED;
			break;
		case R.drawable.ic_catalogs_white:
			res = TAB_CATALOGS;
			break;
		case R.drawable.ic_download_white:
			res = TAB_DOWNLOAD_QUEUE;
			break;
		case R.drawable.ic_recent_white:
			res = TAB_RECIEVE_UPDATE;
			break;
		case R.drawable.ic_settings_white:
			res = TAB_SETTINGS;
			break;
		}
		return res;

	}

	static boolean preHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	/**
	 * Filled by addTabHost and read whenever a tab change needs a new action bar title.
	 */
	HashMap<String, String> tagToTitle = new HashMap<String, String>();

	/**
	 * Resets mOneBack so the double-back exit starts over, then shows the page, sets its title and
	 * closes the drawer.
	 */
	public void switchContent(String to) {

		currentTabId = to;
		mOneBack = false;
		tabHost.setCurrentTabByTag(to);
		mActionBar.setTitle(tagToTitle.get(to));

		mDrawerLayout.closeDrawer(drawerPanel);

	}

	IntentFilter filter = new IntentFilter("lib_page_change");

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(msgReceiver, filter);
		if (mApp.achievementHelper.anyNotShowed)
			mApp.achievementHelper.showAchievement(this);

		mApp.achievementHelper.asyncCalc();
	}

	/**
	 * Only the achievement action is handled; "lib_page_change" broadcasts are received here but
	 * ignored.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("org.belbero.android.achieves.GRANT".equals(action)) {
				if (mApp.achievementHelper.anyNotShowed) {
					mApp.achievementHelper.showAchievement(mActivity);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so the receiver is never left registered while
		// paused.
		unregisterReceiver(msgReceiver);
	}

	private void initTabs() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// With the tab bar hidden, pages change only through the drawer, the back key or the
		// search key.
		if (tabHost.getTabWidget() != null)
			tabHost.getTabWidget().setVisibility(View.GONE);

		addTabHost(TAB_LIBRARY, R.string.library, LibraryFragment.class);
		addTabHost(TAB_SEARCH, R.string.search, SearchFragment.class);
		addTabHost(TAB_FEED, R.string.feed, FeedFragment.class);
		addTabHost(TAB_CATALOGS, R.string.catalogs, CatalogsFragment.class);
		addTabHost(TAB_DOWNLOAD_QUEUE, R.string.download_queue, DownloadQueueFragment.class);
		// The recent chapters page gets all_recent=true as its fragment arguments; the other pages
		// get none.
		Bundle b = new Bundle();
		b.putBoolean("all_recent", true);
		addTabHost(TAB_RECIEVE_UPDATE, R.string.recieve_update, RecentChaptersFragment.class, b);
		addTabHost(TAB_SETTINGS, R.string.settings, SettingsFragment.class);

		// Page changes from any source also clear mOneBack and update the title.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mOneBack = false;
				mActionBar.setTitle(tagToTitle.get(tabId));
			}
		});

		mActionBar.setTitle(tagToTitle.get(TAB_LIBRARY));

	}

	private void addTabHost(String tab, int resIdTitle, Class<? extends Fragment> clazz) {
		addTabHost(tab, resIdTitle, clazz, null);
	}

	private void addTabHost(String tab, int resIdTitle, Class<? extends Fragment> clazz, Bundle b) {
		String title = getString(resIdTitle);
		tagToTitle.put(tab, title);

		tabHost.addTab(tabHost.newTabSpec(tab).setIndicator(title), clazz, b);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Set by the first back press and cleared by any page switch. A second back press while it is
	 * set finishes the activity.
	 */
	private boolean mOneBack = false;

	/**
	 * Acts only on key release. With the drawer open, back just closes it. On the Feed page, the
	 * first back switches to Library, shows a toast and sets mOneBack; the next back finishes.
	 * mOneBack is set after switchContent because that call clears it. After the search handling,
	 * the event still goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (mDrawerLayout.isDrawerOpen(drawerPanel)) {
					mDrawerLayout.closeDrawer(drawerPanel);
					return false;
				} else {
					if (!mOneBack) {
						if (tabHost.getCurrentTabTag().equals(TAB_LIBRARY) == false) {
							switchContent(TAB_LIBRARY);
							menuFragm.setSelectedById(R.drawable.ic_home_white);
						}
						Toast.makeText(getApplicationContext(), getString(R.string.press_back_once_more), Toast.LENGTH_SHORT).show();

						mOneBack = true;

						return false;
					}
					finish();
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				if (tabHost.getCurrentTabTag().equals(TAB_SEARCH) == false) {
					switchContent(TAB_SEARCH);
					menuFragm.setSelectedById(R.drawable.ic_search_white);
				}
			}
		}
		res = super.dispatchKeyEvent(event);
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The drawer toggle gets the home button click first.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true; // handled toggle click
		}

		// This local shadows the inherited mApp field inside the switch.
		ApplicationEx mApp = (ApplicationEx) getApplication();

		switch (item.getItemId()) {

		case R.id.mi_edit_categories:
			CategoryEditDialog.showEditCategories(this);
			break;

		case R.id.mi_profile: {
			Intent it = new Intent(getApplicationContext(), ProfileActivity.class);
			startActivity(it);
		}
			break;
		case R.id.mi_exit:
			finish();
			break;
		case R.id.mi_update_all:
			UpdatingAlarmService.updatingNow(mApp);
			break;
		case R.id.mi_open_file: {
			Intent it = new Intent();
			it.setClass(getApplicationContext(), OpenFileActivity.class);
			startActivityForResult(it, OPEN_DIALOG_CODE);
		}
			break;
		case R.id.mi_backup_archive:
			backupArchive();
			break;
		case R.id.mi_restore_archive:
			restoreArchive();
			break;
		case R.id.mi_sync_readed:
			// Does nothing until the sync account is authenticated.
			if (mApp.mw7sync.isAuth())
				SyncService.startSyncAll(mApp);
			break;
		case R.id.mi_auth_mw7: {
			Intent it;

			it = new Intent(getApplicationContext(), SyncActivity.class);
			startActivity(it);
		}
			break;
		case R.id.mi_check_and_fix:
			checkAndFix();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	void checkAndFix() {
		if (fixTask == null) {
			// The task calls onStart from its constructor, so the progress dialog appears before
			// execute. onFinish reloads the global items whether or not the run succeeded.
			fixTask = new CheckAndFixTask(mApp, new OnProcessListener() {
				@Override
				public void onStart() {
					LoadingUIProc(true, "Check duplicate chapters may take few minutes…");
				}

				@Override
				public void onFinish(boolean success) {
					mApp.globalData.loadItems();
					LoadingUIProc(false, "");
				}
			});
			fixTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case OPEN_DIALOG_CODE: {
				// The extras come from OpenFileActivity; page_index defaults to the first page.
				String path = data.getStringExtra("store_dir");

				String pages = data.getStringExtra("pages");
				int page_index = data.getIntExtra("page_index", 0);
				WatchActivity.readChapterFromFolder(this, page_index, path, pages, "", "", false);
			}
			}
		}
	}

	private void backupArchive() {
		final EditText ed = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_backup_archive).setView(ed).setPositiveButton(R.string.const_Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// For example, typing "mylib" gives BackupDir + "mylib.backup2", while "a.backup2"
				// is kept as typed. This suffix check is case sensitive, but restore compares
				// names in lower case.
				String fn = StorageHelper.BackupDir + AppUtils.getEditText(ed);

				if (fn.endsWith(BACKUP2_EXT) == false) {
					fn += BACKUP2_EXT;
				}

				backuper = new BackuperAsyncTask();
				backuper.execute(fn);
			}
		}).setNegativeButton(R.string.const_No, null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void restoreArchive() {
		// Only plain files ending in either backup extension, ignoring case, are offered. Their
		// names are sorted with FileComparatorByDate and joined back onto BackupDir when one is
		// picked. With no matches, the dialog shows only its title.
		File backup_dir = new File(StorageHelper.BackupDir);
		File[] currentFiles = backup_dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				boolean res = false;
				if (f != null) {
					if (f.isDirectory() == false) {
						String fn = f.getName().toLowerCase(Locale.US);
						res = fn.endsWith(BACKUP1_EXT) || fn.endsWith(BACKUP2_EXT);
					}
				}
				return res;
			}
		});

		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null when the backup folder does not exist yet
		if (currentFiles != null)
			Collections.addAll(files, currentFiles);
		ArrayList<String> list = new ArrayList<String>();
		Collections.sort(files, GlobalFilesUtils.FileComparatorByDate);

		for (File f : files) {
			list.add(f.getName());
		}

		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_restore_archive);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String fn = StorageHelper.BackupDir + String.valueOf(items[item]);

				SyncService.restoreFromBackup(mApp, fn);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Showing replaces any open dialog with a new one that cannot be cancelled. Hiding runs only
	 * after a show and logs any exception from dismiss instead of throwing it.
	 */
	public void LoadingUIProc(Boolean value, String sMsg) {
		if (value) {
			IsBusy = true;
			progressDialogShowed = true;
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(sMsg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else if (progressDialogShowed) {
			IsBusy = false;
			progressDialogShowed = false;
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a backup file from a fresh load of the mangas in the database rather than the list
	 * already in memory. publishProgress runs first, so the progress dialog is opened on the UI
	 * thread through onProgressUpdate.
	 */
	private class BackuperAsyncTask extends AsyncTaskEx<String, Void, Boolean> {
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			LoadingUIProc(true, getString(R.string.process_backup));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			publishProgress();

			ApplicationEx app = (ApplicationEx) getApplication();

			MangaItems mangas = new MangaItems();
			MangaItemsHelper.loadItemsDB(mangas, app.DBAdapter, app.Parsers, false);

			// params[0] is the full path built in backupArchive.
			boolean result = BackUpClass.createBackUpCommands(params[0], app, mangas, true, true);

			System.gc();
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			LoadingUIProc(false, "");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LoadingUIProc(false, "");

			// The final dialog reports success or failure based on the value returned by
			// createBackUpCommands.
			AppUtils.ShowOkDialog(MainActivity.this, getString(result ? R.string.msg_backup_proc_complete : R.string.msg_backup_proc_fail));
		}
	}

	/**
	 * Static, so the task holds the application rather than the activity. It works on a snapshot
	 * of globalData.mangas taken when it is built.
	 */
	private static final class CheckAndFixTask extends AsyncTaskEx<Void, Void, Void> {
		/**
		 * Private copy, so removals in doInBackground do not touch globalData.mangas.
		 */
		private ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
		private final OnProcessListener listener;
		private final ApplicationEx mApp;

		public CheckAndFixTask(ApplicationEx app, final OnProcessListener listener) {
			mApp = app;
			this.listener = listener;
			mangas.addAll(mApp.globalData.mangas);
			// onStart runs on the thread that builds the task, which is the UI thread for
			// checkAndFix.
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			int ind = 0, ind2 = 0;
			MangaItem manga1;
			MangaItem manga2;
			int indLink = 0;

			// drop mangas whose link with the '#' suffix cut off matches another manga
			for (; ind < mangas.size(); ind++) {
				manga1 = mangas.get(ind);

				indLink = manga1.getMangaLink().indexOf('#');
				if (indLink <= 0)
					continue;

				String u1 = manga1.getMangaLink().substring(0, indLink);
				for (ind2 = 0; ind2 < mangas.size(); ind2++) {
					manga2 = mangas.get(ind2);
					// Identity check, so a manga is never matched against itself.
					if (manga1 == manga2)
						continue;

					if (manga2.getMangaLink().equals(u1)) {
						mangas.remove(ind);
						mApp.DBAdapter.removeManga(manga1.id);
						ind--;
						break;
					}
				}
			}

			// merge duplicate chapters and rewrite them when anything changed
			manga1 = new MangaItem();
			for (BaseMangaItem manga : mangas) {
				manga1.assign(manga);
				manga1.loadChapters(mApp);

				ArrayList<ChapterItem> templist = new ArrayList<ChapterItem>();
				ArrayList<BaseChapterItem> copymerge = new ArrayList<BaseChapterItem>();
				for (ind = 0; ind < manga1.Chapters.size(); ind++) {
					ChapterItem ch = (ChapterItem) manga1.Chapters.get(ind);

					copymerge.clear();
					copymerge.add(ch);
					// ind is replaced by the index this helper returns, so the outer loop
					// continues from there. Groups with more than one chapter are merged into a
					// single one.
					ind = MangaItemHelper.getSameChapters(ch, ind, manga1.Chapters, copymerge);
					if (copymerge.size() > 1) {
						ch = (ChapterItem) ChapterItem.mergeSameChapters(copymerge);
					}

					// Every kept chapter gets the id Long.MAX_VALUE before insertion.
					ch.id = Long.MAX_VALUE;

					templist.add(ch);

				}

				// The stored chapters are deleted and rewritten only when the count changed.
				// Otherwise the database is not touched for this manga.
				if (manga1.Chapters.size() != templist.size()) {

					mApp.DBAdapter.removeMangaChapters(manga1.id);
					mApp.DBAdapter.insertChapters(templist, manga1.id);
				}

				Log.d(TAG, "Fix: " + manga.Title + " was: " + manga1.Chapters.size() + " now: " + templist.size());
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (listener != null)
				listener.onFinish(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (listener != null)
				listener.onFinish(true);
		}
	}

	/**
	 * Callback pair for long work: onStart before the work begins, onFinish with whether it ran to
	 * completion.
	 */
	public static interface OnProcessListener {
		public void onStart();

		public void onFinish(boolean success);
	}
}
