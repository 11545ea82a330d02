/*
 * Shows the user's genre preferences from the recommendation detector as a tag cloud, with one tag
 * per genre, labeled and weighted by its count. When there are no preferences, a single centered
 * "empty" text fills the view instead.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.helpers.RecommendationDetector;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.common.view.TagCloudLayout;
import org.welvovan.common.view.TagView;

public class PrefersFragment extends Fragment {

	Activity activity;
	ApplicationEx app;

	View contentView;
	TagCloudLayout tagCloudLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		app = (ApplicationEx)activity.getApplication();

		contentView = inflater.inflate(R.layout.prefers, null);

		if(app.globalData.recommendationDetector.genrePrefersesByCount.size() > 0) {

			tagCloudLayout = new TagCloudLayout(getActivity());
			((ViewGroup)contentView).addView(tagCloudLayout);

			// The shuffle reorders the shared list inside globalData itself, so the cloud order
			// changes on each view, and anyone else reading that list also sees the new order.
			Collections.shuffle(app.globalData.recommendationDetector.genrePrefersesByCount);
			for (RecommendationDetector.GenrePrefers prefers : app.globalData.recommendationDetector.genrePrefersesByCount) {
				// The label joins the genre name and the count with no separator, so a genre named
				// "Comedy" with count 5 shows "Comedy5". The count is passed as both TagInfo
				// numbers.
				TagCloudLayout.TagInfo tagInfo = new TagCloudLayout.TagInfo(MangaItemHelper.MangaGenreToString(prefers.genre, getActivity()) + prefers.count, prefers.count, prefers.count);
				TagView tagError = new TagView(getActivity());
				tagError.setTagInfo(tagInfo);
				tagCloudLayout.addTagView(tagError);
			}

		} else {
			// This view is a TagView without tag info, used only as a plain centered text.
			TagView tagError = new TagView(getActivity());
			tagError.setText(R.string.empty);
			tagError.setTextAppearance(getActivity(), R.style.paperText);
			tagError.setGravity(Gravity.CENTER);
			((ViewGroup)contentView).addView(tagError,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		return contentView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
