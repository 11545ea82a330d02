/*
 * A screen that only holds AccountFragment in a frame built in code. It is opened either plainly
 * with a transition or for a result from a fragment.
 */
package org.belbero.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import org.belbero.android.R;
import org.belbero.android.fragments.AccountFragment;

/**
 * Hosts AccountFragment: sign in, sign up or recover the sync account. A successful sign-in sets
 * RESULT_OK and closes the screen.
 */
public class AccountActivity extends SecondActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.content_frame);
        setContentView(frame);

        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AccountFragment()).commit();
    }

    public static void start(FragmentActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), AccountActivity.class);
        intent.putExtra(KEY_ANIM_TRANSIT, true);
        activity.startActivity(intent);
        startAnim(activity, intent);
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        // Started from the fragment so that the result comes back to that fragment's
        // onActivityResult with requestCode; no transition extra is set.
        fragment.startActivityForResult(new Intent(fragment.getActivity().getApplicationContext(), AccountActivity.class), requestCode);
    }
}
