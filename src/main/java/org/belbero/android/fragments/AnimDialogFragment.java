package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A DialogFragment whose dialog window slides and fades in and out.
 */
public class AnimDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
    }
}
