/*
 * Base for secondary screens. It reads the animation flags from the launching intent and uses a
 * layout toolbar as the action bar when none exists yet. It also enables Up and plays matching
 * transitions. A caller uses startAnim right after startActivity for the forward animation, and
 * backAnim plays the reverse one on finish or when Up goes back to the main screen. Subclasses set
 * backToMainActivity so that Up opens MainActivity instead of just finishing.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.belbero.android.R;

/**
 * Abstract class for subsidiary Activities
 */

public abstract class SecondActivity extends BaseActivity {
    /**
     * Extra keys for the transition style; when both are set, the slide transition wins in
     * startAnim and in backAnim.
     */
    public static final String KEY_ANIM_TRANSIT = "anim_trasit";
    public static final String KEY_ANIM_APPEAR = "anim_appear";

    protected Toolbar mToolBar;
    protected boolean animTransit;
    protected boolean animAppear;
    protected boolean backToMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra keeps the current field value, which starts as false.
        animTransit = getIntent().getBooleanExtra(KEY_ANIM_TRANSIT, animTransit);
        animAppear = getIntent().getBooleanExtra(KEY_ANIM_APPEAR, animAppear);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar becomes the action bar only if none exists yet; otherwise it is hidden so
        // only one bar shows.
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolBar != null) {
            if (mActionBar == null) {
                setSupportActionBar(mToolBar);
                mActionBar = getSupportActionBar();
            } else {
                mToolBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Relies on mActionBar being set by this point.
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, so only the home item reports as handled.
        super.onOptionsItemSelected(item);
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            default:
                result = false;
        }

        return result;
    }

    protected void goBack() {
        if (backToMainActivity) {
            // CLEAR_TOP brings an existing MainActivity forward and closes the activities above
            // it.
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            backAnim();
        } else {
            finish();
        }
    }

    /**
     * Must run right after finish or startActivity, because overridePendingTransition applies to
     * the transition that was just requested.
     */
    void backAnim() {
        if (animTransit)
            overridePendingTransition(R.anim.slide_from_left_in, R.anim.slide_to_right_out);
        else if (animAppear)
            overridePendingTransition(R.anim.appear_first, R.anim.disappear_second);
    }

    /**
     * Loads transition animation after calling the intent and start activity.
     * Almost similar animation from startActivity (intent).
     *
     * @param activity the calling activity for which to set an explicit transition animation.
     * @param intent   a description of an activity to start.
     */
    public static void startAnim(Activity activity, Intent intent) {
        // Reads the flags from the same intent given to startActivity, so the forward animation
        // matches the one backAnim plays in the started activity.
        boolean animTransit = intent.getBooleanExtra(KEY_ANIM_TRANSIT, false);
        boolean animAppear = intent.getBooleanExtra(KEY_ANIM_APPEAR, false);

        if (animTransit)
            activity.overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out);
        else if (animAppear)
            activity.overridePendingTransition(R.anim.appear_second, R.anim.disappear_first);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the ones after setResult in subclasses, plays the reverse
        // transition.
        backAnim();
    }

}
