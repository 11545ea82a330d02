/*
 * Finds a newer build of the app on a downloads page and lets the user install it.
 * asyncCheckNewVersion runs getNewVersion in the background; getNewVersion has getApks scrape the
 * page line by line into ApkHref entries and compares the first entry with the running version.
 * The listener hears of it on the UI thread. asyncDownloadApk picks a free cache file name,
 * downloadFile fetches the APK over HTTP and follows Location headers, and the package installer
 * is then started. The progress notification made in the constructor is started before each
 * download and cancelled after it.
 */
package org.welvovan.common.autoupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.StorageHelper;
import org.belbero.android.notification.ProgressNotification;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.parser.ParserClass;

@SuppressWarnings("all")
public class AutoUpdater {

	ApplicationEx app;
	@SuppressWarnings("deprecation")
	ProgressNotification progressNotification;
	
	private static final String TAG = "AutoUpdater";
	
	/**
	 * Stripped from titles in getVersion; it is lowercased so it matches the lowercased title.
	 */
	static final String BASE_NAME = "manga-watcher-".toLowerCase();
	static final String FETCHING_PAGE = "https://downloads.example/example-user/manga-watcher-public/downloads";
	
	/**
	 * Lowercased so it can be compared with getVersion, which also lowercases.
	 */
	String currentVersion = "";

	public AutoUpdater(ApplicationEx _app) {
		app = _app;
		currentVersion = AppUtils.getVersionApp(app).toLowerCase();
		progressNotification = new ProgressNotification(app, DOWNLOAD_APK_ID);
	}

	/**
	 * Read by asyncCheckNewVersion for automatic checks; the setter writes the
	 * "prefAllowCheckNewVersion" preference only when the new value differs from this field.
	 */
	public static boolean PrefAllowCheckNewVersion = true;
	public void setPrefAllowCheckNewVersion(boolean _PrefAllowCheckNewVersion) {	
		if (_PrefAllowCheckNewVersion != PrefAllowCheckNewVersion) {
			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(app);
	        SharedPreferences.Editor ed = prefs2.edit();
	        ed.putBoolean("prefAllowCheckNewVersion", _PrefAllowCheckNewVersion);
	        ed.apply();
		}
	}
	
	public interface OnFoundNewVersionListener {
		public abstract void foundNewVersion(ApkHref newver);
	}
	
	// Checking new version and dispatch on complete 
	public void asyncCheckNewVersion(ApplicationEx _app, boolean isAuto, final OnFoundNewVersionListener listener) {
		
		// Both kinds of check need getCanDownload; a manual check (isAuto false) ignores the
		// preference flag.
		if (ApplicationEx.getCanDownload(_app) && (!isAuto || PrefAllowCheckNewVersion)) {
		
			AsyncTask<Void, Void, ApkHref> task = new AsyncTask<Void, Void, ApkHref>() {
				@Override
				protected ApkHref doInBackground(Void[] objects) {
					return getNewVersion();
				}

				@Override
				protected void onPostExecute(ApkHref result) {
					super.onPostExecute(result);
					// A null result means no newer version or a failed fetch, so the listener is
					// only called when there is something to offer.
					if (listener != null && result != null) listener.foundNewVersion(result);
				}
			};
			
			// executeOnExecutor exists only from API 11, so older systems fall back to execute.
			if (Build.VERSION.SDK_INT < 11) task.execute();
			else task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
	}

	@SuppressWarnings("deprecation")
	public void asyncDownloadApk(final Activity activity, final ApkHref apkHref) {

		AsyncTask<ApkHref, Void, ApkHref> task = new AsyncTask<ApkHref, Void, ApkHref>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressNotification.start(
						"Downloading new version " + app.getString(R.string.app_name) + " " + apkHref.getVersion(), "", null);
			}

			@Override
			protected ApkHref doInBackground(ApkHref[] objects) {
				if (objects==null || objects.length==0) return null;

				ApkHref href = objects[0];

				// get unique file name
				int uniq = 0;
				// Appends a counter until the name is unused in the cache dir: version "2-0" tries
				// "2-0.apk", then "2-0-1.apk", "2-0-2.apk" and so on.
				File file = new File(StorageHelper.CacheDir + href.getFileName(uniq));
				while (file.exists()) {
					uniq++;
					file = new File(StorageHelper.CacheDir + href.getFileName(uniq));
				}
				// Stored on the href so onPostExecute can build the install Uri from it.
				href.file = file.getAbsolutePath();

				// download apk
				if (!downloadFile(href.href, href.file)) return null;
				
				return href;
			}

			@Override
			protected void onPostExecute(ApkHref href) {
				super.onPostExecute(href);
				// Cancelled whether the download worked or not; a null href means it failed.
				progressNotification.cancel();
				
				// ask install apk
				if (href != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The package-archive MIME type makes the system installer open the file.
					intent.setDataAndType(Uri.fromFile(new File(href.file)), "application/vnd.android.package-archive");
					activity.startActivity(intent);
				}
				
			}
		};
		
		if (Build.VERSION.SDK_INT < 11) task.execute(apkHref);
		else task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkHref);
		
	}
	
	
	// Check & get if exists Apk to download
	public ApkHref getNewVersion() {

		// A system property can replace the base of the page address; without it the address is
		// used unchanged.
		ArrayList<ApkHref> list = getApks(FETCHING_PAGE.replace("https://downloads.example/", System.getProperty("belbero.downloads.url", "https://downloads.example/")));

		// get last version Apk
		ApkHref result = null;
		if (list!=null && list.size()!=0) {
			// The first scraped link is taken as the latest version.
			result = list.get(0);

			// if this last apk version loaded or installed
			if (currentVersion.equals(result.getVersion())) result = null;
		}

		return result;
	}

	public static class ApkHref {
		String title; 	// parsed 84-belbero-10-1-1.apk
		String href; 	// download link 	.../downloads/84-belbero-10-1-1.apk?_p=1
		String size; 	// parsed 			6.93 MB
		String date; 	// parsed 			2014-02-04T06:43:57.000
		String file;	// local file name "/mnt/sdcard/cache/mangawatchman-2.apk"

		/**
		 * Uses the link text, or the last path part of href if there is none, then lowercases it
		 * and removes BASE_NAME and ".apk": "Manga-Watcher-2-0.apk" gives "2-0".
		 */
		public String getVersion() {
			String rez = title;
			if (rez == null) {
				rez = GlobalLinksUtils.getDirName(href);
			}

			if (rez!=null) rez = rez.toLowerCase().replace(BASE_NAME, "").replace(".apk", "");
			return rez;
		}

		public String getFileName(int uniq) {
			if (uniq <= 0) return getVersion() + ".apk";
			return getVersion() + "-" + uniq + ".apk";
		}
	}

	// Get list apk links from the downloads page
	static ArrayList<ApkHref> getApks(String url) {
		// Returns null when the page cannot be opened, and an empty list when it has no APK links.
		ArrayList<ApkHref> result = null;
		InputStream is = GlobalLinksUtils.getStreamFromUri(url, null);
		if (is == null) return result;
		
		result = new ArrayList<ApkHref>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			String line;
			while ((line = reader.readLine()) != null) {

				// <a href=".../downloads/83-belbero-10-1-0.apk?_p=1">83-belbero-10-1-0.apk</a>
				// <a class="execute iconic download" href=".../downloads/83-belbero-10-1-0.apk?_p=1">
				// <table class="iconized-links">
				if (line.contains("<a ")) {

					// get reference
					String hrefU = ParserClass.getLineValueAfterUniq(line, "<a ", "href=\"", "\"");

					// if it is apk file
					if (hrefU!=null && hrefU.endsWith(".apk")) {
						ApkHref apkH = new ApkHref();

						// Relative links are resolved against the page URL.
						apkH.href = GlobalLinksUtils.getAbsolutTrueUrl(url, hrefU);

						// get title
						String title = GlobalStringUtils.fromHtmlToString(line);
						if (title!=null) apkH.title = title.trim();
						
						Log.d(TAG, "Apk file: " + apkH.title + " link: " + apkH.href);

						// get size
						line = reader.readLine();
						if (line!=null && line.contains("class=\"size\"")) {
							String size = GlobalStringUtils.fromHtmlToString(line);
							if (size!=null) apkH.size = size.trim();
						}

						// get time
						line = reader.readLine();
						if (line!=null && line.contains("class=\"date\"")) {
							String date = ParserClass.getLineValueAfterUniq(line, "<time ", "datetime=\"", "\"");
							if (date!=null) apkH.date = date.trim();
						}

						result.add(apkH);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path; after an IOException the links gathered so far are still
			// returned.
			GlobalFilesUtils.closeQuietly(is);
		}

		return result;
	}

	// Download links to files
	static private boolean downloadFile(String link, String file) {
		// Returns true only when a 200 response saved more than one byte to file.
		boolean rez = false;
		// Each call, recursive ones included, makes its own client and closes it in the finally
		// block.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet get = new HttpGet(link);

		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = null;
					try {
						instream = entity.getContent();

						long SIZE_READ = ImageDownloader.download_save_file(instream, file);

						// A body of zero or one byte counts as a failure.
						rez=SIZE_READ>1;

					} finally {
						if (instream != null) instream.close();
						// Consuming the entity releases the connection for reuse.
						entity.consumeContent();
					}
				}
			} else {
				// follow redirect
				Header[] loc = response.getHeaders("Location");
				if (loc!=null && loc.length!=0) {
					// Any non-200 status with a Location header retries with the last such header;
					// a non-200 status without one returns false.
					rez = downloadFile(loc[loc.length - 1].getValue(), file);
				}
				
			}

		} catch (Exception e) {
			// Any exception aborts the request and reports failure.
			get.abort();
			rez = false;
		} finally {
			client.close();
		}

		return rez;

	}

	/**
	 * Notification ID passed to ProgressNotification in the constructor.
	 */
	public static final int DOWNLOAD_APK_ID = 133;

}
