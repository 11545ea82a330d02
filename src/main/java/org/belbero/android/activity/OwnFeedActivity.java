/*
 * Shows the signed-in user's own feed by hosting a FeedFragment, with the own_feed argument set,
 * in a FrameLayout built in code. The activity closes at once when the sync account is not
 * authorised. start() launches it with the slide animation flag.
 */
package org.belbero.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.belbero.android.R;
import org.belbero.android.fragments.FeedFragment;

/**
 * Display the own feed.
 */

public class OwnFeedActivity extends SecondActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unauthorised users never see the screen; it returns before any layout is built.
        if (!mApp.mw7sync.isAuth()) {
            finish();
            return;
        }

        mActionBar.setTitle(R.string.my_own_feed);

        FrameLayout l = new FrameLayout(this);
        // The id gives the fragment transaction a container it can place the fragment in and
        // restore it into.
        l.setId(R.id.fragm_chapters);

        // This View overload is not the int overload SecondActivity overrides, so the toolbar
        // lookup there does not run for this screen.
        setContentView(l);

        // On recreation the fragment manager restores the fragment, and adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            FeedFragment fragment = new FeedFragment();
            Bundle args = new Bundle();
            args.putBoolean("own_feed", true);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().
                    add(R.id.fragm_chapters, fragment).commit();
        }
    }

    /**
     * start activity with my own feed.
     *
     * @param activity activity.
     */
    public static void start(FragmentActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), OwnFeedActivity.class);
        // KEY_ANIM_TRANSIT makes startAnim play the slide-in and makes backAnim play the slide-out
        // when the activity closes.
        intent.putExtra(KEY_ANIM_TRANSIT, true);
        activity.startActivity(intent);
        startAnim(activity, intent);
    }
}
