/*
 * Contract for parsers that need a browser login, its result, and logout.
 */
package org.belbero.android.parser;

import android.app.Activity;

public interface AuthParser {
    void startAuthorization(Activity context);
    void setAuthResult(String clientId);
    boolean isLogIn();
    void logOut();
}
