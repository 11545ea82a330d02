/*
 * Shows the followings list through a FollowersFragment, but only when the sync client reports an
 * authenticated session; otherwise the activity finishes at once.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.belbero.android.R;
import org.belbero.android.fragments.FollowersFragment;

public class FollowingActivity extends SecondActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!mApp.mw7sync.isAuth()) {
            finish();
            return;
        }

        setContentView(R.layout.frame);
        mActionBar.setTitle(R.string.followings);

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame, new FollowersFragment()).commit();
        }
    }

    public static void start(Activity activity) {
        Intent launcher = new Intent(activity.getApplicationContext(), FollowingActivity.class);
        launcher.putExtra("anim_appear", true);
        activity.startActivity(launcher);
        // Runs after startActivity and gets the same intent that carries the anim_appear extra.
        startAnim(activity, launcher);
    }
}
