/*
 * Account-backed parser whose login state is an OAuth token and a user name kept in private shared
 * preferences. The constructor loads them. startAuthorization opens the OAuth page in a browser,
 * and setAuthResult takes the token from the callback URI, fetches the login name and saves both.
 * logOut clears them and saves, which deletes the stored keys.
 */
package org.belbero.android.parser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

public class YandexDiskParser2 extends YandexDiskParser implements AuthParser
{
	final ApplicationEx app;	
	public static final String REDIRECT_SCHEME = "mw-yandex";

	public YandexDiskParser2(ApplicationEx _app, int image_id)
	{
		super(image_id);
		title = _app.getString(R.string.yandex_disk_title);
		app = _app;
		loadCredentals();
	}

	@Override
	public String getPublicCatalog()
	{
		// When logged in, shows the stored user name, or "?" if none was saved; when logged out,
		// shows a prompt to log in.
		if (isAuth())
			return userName != null ? userName : "?";
		else
			return app.getString(R.string.click_to_login);
	}

	static final String KEY_ACCOUNT_PREFS = "yd_prefs";
	
	@Override
	public void loadCredentals()
	{
		SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, Context.MODE_PRIVATE);
		yandexDiskApi.setToken(prefs.getString("TOKEN", null));
		userName = prefs.getString("yd_user_name", null);
	}

	@Override
	public void saveCredentals()
	{
		SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		String token = yandexDiskApi.getToken();
		// A null token means logged out, so both keys are deleted instead of being stored as null.
		if (token == null)
		{
			edit.remove("TOKEN");
			edit.remove("yd_user_name");
		}
		else 
		{
			edit.putString("TOKEN", token);
			edit.putString("yd_user_name", userName);
		}

		edit.apply();
	}

	@Override
	public void startAuthorization(Activity activity) 
	{
		String uri = yandexDiskApi.getOAthRequestUrl();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// NO_HISTORY keeps the browser page off the back stack, and NEW_TASK lets it open as its
		// own task.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	@Override
	public void setAuthResult(String result)
	{
		yandexDiskApi.setTokenFromCallBackURI(result);

		userName = yandexDiskApi.getUserLogin();
		
		saveCredentals();
	}

	@Override
	public boolean isLogIn() 
	{
		return isAuth();
	}

	@Override
	public void logOut() {

		yandexDiskApi.setCredentials(null, null);
		yandexDiskApi.setToken(null);
		userName = null;
		
		saveCredentals();
	}
}
