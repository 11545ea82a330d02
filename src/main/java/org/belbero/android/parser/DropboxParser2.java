/*
 * Adds account handling to the Dropbox parser. Credentials live in the "prefs" SharedPreferences
 * file under db_ keys; they are read in the constructor and handed to the dropbox client, and they
 * are written back after login or logout. startAuthorization opens the authorization URL in a
 * browser. The value that comes back from that step goes to setAuthResult, which finishes the
 * flow, fetches the display name, copies the token and uid, and saves them.
 */
package org.belbero.android.parser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.welvovan.dropbox.AccountInfo;
import org.welvovan.mangawatchman.parser.DropboxParser;

public class DropboxParser2 extends DropboxParser implements AuthParser {
    public static final String REDIRECT_SCHEME = "mw-dropbox";
    public static final String REDIRECT_URI = REDIRECT_SCHEME + "://callback";

    public static final String KEY_ACCOUNT_PREFS = "prefs";

    final ApplicationEx app;

    public DropboxParser2(ApplicationEx app, int image_id) {
        super(image_id);
        title = app.getString(R.string.dropbox_title);
        this.app = app;
        loadCredentals();
    }
    @Override
    public String getPublicCatalog() {
        // Shows the account name when authorized, "?" when no name is stored, and the localized
        // login prompt otherwise.
        return isAuth() ? (userName != null ? userName : "?") : app.getString(R.string.click_to_login);
    }

    public void loadCredentals(){
        SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, 0);
        accessToken = prefs.getString("db_token", null);
        uid = prefs.getString("db_uid", null);
        userName = prefs.getString("db_name", null);
        // The API is set up for the mw-dropbox redirect, and then the stored token and uid, which
        // are null when nothing is saved, are handed to the client.
        setApi(REDIRECT_URI);
        dropbox.setAccessToken(accessToken,uid);
    }

    public void saveCredentals(){
        SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, 0);
        SharedPreferences.Editor edit = prefs.edit();
        // A null token counts as logged out, so all three db_ entries are removed together.
        if(accessToken == null){
            edit.remove("db_token");
            edit.remove("db_uid");
            edit.remove("db_name");
        }else {
            edit.putString("db_token", accessToken);
            edit.putString("db_uid", uid);
            edit.putString("db_name", userName);
        }
        edit.apply();
    }

    @Override
    public void startAuthorization(Activity context) {
        String url = dropbox.getAuthoriztionUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NO_HISTORY keeps the browser page off the back stack; NEW_TASK opens it in its own task.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    public void setAuthResult(String clientId){
        dropbox.finishAuthoriztion(clientId);
        AccountInfo info = dropbox.accountInfo();
        if(info != null) {
            userName = info.displayName;
        } else {
            // When account info is unavailable the name becomes empty, so getPublicCatalog shows
            // an empty name instead of "?".
            userName = "";
        }
        accessToken = dropbox.accessToken;
        uid = dropbox.uid;
        saveCredentals();
    }

    @Override
    public boolean isLogIn() {
        return isAuth();
    }

    public void logOut() {
        if (isAuth()) {
            dropbox.signOff();
            userName = null;
            // With no token only the db_ entries are removed; GoogleDriveParser2's drive_ entries
            // in "prefs" stay.
            accessToken = null;
            saveCredentals();
            // apply updates the in-memory prefs at once, so this reload reads nulls and resets the
            // client's token and uid.
            loadCredentals();
        }
    }
}
