/*
 * Adds account handling to the Google Drive parser and keeps its tokens under drive_ keys in the
 * same "prefs" SharedPreferences file that DropboxParser2 uses. The constructor calls
 * makeGoogleDriveApiV2 and then loadCredentals, which writes the saved token, refresh token and
 * expiry into the googleDrive client's fields. Login opens the authorization URL in a browser and
 * passes the returned value to setAuthResult. When the flow succeeds, setAuthResult fetches the
 * display name and saves everything. logOut signs out and removes only the drive_ entries.
 */
package org.belbero.android.parser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.welvovan.googledrive.About;
import org.welvovan.mangawatchman.parser.GoogleDriveParser;

public class GoogleDriveParser2 extends GoogleDriveParser implements AuthParser {
    public static final String REDIRECT_SCHEME = "mw-drive";
    private static final String REDIRECT_URI = "http://auth.example/callback/drive";

    public static final String KEY_ACCOUNT_PREFS = "prefs";

    final ApplicationEx app;

    public GoogleDriveParser2(ApplicationEx app, int image_id) {
        super(image_id);
        this.app = app;
        makeGoogleDriveApiV2(REDIRECT_URI);
        loadCredentals();
    }

    @Override
    public String getPublicCatalog() {
        // Shows the account name when authorized, the login prompt otherwise; "?" would appear
        // only if userName were null.
        return isAuth() ? (userName != null ? userName : "?") : app.getString(R.string.click_to_login);
    }

    @Override
    public void loadCredentals(){
        SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, Context.MODE_PRIVATE);
        googleDrive.accessToken = prefs.getString("drive_token", null);
        googleDrive.refreshToken = prefs.getString("drive_refresh_token", null);
        // With nothing saved the expiry is 0 and both tokens are null.
        googleDrive.expiresIn = prefs.getLong("drive_expires", 0);
        // The name defaults to "" rather than null, so a logged-in account with no stored name
        // shows an empty name instead of "?".
        userName = prefs.getString("drive_sign", "");
    }

    @Override
    public void saveCredentals(){
        SharedPreferences prefs = app.getSharedPreferences(KEY_ACCOUNT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // A null token or name is written as null, which SharedPreferences treats the same as
        // removing the key.
        edit.putString("drive_token", googleDrive.accessToken);
        edit.putString("drive_sign", userName);
        edit.putString("drive_refresh_token", googleDrive.refreshToken);
        edit.putLong("drive_expires", googleDrive.expiresIn);
        edit.apply();
    }

    @Override
    protected String getAccessToken(){
        return googleDrive.accessToken;
    }

    @Override
    public void startAuthorization(Activity context) {
        String url = googleDrive.getAuthorizationUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    @Override
    public void setAuthResult(String value) {
        // If the flow fails nothing is saved, and the stored credentials stay as they were.
        if(googleDrive.finishOAuthFlow(value)) {
            About about = googleDrive.getAbout();
            // If the About lookup fails the earlier name is kept, but the new tokens are still
            // saved.
            if (about != null) {
                userName = about.displayName;
            }
            saveCredentals();
        }
    }

    @Override
    public boolean isLogIn() {
        return isAuth();
    }

    /**
     * Signs out the client and removes the saved drive_ entries from the prefs file.
     */
    public void logOut() {
        googleDrive.signOut();
        app.getSharedPreferences(KEY_ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().remove("drive_token").remove("drive_refresh_token").remove("drive_expires").remove("drive_sign").apply();
    }
}
