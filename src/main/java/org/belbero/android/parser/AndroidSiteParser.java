/*
 * Loads site parser templates, which are JSON documents, from the app's assets or a local file,
 * and refreshes them from a download URL. fromAssets builds a new parser only when none is given
 * or when the given one's version is at least 0 and below the asset's "version". updateIfNeed
 * fetches the remote text, writes it into the parser directory, and reapplies it through
 * setFromJSON when its version or MD5 hash differs. Both factories pass the MD5 hex of the raw
 * text as the constructor's version argument.
 */
package org.belbero.android.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.parser.CustomParser;

public class AndroidSiteParser extends CustomParser {
	final ApplicationEx app;
	
	/**
	 * Reads the stream as UTF-8 line by line and ends every line with '\n', even if the source's
	 * last line had none. It returns a new builder.
	 */
	static StringBuilder getStringFromStream(InputStream in) throws IOException{
    BufferedReader reader;
    String s;
    StringBuilder str = new StringBuilder();
    reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    while ((s = reader.readLine()) != null) {
      str.append(s).append('\n');
    }
    GlobalFilesUtils.closeQuietly(reader);
    return str;
  }
	public static AndroidSiteParser fromAssets(ApplicationEx app, String dir, String file, AndroidSiteParser parser) throws IOException, JSONException{
		dir = GlobalLinksUtils.addPathSlash(dir);
		InputStream in = app.getAssets().open(dir + file);
		StringBuilder str = getStringFromStream(in);
		if (str != null) {
			String s1 = str.toString();
			JSONObject obj = new JSONObject(s1);
			int version = JSON.getIntSafe(obj, "version", 0);
			// Example: a given parser with version 3 and an asset with version 5 is replaced,
			// while a given parser with version -1 is always kept. An asset without "version"
			// counts as 0.
			if(parser == null || (parser.version >= 0 && parser.version < version)) {
				String  hash = GlobalStringUtils.md5Hex(s1);
				parser = new AndroidSiteParser(app, file, hash, obj);
			}
		}
		return parser;
	}

	public static AndroidSiteParser fromFile(ApplicationEx app, File f) throws IOException, JSONException{
		JSONObject obj = JSON.fromFile(f);
		AndroidSiteParser parser;
		// JSON.fromFile gives null when the template can't be read; the error goes to stderr and
		// null is returned.
		if (obj == null) {
			System.err.println("Can't find file template: " + f.getName());
			parser = null;
		} else {
			String version = GlobalStringUtils.md5Hex(GlobalFilesUtils.getStringFromFile(f));
			parser = new AndroidSiteParser(app, f.getName(), version, obj);
		}
		return parser;
	}
	
	public AndroidSiteParser(ApplicationEx app, String filename, String version, JSONObject templ) throws JSONException {
		super(filename, version, templ);
		this.app = app;
		// The icon is the drawable whose name is the lower-cased result of
		// GlobalFilesUtils.getFileName(filename), looked up in this app's package.
		imageId = app.getResources().getIdentifier(GlobalFilesUtils.getFileName(filename).toLowerCase(), "drawable", app.getPackageName());
	}
	@Override
	public void setFromJSON(JSONObject templ) throws JSONException {
		super.setFromJSON(templ);
	}

	public String downloadConfigUrl(){
		// selfUri wins when set; otherwise the URL is the "belbero.parsers.url" system property,
		// or its default base, followed by "files/" and the file name.
		return selfUri != null ? selfUri : System.getProperty("belbero.parsers.url", "https://s3.parsers.example/") + "files/" + filename;
	}
	
	public String localPath(){
		// StorageHelper.ParserDir is used as a prefix with no separator added, so it must end with
		// one.
		return StorageHelper.ParserDir + filename;
	}
	public void updateIfNeed(){
		String s = GlobalLinksUtils.getStringFromUri(downloadConfigUrl());
		// A null download result skips the whole update.
		if (s != null) {
			File f = new File(localPath());
			File dir=f.getParentFile();
			if(!dir.exists()){
				dir.mkdirs();
			}
			JSONObject obj;
			try {
				obj = new JSONObject(s);
				int newVersion = JSON.getIntSafe(obj, "version", 0);
				String newHash = GlobalStringUtils.md5Hex(s);

				// A parser whose version is below 0 is never updated. Otherwise a different
				// "version" or a different MD5 of the text triggers the save. The file is written
				// before the template is reapplied.
				if (version >= 0 && (newVersion != version || !newHash.equals(hash))) {
					GlobalFilesUtils.saveToFile(f, new StringBuilder(s), true);
					hash = newHash;
					setFromJSON(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}
}
