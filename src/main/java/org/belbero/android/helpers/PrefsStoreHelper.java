/*
 * Loads user settings from the default preference file into static fields spread across
 * activities, services and adapters, and keeps those fields in step afterwards through a change
 * listener. initPreference registers the listener, runs IncPrefAppLoadCount, then copies each
 * stored value over its field, passing the field's current value as the default so that an unset
 * key keeps the built-in setting. A separate private file, "app_prefs", backs the generic typed
 * getters and setters. A third file, "APP_PREF", holds the launch counters, the last-run version
 * and the extra storage directory list. The listener is registered only on the default preference
 * file, so writes made through the typed setters do not reach the static fields.
 */
package org.belbero.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;

import org.belbero.android.ApplicationEx;
import org.belbero.android.DownloadService;
import org.belbero.android.activity.HistoryLogActivity;
import org.belbero.android.activity.WatchActivity;
import org.belbero.android.adapters.MangaShelveAdapter;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.fragments.LibraryFragment;
import org.belbero.android.fragments.MangaInfoFragment;
import org.belbero.android.service.NetworkMonitorService;
import org.belbero.android.service.SyncService;
import org.belbero.android.service.UpdatingAlarmService;
import org.welvovan.common.autoupdate.AutoUpdater;
import org.welvovan.mangawatchman.parser.ParserClass;

public class PrefsStoreHelper {
	
	private static final String TAG = "PrefsStoreHelper";
	/**
	 * Name of the private file behind prefs and the typed getters and setters. It is a different
	 * file from both the default preference file read by initPreference and "APP_PREF".
	 */
	private static final String PREF_NAME = "app_prefs";
	
	//Общие категории -----
	public static final String KEY_PREF_COVER_SIZE = "prefCoverSize";
	public static final String KEY_PREF_CONATCT = "prefContact";
	public static final String KEY_PREF_TAG = "prefTag";
	public static final String KEY_PREF_FEED_BACK = "prefFeedBack";
	public static final String KEY_PREF_VERSION = "prefVersion";
	
	//Категория - Общие - Обновление ---
	public static final String KEY_PREF_USE_WIFI_ONLY = "prefUseOnlyWiFi"; //check
	public static final String KEY_PREF_ALLOW_ROAMING = "prefAllowRoaming"; //check
	public static final String KEY_PREF_ALLOW_USE_PROXY = "prefAllowUseProxy"; //check
	
	public static final String KEY_PREF_ALLOW_CHECK_NEW_VERSION = "prefAllowCheckNewVersion"; //check
	
	//Категория - Общие - Загрузка и хранение ---
	public static String PrefSocialTag = "#belbero"; //check
	public static final String KEY_PREF_DOWNLOAD_NEW = "prefDownloadNew"; //check
	public static final String KEY_PREF_DELETE_AFTER_READ = "prefDeleteAfterRead"; //check
	/**
	 * Allowed values of KEY_PREF_KEEP_DOWNLOADED, as its trailing note lists them; the listener
	 * and initPreference store the string as read, without checking it against this array.
	 */
	public static final String[] KEEP_DOWNLOADED = {"none","one","three","five","ten"};
	public static final String KEY_PREF_KEEP_DOWNLOADED = "prefKeepDownloadedChapterAfterRead"; //check none,one,three,five,ten
	public static final String KEY_PREF_DELETE_ADD_FROM_SD = "prefDeleteAddFromSD"; //check
	
	public static final String KEY_PREF_USE_EXTERNAL_STORAGE = "prefUseExternalStorage";
	
	public static final String KEY_PREF_STORE_DIRECTORIES = "prefStoreDirectories"; //check
	/**
	 * Key in "APP_PREF" holding the version that last ran; IncPrefAppLoadCount compares it with
	 * ApplicationEx.VersionApp to tell a plain relaunch from a changed version.
	 */
	public static final String KEY_PREF_APP_LAST_VERSION = "AppLastVersion"; //check

	//Категория - Вид ---
	public static final String KEY_PREF_LANDSCAPE_ORIENT = "prefLandscapeOrientation"; //check - false=портретная
	public static final String KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG = "prefTurnOffHistoryChangeLog"; //check
	public static final String KEY_PREF_SHOW_ADULT_CONTENT = "prefShowAdultContent"; //check
	/**
	 * This setting lives in this class rather than in a consumer class; it stays empty until
	 * initPreference or the listener copies in a stored value.
	 */
	public static String PrefUsingLanguages = "";
	
	/**
	 * Starts as true, so with no stored value the field reads as enabled.
	 */
	public static boolean PrefShowAdultContent = true;

	
	public static final String KEY_PREF_ADULT_CONTENT_SECRET  = "prefAdultContentSecret";
	public static final String KEY_PREF_ADULT_PASSWORD = "prefAdultPassword";
	public static final String KEY_PREF_ALLOW_STAT_COUNT = "prefAllowStatCount"; //check
	
	public static final String KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT = "prefUseCategoryAllLikeUnsort"; //check - Включить категорию "ВСЕ" простой листинг слева
	public static final String KEY_PREF_LIBRARY_CLASSIC = "prefLibraryClassic"; //check - Библиотека - главный тип отображения
	public static final String KEY_PREF_SHOW_UNREAD_COUNT = "prefShowUnreadCount"; //check - Показывать кол-во непрочитанных глав (viewer)
	
	//Категория - Синхронизация ---
	public static final String KEY_PREF_SYNC_SIGN_IN = "prefSyncSignIn";
	public static final String KEY_PREF_ALLOW_MANGAS_SYNC = "prefAllowMangasSync"; //check
	public static final String KEY_PREF_ALLOW_READED_SYNC = "prefAllowReadedSync"; //check
	public static final String KEY_PREF_ALLOW_DISQUS = "prefAllowDisqus"; //check
	
	//Категория - Интерфейс ---
	public static final String KEY_PREF_ALLOW_ONEFINGER_ZOOM = "prefAllowOneFingerZoom"; //check
	public static final String KEY_PREF_USE_TAPPING = "prefInvisibleArrows"; //check - Тапание
	public static final String KEY_PREF_USE_FLIPPING = "prefUseFlipping"; //check - Флиппинг
	public static final String KEY_PREF_USE_VOLUME_BUTTONS = "prefUseVolumeButtons"; //check - Кнопки громкости
	public static final String KEY_PREF_USE_TRACKPAD = "prefUseTrackPad"; //check - Трекпад
	public static final String KEY_PREF_USE_ARROWS_BUTTONS = "prefUseArrowsButtons"; //check - Стрелочные кнопки
	public static final String KEY_PREF_SHOW_STATUS_BAR = "prefShowStatusBar"; //check - Показывать строку состояния
	public static final String KEY_PREF_USE_NATURE_SORT = "prefUseNatureSort"; //check - Использовать натуральную сортировку
	
	//Категория - Читатель ---
	public static final String KEY_PREF_SHOW_PAGE_NUMBER = "prefShowNumber"; //check - Показывать номер страницы
	public static final String KEY_PREF_ZOOM_CTRLS = "prefZoomCtrls"; //check - Показывать кнопки управления масштабированием
	public static final String KEY_PREF_TOGGLE_TAP_MODE = "prefToggleTapMode"; //check - Инвертировать клавиши тапания	
	public static final String KEY_PREF_AUTO_ROTATE = "prefAutoRotate"; //check - Использовать автоповорот при развороте изображения
	
	public static final String KEY_PREF_SCALE_MODE = "prefScaleMode"; //v=none,fit_width,fit_height,fit_page
	/**
	 * Same values as the note on KEY_PREF_SCALE_MODE, in that order.
	 */
	public static final String[] SCALE_MODE_VAL = new String[]{"none", "fit_width", "fit_height", "fit_page"};
	
	public static final String KEY_PREF_READER_KIND = "prefReaderKind";
	public static final String KEY_PREF_USING_NAVIGATIONS = "prefUsingNavigations";
	public static final String KEY_PREF_BACKGROUND_COLOR = "prefReadingBackgroundColor";
	public static final String KEY_PREF_READING_DIR = "prefReadingDirection";
	public static final String KEY_PREF_LOCAK_SCREEN_MODE = "prefLockScreenMode"; //check
	
	//Категория - Уведомления ---
	public static final String KEY_PREF_UPDATE_ONGOING = "prefUpdateOngoing"; //check
	public static final String KEY_PREF_USE_SOUND_NOTIFICATION = "prefUseSoundNotification"; //check
	
	//Категория - Расписание загрузки ---
	public static final String KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING = "PrefAllowAutoPauseDownloading";  //check
	
	//Категория - Расписания проверки ---
	public static final String KEY_PREF_UPDATE_FREQUENCY = "prefUpdateFrequency"; //list
	public static final String KEY_PREF_UPDATE_ON_STARTUP = "prefUpdateOnStartup"; //check
	
	//Категория - Доступ ---
	public static final String KEY_PREF_USING_LANGUAGES = "prefUsingLanguages";
	public static final String KEY_PREF_UNLOCKED_SITES = "prefUnlockedSites";
		
	//Внутренние настройки ---
	public static final String KEY_PREF_APP_LOAD_COUNT = "AppLoadCount"; //check
	/**
	 * Both load counters are kept in "APP_PREF", not in the default preference file, so the change
	 * listener never sees them.
	 */
	public static final String KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT = "AppLoadAfterUpdateCount"; //check
	
	/**
	 * Copies changed preferences into the static settings fields.
	 */
	private OnSharedPreferenceChangeListener PreferenceChange = new OnSharedPreferenceChangeListener() {
		// Each handled key updates one static field, with that field's current value as the
		// fallback, so removing a key leaves the field unchanged. Keys that are not handled are
		// only logged. The callback fires for writes to the default preference file only.
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
			Log.i(TAG, "Preference Chenged! key=" + key);
			// The else-if chain stops at the first equal key; each key constant appears in it
			// once, so the order only changes how many comparisons run.
			if (key.equals(KEY_PREF_USE_WIFI_ONLY))
				ApplicationEx.PrefUseWiFiConnectionOnly = pref.getBoolean(key, ApplicationEx.PrefUseWiFiConnectionOnly);
			else if (key.equals(KEY_PREF_ALLOW_ROAMING))
				ApplicationEx.PrefAllowRoamingInternet = pref.getBoolean(key, ApplicationEx.PrefAllowRoamingInternet);
			else if (key.equals(KEY_PREF_DOWNLOAD_NEW))
				ApplicationEx.PrefDownloadNewChapter = pref.getBoolean(key, ApplicationEx.PrefDownloadNewChapter);
			else if (key.equals(KEY_PREF_DELETE_AFTER_READ))
				ApplicationEx.PrefDeleteAfterReadChapter = pref.getBoolean(key, ApplicationEx.PrefDeleteAfterReadChapter);
			else if (key.equals(KEY_PREF_DELETE_ADD_FROM_SD))
				ApplicationEx.PrefDeleteAddFromSD = pref.getBoolean(key, ApplicationEx.PrefDeleteAddFromSD);
			else if (key.equals(KEY_PREF_KEEP_DOWNLOADED))
				ApplicationEx.prefKeepDownloaded = pref.getString(key, ApplicationEx.prefKeepDownloaded);
			else if (key.equals(PrefsStoreHelper.KEY_PREF_TAG))
				PrefSocialTag = pref.getString(key, "#belbero");
			
			else if (key.equals(KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG))
				HistoryLogActivity.PrefTurnOffHistoryChangeLog = pref.getBoolean(key, HistoryLogActivity.PrefTurnOffHistoryChangeLog);
			else if (key.equals(KEY_PREF_ALLOW_STAT_COUNT))
				StatListening.PrefAllowStatCount = pref.getBoolean(key, StatListening.PrefAllowStatCount);
			else if (key.equals(KEY_PREF_LIBRARY_CLASSIC))
				MangaShelveAdapter.PrefLibraryClassic = pref.getBoolean(key, MangaShelveAdapter.PrefLibraryClassic);
			else if (key.equals(KEY_PREF_SHOW_UNREAD_COUNT))
				MangaShelveAdapter.PrefShowUnreadCount = pref.getBoolean(key, MangaShelveAdapter.PrefShowUnreadCount);
			else if (key.equals(KEY_PREF_ALLOW_READED_SYNC))
				BelbeRoSync.PrefAllowReadedSync = pref.getBoolean(key, BelbeRoSync.PrefAllowReadedSync);
			else if (key.equals(KEY_PREF_ALLOW_MANGAS_SYNC))
				BelbeRoSync.PrefAllowMangasSync = pref.getBoolean(key, BelbeRoSync.PrefAllowMangasSync);
			
			else if (key.equals(KEY_PREF_ALLOW_DISQUS))
				MangaInfoFragment.PrefAllowDisqus = pref.getBoolean(key, MangaInfoFragment.PrefAllowDisqus);
			else if (key.equals(KEY_PREF_ALLOW_USE_PROXY))
			        ParserClass.useYQLProxy = pref.getBoolean(key, ParserClass.useYQLProxy);
			
			else if (key.equals(KEY_PREF_USE_TAPPING))
				WatchActivity.PrefUseTapping = pref.getBoolean(key, WatchActivity.PrefUseTapping);
			else if (key.equals(KEY_PREF_USE_FLIPPING))
				WatchActivity.PrefUseFlipping = pref.getBoolean(key, WatchActivity.PrefUseFlipping);
			else if (key.equals(KEY_PREF_USE_VOLUME_BUTTONS))
				WatchActivity.PrefUseVolumeButtons = pref.getBoolean(key, WatchActivity.PrefUseVolumeButtons);
			else if (key.equals(KEY_PREF_USE_TRACKPAD))
				WatchActivity.PrefUseTrackPad = pref.getBoolean(key, WatchActivity.PrefUseTrackPad);
			else if (key.equals(KEY_PREF_USE_ARROWS_BUTTONS))
				WatchActivity.PrefUseArrowsButtons = pref.getBoolean(key, WatchActivity.PrefUseArrowsButtons);
			else if (key.equals(KEY_PREF_SHOW_STATUS_BAR))
				WatchActivity.PrefShowStatusBar = pref.getBoolean(key, WatchActivity.PrefShowStatusBar);
			else if (key.equals(KEY_PREF_ALLOW_ONEFINGER_ZOOM))
				ImageZoomView.PrefAllowOneFingerZoom = pref.getBoolean(key, ImageZoomView.PrefAllowOneFingerZoom);
			else if (key.equals(KEY_PREF_TOGGLE_TAP_MODE))
				WatchActivity.PrefToggleTapMode = pref.getBoolean(key, WatchActivity.PrefToggleTapMode);
			else if (key.equals(KEY_PREF_AUTO_ROTATE))
				WatchActivity.PrefAutoRotate = pref.getBoolean(key, WatchActivity.PrefAutoRotate);
			else if (key.equals(KEY_PREF_LANDSCAPE_ORIENT))
				WatchActivity.PrefLandscapeOrientation = pref.getBoolean(key, WatchActivity.PrefLandscapeOrientation);
			else if (key.equals(KEY_PREF_ZOOM_CTRLS))
				WatchActivity.PrefZoomCtrls = pref.getBoolean(key, WatchActivity.PrefZoomCtrls);
			else if (key.equals(KEY_PREF_SHOW_PAGE_NUMBER))
				WatchActivity.PrefShowPageNum = pref.getBoolean(key, WatchActivity.PrefShowPageNum);
			else if (key.equals(KEY_PREF_SCALE_MODE))
				WatchActivity.PrefScaleMode = pref.getString(key, WatchActivity.PrefScaleMode);
			else if (key.equals(KEY_PREF_READER_KIND))
				WatchActivity.PrefReaderKind = pref.getString(key, WatchActivity.PrefReaderKind);
			else if (key.equals(KEY_PREF_BACKGROUND_COLOR))
				WatchActivity.PrefBackgroundColor = pref.getString(key, WatchActivity.PrefBackgroundColor);
			else if (key.equals(KEY_PREF_READING_DIR))
				WatchActivity.PrefReadingDir = pref.getString(key, WatchActivity.PrefReadingDir);
			else if (key.equals(KEY_PREF_LOCAK_SCREEN_MODE))
				WatchActivity.PrefLockScreenMode = pref.getBoolean(key, WatchActivity.PrefLockScreenMode);
			
			else if (key.equals(KEY_PREF_USE_SOUND_NOTIFICATION))
				DownloadService.PrefUseSoundNotification = pref.getBoolean(key, DownloadService.PrefUseSoundNotification);
			else if (key.equals(KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING))
				NetworkMonitorService.PrefAllowAutoPauseDownloading = pref.getBoolean(key, NetworkMonitorService.PrefAllowAutoPauseDownloading);
			else if (key.equals(KEY_PREF_UPDATE_ON_STARTUP)) {
				// The startup-update and frequency keys are the only ones whose change also calls
				// refreshUpdateRepeating. The field is set first, so the new value is already in
				// place when that call runs.
				UpdatingAlarmService.PrefUpdateOnStartup = pref.getBoolean(key, UpdatingAlarmService.PrefUpdateOnStartup);
				UpdatingAlarmService.refreshUpdateRepeating(app,false);
			}
			else if (key.equals(KEY_PREF_UPDATE_ONGOING))
				UpdatingAlarmService.PrefUpdateOngoing = pref.getBoolean(key, UpdatingAlarmService.PrefUpdateOngoing);
			else if (key.equals(KEY_PREF_UPDATE_FREQUENCY)) {
				UpdatingAlarmService.PrefUpdateFrequency = pref.getString(key, UpdatingAlarmService.PrefUpdateFrequency);
				UpdatingAlarmService.refreshUpdateRepeating(app,false);
			}
			
			else if (key.equals(KEY_PREF_USING_LANGUAGES))
				PrefUsingLanguages = pref.getString(key, PrefUsingLanguages);
			else if (key.equals(KEY_PREF_SHOW_ADULT_CONTENT))
				PrefShowAdultContent = pref.getBoolean(key, PrefShowAdultContent);
			else if (key.equals(KEY_PREF_ALLOW_CHECK_NEW_VERSION))
				AutoUpdater.PrefAllowCheckNewVersion = pref.getBoolean(key, AutoUpdater.PrefAllowCheckNewVersion);
			else if (key.equals(KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT))
				LibraryFragment.PrefUseCategoryAllLikeUnsort = pref.getBoolean(key, LibraryFragment.PrefUseCategoryAllLikeUnsort);
			else if (key.equals(KEY_PREF_COVER_SIZE))
				MangaShelveAdapter.setCoverSizeStr(pref.getString(key, MangaShelveAdapter.getCoverSizeStr()));
		}
	};
	/**
	 * Read by the listener at callback time. It is assigned in the constructor, before
	 * initPreference can register the listener.
	 */
	final ApplicationEx app;
	
	/**
	 * The "app_prefs" file. Only the typed getters, the setters and removePref use it.
	 */
	private final SharedPreferences prefs;
	
	/**
	 * Opens the private file only. initPreference must be called separately to load the settings
	 * and register the listener.
	 */
	public PrefsStoreHelper(ApplicationEx applicationEx) {
		this.app = applicationEx;
		
		// MODE_PRIVATE keeps the file readable only by this app.
		prefs = this.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	// -------------------------------------------------
	// preferences
	
	public String getPrefString(String key, String defValue) {
		// Returns defValue when the key is absent. If the value was stored under another type,
		// getString throws ClassCastException.
		return prefs.getString(key, defValue);
	}
	
	public void setPrefString(String key, String value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		// A null value deletes the key instead of storing null, so a later getPrefString returns
		// the caller's default.
		if (value == null)
			editorPrefs.remove(key);
		else
			editorPrefs.putString(key, value);
		// apply changes the in-memory copy at once and writes to disk in the background. A
		// following get therefore sees the value before it is saved, and no write failure is
		// reported back.
		editorPrefs.apply();
	}
	
	public boolean getPrefBool(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	public void setPrefBool(String key, boolean value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putBoolean(key, value);
		editorPrefs.apply();
	}
	
	/**
	 * Ints and longs are stored as different types. A key written by setPrefLong must be read with
	 * getPrefLong, otherwise getInt throws ClassCastException.
	 */
	public int getPrefInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
		
	}
	
	public void setPrefInt(String key, int value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putInt(key, value);
		editorPrefs.apply();
	}
	
	public long getPrefLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
		
	}
	
	public void setPrefLong(String key, long value) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putLong(key, value);
		editorPrefs.apply();
	}
	
	/**
	 * Removing a key that is absent changes nothing.
	 */
	public void removePref(String key) {
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.remove(key);
		editorPrefs.apply();
	}
	
	/**
	 * Parses the text that List.toString produces. For example, "[/a, /b]" loses its brackets and
	 * splits on ", " into "/a" and "/b", which replace the whole list. "[]" yields one empty
	 * piece, which is skipped, so the list ends up empty. A null argument leaves the list as it
	 * was. Entries must not contain ", ", "[" or "]", since those act as separators.
	 */
	public void loadMangaStoreDirectories(String str) {
		if (str != null) {
			StorageHelper.AdditionalDirs.clear();
			for (String val : str.replace("[", "").replace("]", "").split(", "))
				if (!val.equals("")) StorageHelper.AdditionalDirs.add(val);
		}
	}
	
	/**
	 * Writes the list as its toString() text, the format loadMangaStoreDirectories parses. It goes
	 * into "APP_PREF", where IncPrefAppLoadCount reads it back on the next start.
	 */
	public void saveMangaStoreDirectories() {
		// Uses "APP_PREF", not prefs, so getPrefString cannot reach this list.
		SharedPreferences mySharedPreferences = app.getSharedPreferences("APP_PREF", Activity.MODE_PRIVATE);
		Editor editor = mySharedPreferences.edit();
		// For a list holding /a and /b, toString gives "[/a, /b]".
		editor.putString(KEY_PREF_STORE_DIRECTORIES, StorageHelper.AdditionalDirs.toString());
		editor.apply();
	}
	
	/**
	 * Call this at startup before any code reads the static settings; until then each field holds
	 * its built-in default. The listener is registered before the values are copied, so a change
	 * made during the copy is also delivered.
	 */
	public void initPreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		// The listener is held in a field because the preference object keeps registered listeners
		// only weakly; if this helper is dropped, updates can stop.
		pref.registerOnSharedPreferenceChangeListener(PreferenceChange);
		
		// Counting the launch and restoring the storage directory list both happen here, before
		// the settings are read.
		IncPrefAppLoadCount();
		
		// Each read passes the field's current value as the default, so a key that was never
		// stored keeps the field's initial value.
		ApplicationEx.PrefUseWiFiConnectionOnly = pref.getBoolean(KEY_PREF_USE_WIFI_ONLY, ApplicationEx.PrefUseWiFiConnectionOnly);
		ApplicationEx.PrefAllowRoamingInternet = pref.getBoolean(KEY_PREF_ALLOW_ROAMING, ApplicationEx.PrefAllowRoamingInternet);
		ApplicationEx.PrefDownloadNewChapter = pref.getBoolean(KEY_PREF_DOWNLOAD_NEW, ApplicationEx.PrefDownloadNewChapter);
		ApplicationEx.PrefDeleteAfterReadChapter = pref.getBoolean(KEY_PREF_DELETE_AFTER_READ, ApplicationEx.PrefDeleteAfterReadChapter);
		ApplicationEx.PrefDeleteAddFromSD = pref.getBoolean(KEY_PREF_DELETE_ADD_FROM_SD, ApplicationEx.PrefDeleteAddFromSD);
		ApplicationEx.prefKeepDownloaded = pref.getString(KEY_PREF_KEEP_DOWNLOADED, ApplicationEx.prefKeepDownloaded);
		// The fallback here is a fixed tag, not the field's current value.
		PrefSocialTag = pref.getString(PrefsStoreHelper.KEY_PREF_TAG, "#social.example");
		
		StatListening.PrefAllowStatCount = pref.getBoolean(KEY_PREF_ALLOW_STAT_COUNT, StatListening.PrefAllowStatCount);
		MangaShelveAdapter.PrefLibraryClassic = pref.getBoolean(KEY_PREF_LIBRARY_CLASSIC, MangaShelveAdapter.PrefLibraryClassic);
		MangaShelveAdapter.PrefShowUnreadCount = pref.getBoolean(KEY_PREF_SHOW_UNREAD_COUNT, MangaShelveAdapter.PrefShowUnreadCount);
		
		BelbeRoSync.PrefAllowMangasSync = pref.getBoolean(KEY_PREF_ALLOW_MANGAS_SYNC, BelbeRoSync.PrefAllowMangasSync);
		BelbeRoSync.PrefAllowReadedSync = pref.getBoolean(KEY_PREF_ALLOW_READED_SYNC, BelbeRoSync.PrefAllowReadedSync);
		
		MangaInfoFragment.PrefAllowDisqus = pref.getBoolean(KEY_PREF_ALLOW_DISQUS, MangaInfoFragment.PrefAllowDisqus);
		
		ParserClass.useYQLProxy = pref.getBoolean(KEY_PREF_ALLOW_USE_PROXY, ParserClass.useYQLProxy);
		
		HistoryLogActivity.PrefTurnOffHistoryChangeLog = pref.getBoolean(KEY_PREF_TURN_OFF_HISTORY_CHANGE_LOG, HistoryLogActivity.PrefTurnOffHistoryChangeLog);
		
		WatchActivity.PrefUseTapping = pref.getBoolean(KEY_PREF_USE_TAPPING, WatchActivity.PrefUseTapping);
		WatchActivity.PrefUseFlipping = pref.getBoolean(KEY_PREF_USE_FLIPPING, WatchActivity.PrefUseFlipping);
		WatchActivity.PrefUseVolumeButtons = pref.getBoolean(KEY_PREF_USE_VOLUME_BUTTONS, WatchActivity.PrefUseVolumeButtons);
		WatchActivity.PrefUseTrackPad = pref.getBoolean(KEY_PREF_USE_TRACKPAD, WatchActivity.PrefUseTrackPad);
		WatchActivity.PrefUseArrowsButtons = pref.getBoolean(KEY_PREF_USE_ARROWS_BUTTONS, WatchActivity.PrefUseArrowsButtons);
		WatchActivity.PrefBackgroundColor = pref.getString(KEY_PREF_BACKGROUND_COLOR, WatchActivity.PrefBackgroundColor);
		WatchActivity.PrefReadingDir = pref.getString(KEY_PREF_READING_DIR, WatchActivity.PrefReadingDir);
		WatchActivity.PrefShowStatusBar = pref.getBoolean(KEY_PREF_SHOW_STATUS_BAR, WatchActivity.PrefShowStatusBar);
		ImageZoomView.PrefAllowOneFingerZoom = pref.getBoolean(KEY_PREF_ALLOW_ONEFINGER_ZOOM, ImageZoomView.PrefAllowOneFingerZoom);
		WatchActivity.PrefToggleTapMode = pref.getBoolean(KEY_PREF_TOGGLE_TAP_MODE, WatchActivity.PrefToggleTapMode);
		WatchActivity.PrefAutoRotate = pref.getBoolean(KEY_PREF_AUTO_ROTATE, WatchActivity.PrefAutoRotate);
		WatchActivity.PrefLandscapeOrientation = pref.getBoolean(KEY_PREF_LANDSCAPE_ORIENT, WatchActivity.PrefLandscapeOrientation);
		WatchActivity.PrefZoomCtrls = pref.getBoolean(KEY_PREF_ZOOM_CTRLS, WatchActivity.PrefZoomCtrls);
		WatchActivity.PrefShowPageNum = pref.getBoolean(KEY_PREF_SHOW_PAGE_NUMBER, WatchActivity.PrefShowPageNum);
		WatchActivity.PrefScaleMode = pref.getString(KEY_PREF_SCALE_MODE, WatchActivity.PrefScaleMode);
		WatchActivity.PrefReaderKind = pref.getString(KEY_PREF_READER_KIND, WatchActivity.PrefReaderKind);
		WatchActivity.PrefLockScreenMode = pref.getBoolean(KEY_PREF_LOCAK_SCREEN_MODE, WatchActivity.PrefLockScreenMode);
		WatchActivity.PrefBackgroundColor = pref.getString(KEY_PREF_BACKGROUND_COLOR, WatchActivity.PrefBackgroundColor);
		WatchActivity.PrefReadingDir = pref.getString(KEY_PREF_READING_DIR, WatchActivity.PrefReadingDir);
		
		DownloadService.PrefUseSoundNotification = pref.getBoolean(KEY_PREF_USE_SOUND_NOTIFICATION, DownloadService.PrefUseSoundNotification);
		NetworkMonitorService.PrefAllowAutoPauseDownloading = pref.getBoolean(KEY_PREF_ALLOW_AUTO_PAUSE_DOWNLOADING, NetworkMonitorService.PrefAllowAutoPauseDownloading);
		// The update settings are only stored here. Unlike the listener branches for these keys,
		// initPreference does not call refreshUpdateRepeating.
		UpdatingAlarmService.PrefUpdateOnStartup = pref.getBoolean(KEY_PREF_UPDATE_ON_STARTUP, UpdatingAlarmService.PrefUpdateOnStartup);
		UpdatingAlarmService.PrefUpdateOngoing = pref.getBoolean(KEY_PREF_UPDATE_ONGOING, UpdatingAlarmService.PrefUpdateOngoing);
		UpdatingAlarmService.PrefUpdateFrequency = pref.getString(KEY_PREF_UPDATE_FREQUENCY, UpdatingAlarmService.PrefUpdateFrequency);
		
		PrefUsingLanguages = pref.getString(KEY_PREF_USING_LANGUAGES, PrefUsingLanguages);
		PrefShowAdultContent = pref.getBoolean(KEY_PREF_SHOW_ADULT_CONTENT, PrefShowAdultContent);
		
		AutoUpdater.PrefAllowCheckNewVersion = pref.getBoolean(PrefsStoreHelper.KEY_PREF_ALLOW_CHECK_NEW_VERSION, AutoUpdater.PrefAllowCheckNewVersion);
		LibraryFragment.PrefUseCategoryAllLikeUnsort = pref.getBoolean(KEY_PREF_USE_CATEGORY_ALL_LIKE_UNSORT, LibraryFragment.PrefUseCategoryAllLikeUnsort);
		// Cover size goes through the adapter's setter rather than a field, with the result of its
		// getter as the fallback.
		MangaShelveAdapter.setCoverSizeStr(pref.getString(KEY_PREF_COVER_SIZE, MangaShelveAdapter.getCoverSizeStr()));
	}
	
	/**
	 * Called from initPreference. Each further call counts another launch and rewrites the stored
	 * version.
	 */
	public void IncPrefAppLoadCount() {
		SharedPreferences mySharedPreferences = app.getSharedPreferences("APP_PREF", Activity.MODE_PRIVATE);
		
		// The app fields serve as fallbacks, so on a first run the counters start from whatever
		// values ApplicationEx holds.
		app.AppLoadCount = mySharedPreferences.getLong(KEY_PREF_APP_LOAD_COUNT, app.AppLoadCount);
		app.AppLoadAfterUpdateCount = mySharedPreferences.getLong(KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT, app.AppLoadAfterUpdateCount);
		String NotVer = mySharedPreferences.getString(KEY_PREF_APP_LAST_VERSION, "");
		Log.i(TAG,"IncPrefAppLoadCount " + NotVer);
		Editor editor = mySharedPreferences.edit();
		
		// Example: a stored 4 becomes 5, both in app.AppLoadCount and in the editor. Nothing is
		// written to the file until apply.
		app.AppLoadCount++;
		
		editor.putLong(KEY_PREF_APP_LOAD_COUNT, app.AppLoadCount);
		
		// If the version matches the last run, the after-update count goes up by one, for example
		// from 2 to 3. Any other stored version resets it to 0.
		if (ApplicationEx.VersionApp.equals(NotVer))
			app.AppLoadAfterUpdateCount++;
		else {
			app.AppLoadAfterUpdateCount=0;
			// after an upgrade from 1.0.6 the sync dates are reset and a full sync is started
			if (NotVer.equals("1.0.6"))
				if (app.mw7sync.isAuth())
				{
					app.mw7sync.setMaxMangaDateLong(0);
					app.mw7sync.setMaxReadedDateLong(0);
					SyncService.startSyncAll(app);
				}
			
		}
		
		// Stores the current version so the next launch compares against it. The version, the load
		// count and the after-update count all go out in the single apply below.
		editor.putString(KEY_PREF_APP_LAST_VERSION, ApplicationEx.VersionApp);
		editor.putLong(KEY_PREF_APP_LOAD_AFTER_UPDATE_COUNT, app.AppLoadAfterUpdateCount);
		editor.apply();
		// This read follows apply, which has already updated the in-memory values. The default is
		// the current list's own text, so with nothing stored the list is rebuilt from itself.
		loadMangaStoreDirectories(mySharedPreferences.getString(KEY_PREF_STORE_DIRECTORIES, StorageHelper.AdditionalDirs.toString()));
	}
	
}
