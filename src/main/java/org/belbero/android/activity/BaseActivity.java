package org.belbero.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import org.belbero.android.ApplicationEx;

/**
 * Base of the app's activities: the application, the activity itself, its support action bar
 * and whether it is running, from onCreate until onDestroy (late async results are dropped).
 */
public class BaseActivity extends ActionBarActivity {
    protected ApplicationEx mApp;
    protected BaseActivity mActivity;
    protected ActionBar mActionBar;
    protected boolean mIsRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (ApplicationEx) getApplication();
        mActivity = this;
        // Null when the theme has no action bar; SecondActivity then takes the layout's toolbar.
        mActionBar = getSupportActionBar();
        mIsRunning = true;
    }

    @Override
    protected void onDestroy() {
        mIsRunning = false;
        super.onDestroy();
    }
}
