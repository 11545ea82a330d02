/*
 * Application subclass that builds the app's shared helpers once per process in onCreate, in a
 * fixed order: the database is opened first, then the preference, storage, sync and parser helpers
 * are built, the parsers are initialised, preference defaults and unlocked sites are loaded, the
 * device is registered, items are loaded and the update alarm is scheduled. The public fields hold
 * these objects for the rest of the app. It also keeps weak references to the image fetchers it
 * creates so that one cover can be evicted from every live cache. It also routes parser properties
 * into preferences, writes the static preference values to a backup, and decides whether
 * downloading is allowed.
 */
package org.belbero.android;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.belbero.android.activity.HistoryLogActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.backup.BackUpCommandsWriter;
import org.belbero.android.cloud.AuthAsyncHelper;
import org.belbero.android.cloud.CommonAsyncHelper;
import org.belbero.android.cloud.FTHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.cloud.SocialAsyncHelper;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.fragments.LibraryFragment;
import org.belbero.android.fragments.MangaInfoFragment;
import org.belbero.android.helpers.AchievementHelper;
import org.belbero.android.helpers.GlobalDataHelper;
import org.belbero.android.helpers.PrefsStoreHelper;
import org.belbero.android.helpers.StatListening;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.items.MangaItem;
import org.belbero.android.parser.DropboxParser2;
import org.belbero.android.parser.GoogleDriveParser2;
import org.belbero.android.parser.ParserItems;
import org.belbero.android.parser.YandexDiskParser2;
import org.belbero.android.parser.content.ParserContentMyAnimeList;
import org.belbero.android.service.NetworkMonitorService;
import org.belbero.android.service.UpdatingAlarmService;
import org.belbero.android.stat.NotificationCenter;
import org.welvovan.android.bitmap.ImageCache;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.android.bitmap.ImageWorker;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ApplicationEx extends Application {

	private static final String TAG = "ApplicationEx";
	public static final String APP_PREF_NAME = "APP_PREF";

	/**
	 * Process-wide copies of preference values, read by getCanDownload and the per-manga getters
	 * and written out by SavePreferenceInBackUp; the initialisers here are the values in effect
	 * until something assigns them.
	 */
	public static boolean PrefUseWiFiConnectionOnly = false;
	public static boolean PrefDownloadNewChapter = false;
	public static boolean PrefDeleteAfterReadChapter = false;
	public static boolean PrefDeleteAddFromSD = false;
	public static String prefKeepDownloaded = "none";
	public static boolean PrefAllowRoamingInternet = true;
	public static String VersionApp = "";

	public static boolean unlocked = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ParserClass.useYQLProxy = true;

		Log.i(TAG, "###App create###");

		// The database is opened before any helper is built and stays open until onTerminate
		// closes it.
		DBAdapter = new DBAdapter(this);
		DBAdapter.open();

		prefStore = new PrefsStoreHelper(this);
		storageHelper = new StorageHelper(this);
		globalData = new GlobalDataHelper(this);
		statListening = new StatListening(this);
		achievementHelper = new AchievementHelper(this);
		mw7sync = new BelbeRoSync(this);
		commonSync = new CommonAsyncHelper(this);
		socialSync = new SocialAsyncHelper(this);
		authSync = new AuthAsyncHelper(this);
		VersionApp = AppUtils.getVersionApp(this);
		Parsers = new ParserItems(this);
		ParserClass.RootDirectory = StorageHelper.getAppDir();

		// Both are assigned before Parsers.init(), so anything init does through ParserClass
		// already sees the Android item factory and the preference-backed property store.
		MangaItemFabric.setInstanceClass(AndroidMangaItemFabric.class);
		ParserClass.propertiesWrapper = propertiesWrapper;

		Parsers.init();

		// Runs after Parsers is built and initialised because loadUnlockedSites looks parsers up
		// in it by id.
		initAppProc();
		mw7sync.client.registerDevice(this);
		globalData.loadItems();
		UpdatingAlarmService.refreshUpdateRepeating(this, true);

		autoUpdater = new AutoUpdater(this);

		Log.i(TAG, "###Application MW### AppLoadCount=" + String.valueOf(AppLoadCount));
	}

	void initAppProc() {
		Log.i(TAG, "Init App proc");
		// With readAgain false, the XML defaults are applied only once and values the user has
		// already changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);
		prefStore.initPreference();
		storageHelper.initStorage();

		loadUnlockedSites();
	}

	/**
	 * Reads a comma-separated list of parser ids and marks each matching parser unlocked; for
	 * example "12,40" unlocks parsers 12 and 40. A missing preference does nothing, and ids that
	 * give 0 or match no parser are skipped.
	 */
	private void loadUnlockedSites()
	{
		final String sites = prefStore.getPrefString("prefUnlockedSites", null);
		if(sites!=null)
		{
			for(String s: sites.split(","))
			{
				final long parserId = GlobalTypeUtils.getLongDef(s, 0L);
				if(parserId!= 0L) {
					final ParserClass parser = Parsers.getParserByLocalId(parserId);
					if(parser!=null)
						parser.unlocked = true;
				}
			}
		}
	}

	/**
	 * Rebuilds the whole list from parsers that are both hidden and unlocked, with commas only
	 * between entries: parsers 5 and 9 give "5,9", and none gives an empty string that replaces
	 * the stored list.
	 */
	private void saveUnlockedSites()
	{
		StringBuilder str = new StringBuilder();
		for(ParserClass parser: Parsers)
		{
			if(parser.isHidden && parser.unlocked) {
				if(str.length()>0)
					str.append(',');
				str.append(parser.parserId);
			}
		}
		prefStore.setPrefString("prefUnlockedSites", str.toString());
	}

	/**
	 * Only a hidden parser ends up in the saved list, so unlocking a visible one lasts only for
	 * this process.
	 */
	public void unlockSite(ParserClass parser)
	{
		parser.unlocked = true;
		saveUnlockedSites();
	}

	public PrefsStoreHelper prefStore;
	public StorageHelper storageHelper;
	public GlobalDataHelper globalData;
	public StatListening statListening;
	public AchievementHelper achievementHelper;
	public BelbeRoSync mw7sync;
	public CommonAsyncHelper commonSync;
	public SocialAsyncHelper socialSync;
	public AuthAsyncHelper authSync;
	public AutoUpdater autoUpdater;
	public DBAdapter DBAdapter;
	public ParserItems Parsers;
	public ParserContentMyAnimeList ParserContent = new ParserContentMyAnimeList();
	public long AppLoadCount = 0;
	public long AppLoadAfterUpdateCount = 0;
	/**
	 * Built during construction, before onCreate runs, unlike the helpers assigned there.
	 */
	public FTHelper ftHelper = new FTHelper(this);

	public ParserSDCard sdcardParser;
	public DropboxParser2 dropboxParser;
	public GoogleDriveParser2 googleDriveParser;
	public YandexDiskParser2 yandexDiskParser;

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "Terminate");
		DBAdapter.close();
	}

	/**
	 * Weak references keep fetchers from being held alive by the application; cleared entries are
	 * pruned by checkFetchers before each use.
	 */
	private ArrayList<WeakReference<ImageFetcher>> fetchers = new ArrayList<>();

	/**
	 * Each call creates a new fetcher with its own cache over the covers directory and registers
	 * it, so removeFromCache can reach it while it is still referenced elsewhere.
	 */
	public ImageFetcher getImageFetcher(FragmentActivity activity) {
		checkFetchers();

		// Thumbnail size used as the max size when loading images
		final int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, StorageHelper.CoversDir);
		cacheParams.setMemCacheSizePercent(this, 0.4f); // Set memory cache to 40% of app memory

					// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		final ImageFetcher mImageFetcher = new ImageFetcher(this, ImageWorker.onImageViewWrapper, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.transparent);
		mImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
		fetchers.add(new WeakReference<ImageFetcher>(mImageFetcher));
		return mImageFetcher;
	}

	/**
	 * Evicts the given key from every fetcher that is still alive; dead references are pruned
	 * first and skipped if they clear in between.
	 */
	public void removeFromCache(String data)
	{
		checkFetchers();
		for(WeakReference<ImageFetcher> f:fetchers) {
			final ImageFetcher fetcher = f != null ? f.get() : null;
			if(fetcher!=null)
				fetcher.removeFromCache(data);
		}
	}

	/**
	 * Walks backwards so removing an index does not shift entries not yet visited: [A, dead, C]
	 * keeps C at 2, removes 1, keeps A at 0, leaving [A, C].
	 */
	void checkFetchers() {
		for(int i=fetchers.size()-1; i>=0; i--) {
			WeakReference<ImageFetcher> f = fetchers.get(i);
			if(f==null || f.get()==null)
				fetchers.remove(i);
		}
	}

	/**
	 * Maps each typed get and set onto prefStore under the same id, passing the second argument
	 * through as given. The methods read prefStore when called, so they need onCreate to have
	 * assigned it; ParserClass receives this wrapper only after that point.
	 */
	private ParserClass.PropertiesWrapper propertiesWrapper = new ParserClass.PropertiesWrapper() {

		@Override
		public void setValue(String id, String value) {
			prefStore.setPrefString(id, value);
		}

		@Override
		public void setValue(String id, boolean value) {
			prefStore.setPrefBool(id, value);
		}

		@Override
		public void setValue(String id, long value) {
			prefStore.setPrefLong(id, value);
		}

		@Override
		public void setValue(String id, int value) {
			prefStore.setPrefInt(id, value);
		}

		@Override
		public String getValue(String id, String value) {
			return prefStore.getPrefString(id, value);
		}

		@Override
		public boolean getValue(String id, boolean value) {
			return prefStore.getPrefBool(id, value);
		}

		@Override
		public int getValue(String id, int value) {
			return prefStore.getPrefInt(id, value);
		}

		@Override
		public long getValue(String id, long value) {
			return prefStore.getPrefLong(id, value);
		}
	};

	/**
	 * Installed as the item factory in onCreate so items created through MangaItemFabric are
	 * MangaItem instances.
	 */
	public static class AndroidMangaItemFabric extends MangaItemFabric {

		@Override
		public BaseMangaItem createMangaItem(ParserClass parser) {
			MangaItem manga = new MangaItem();
			if (parser != null) {
				manga.parser = parser;
				manga.parserId = parser.parserId;
				manga.parserUri = manga.parser.getParserUri();
				if (manga.parser.isHidden && !manga.parser.unlocked)
					manga.parser.unlocked = true;
			}
			return manga;
		}
	}


	/**
	 * Created when the class loads, so it is bound to the looper of the thread that loads it.
	 */
	public static final Handler handler = new Handler();

	/**
	 * Writes the current static values under their preference keys; some keys differ from the
	 * field names, e.g. "prefInvisibleArrows" holds PrefUseTapping and "prefShowNumber" holds
	 * PrefShowPageNum. An IOException from the writer stops here, so later values are not written.
	 */
	public void SavePreferenceInBackUp(BackUpCommandsWriter writer) throws IOException {
		writer.writeValue("prefUseOnlyWiFi", PrefUseWiFiConnectionOnly);
		writer.writeValue("prefTurnOffHistoryChangeLog", HistoryLogActivity.PrefTurnOffHistoryChangeLog);
		writer.writeValue("prefDownloadNew", PrefDownloadNewChapter);
		writer.writeValue("prefDeleteAfterRead", PrefDeleteAfterReadChapter);
		writer.writeValue("prefDeleteAddFromSD", PrefDeleteAddFromSD);
		writer.writeValue("prefKeepDownloadedChapterAfterRead", prefKeepDownloaded);

		writer.writeValue("prefTag", PrefsStoreHelper.PrefSocialTag);

		writer.writeValue("prefAllowReadedSync", BelbeRoSync.PrefAllowReadedSync);
		writer.writeValue("prefAllowMangasSync", BelbeRoSync.PrefAllowMangasSync);
		writer.writeValue("prefAllowStatCount", StatListening.PrefAllowStatCount);
		writer.writeValue("prefLibraryClassic", MangaShelveAdapter.PrefLibraryClassic);
		writer.writeValue("prefAllowDisqus", MangaInfoFragment.PrefAllowDisqus);

		writer.writeValue("prefInvisibleArrows", WatchActivity.PrefUseTapping);
		writer.writeValue("prefUseFlipping", WatchActivity.PrefUseFlipping);
		writer.writeValue("prefUseVolumeButtons", WatchActivity.PrefUseVolumeButtons);
		writer.writeValue("prefUseTrackPad", WatchActivity.PrefUseTrackPad);
		writer.writeValue("prefUseArrowsButtons", WatchActivity.PrefUseArrowsButtons);
		writer.writeValue("prefShowStatusBar", WatchActivity.PrefShowStatusBar);
		writer.writeValue("prefAllowOneFingerZoom", ImageZoomView.PrefAllowOneFingerZoom);
		writer.writeValue("prefToggleTapMode", WatchActivity.PrefToggleTapMode);
		writer.writeValue("prefAutoRotate", WatchActivity.PrefAutoRotate);
		writer.writeValue("prefLandscapeOrientation", WatchActivity.PrefLandscapeOrientation);
		writer.writeValue("prefZoomCtrls", WatchActivity.PrefZoomCtrls);
		writer.writeValue("prefShowNumber", WatchActivity.PrefShowPageNum);
		writer.writeValue("prefScaleMode", WatchActivity.PrefScaleMode);
		writer.writeValue("prefReaderKind", WatchActivity.PrefReaderKind);
		writer.writeValue("prefReadingBackgroundColor", WatchActivity.PrefBackgroundColor);
		writer.writeValue("prefReadingDirection", WatchActivity.PrefReadingDir);
		writer.writeValue("prefLockScreenMode", WatchActivity.PrefLockScreenMode);

		writer.writeValue("prefUseSoundNotification", NotificationCenter.PrefUseSoundNotification);

		writer.writeValue("PrefAllowAutoPauseDownloading", NetworkMonitorService.PrefAllowAutoPauseDownloading);

		writer.writeValue("prefUpdateOnStartup", UpdatingAlarmService.PrefUpdateOnStartup);
		writer.writeValue("prefUpdateOngoing", UpdatingAlarmService.PrefUpdateOngoing);
		writer.writeValue("prefUpdateFrequency", UpdatingAlarmService.PrefUpdateFrequency);

		// The directory collection is stored in its toString form.
		writer.writeValue("prefStoreDirectories", StorageHelper.AdditionalDirs.toString());

		writer.writeValue("prefUsingLanguages", PrefsStoreHelper.PrefUsingLanguages);
		writer.writeValue("prefShowAdultContent", PrefsStoreHelper.PrefShowAdultContent);

		writer.writeValue("prefAllowCheckNewVersion", AutoUpdater.PrefAllowCheckNewVersion);
		writer.writeValue("prefUseCategoryAllLikeUnsort", LibraryFragment.PrefUseCategoryAllLikeUnsort);
	}

	/**
	 * The roaming preference is passed into the status check. Status 3 or 0 always allows
	 * downloading, and status 2 allows it only when Wi-Fi-only is off; for example, with
	 * Wi-Fi-only on, status 2 gives false.
	 */
	public static boolean getCanDownload(final Context context) {
		final int stat = AppUtils.getConnectionStatus(context, PrefAllowRoamingInternet);
		return stat == 3 || stat == 0 || (!PrefUseWiFiConnectionOnly && stat == 2);
	}

	/**
	 * A null manga falls back to the global flag; otherwise the manga's "pref_del_readed"
	 * parameter is used, with the global flag as its default.
	 */
	public static boolean getPrefDeleteAfterReadChapter(MangaItem manga) {
		return manga == null ? PrefDeleteAfterReadChapter : manga.params.getParam("pref_del_readed", PrefDeleteAfterReadChapter);
	}

	/**
	 * The same pattern for "pref_download_new": a manga with no stored parameter gets the global
	 * PrefDownloadNewChapter.
	 */
	public static boolean getPrefDownloadNewChapter(MangaItem manga) {
		return manga == null ? PrefDownloadNewChapter : manga.params.getParam("pref_download_new", PrefDownloadNewChapter);
	}
}
