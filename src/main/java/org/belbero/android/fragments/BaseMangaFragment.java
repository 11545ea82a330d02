/*
 * Base for manga screens: keeps the hosting activity, the application object and the manga handed
 * in through loadManga. loadManga also marks the fragment as loaded.
 */
package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;

public abstract class BaseMangaFragment extends Fragment {
    protected boolean isLoaded = false;
    protected Fragment fragment = this;
    protected FragmentActivity mActivity;
    protected ApplicationEx mApp;
    protected MangaItem mManga;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mApp = (ApplicationEx) mActivity.getApplication();
    }

    /**
     * Lets a caller set the activity before onCreate and chain calls; onCreate later replaces both
     * fields from getActivity().
     */
    public BaseMangaFragment setActivity(FragmentActivity activity) {
        mActivity = activity;
        mApp = (ApplicationEx) mActivity.getApplication();
        return this;
    }

    /**
     * isLoaded becomes true even if mi is null.
     */
    public void loadManga(MangaItem mi) {
        isLoaded = true;
        mManga = mi;
    }

}
