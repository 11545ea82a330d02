/*
 * Shows a group's page as a single list: a header with name, description, tags, follow buttons and
 * a row of manga tiles, followed by shared items. onCreate inflates the header and an empty-list
 * placeholder, adds both as list headers and attaches a FeedAdapter over the shares list. It then
 * calls loadPage, which fetches the group off the UI thread using the link from the intent extra.
 * The result callback fills the header and appends to shares. The image fetcher is paused in
 * onPause, resumed in onResume and its cache closed in onDestroy.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.R;
import org.belbero.android.adapters.FeedAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.cloud.SocialApi;
import org.belbero.android.fragments.FollowersFragment;
import org.belbero.android.items.ShareItem;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;

public class GroupPageActivity extends SecondActivity {
	/**
	 * Intent extra key that startPage writes and onCreate reads; both must use this same key or
	 * groupLink is null.
	 */
	private static final String GROUP_LINK = "link";
	private View header;
	private TextView nameView;
	private TextView descriptionView;
	private TextView tagsView;
	private Button follow;
	private Button unfollow;
	private LinearLayout mangas;
	ImageFetcher imageFetcher;
	FeedAdapter adapter;
	/**
	 * The adapter reads this list directly; the load result adds to it in place, so the adapter
	 * must be notified after each change.
	 */
	ArrayList<ShareItem> shares = new ArrayList<ShareItem>();
	private View emptyView;
	private String groupLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageFetcher = mApp.getImageFetcher(mActivity);

		groupLink = getIntent().getStringExtra(GROUP_LINK);

		// Inflated with no parent so it can become a list header; initCtrls must run after this
		// because it looks up its views inside header.
		header = View.inflate(mActivity, R.layout.group_page, null);

		emptyView = View.inflate(mActivity, R.layout.empty_list, null);

		initCtrls();

		ListView view = new ListView(mActivity);

		setContentView(view);

		view.addHeaderView(header);
		// The placeholder is a header rather than the list's empty view, so it sits above the
		// items and is hidden by hand once shares arrive.
		view.addHeaderView(emptyView);

		adapter = new FeedAdapter(mActivity, imageFetcher, shares);
		view.setAdapter(adapter);

		loadPage();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Lets pending image work stop early while paused and writes the cache out before the
		// activity may be killed.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		imageFetcher.closeCache();
	}

	void initCtrls() {
		nameView = (TextView) header.findViewById(R.id.name);
		descriptionView = (TextView) header.findViewById(R.id.description);
		tagsView = (TextView) header.findViewById(R.id.tags);
		follow = (Button) header.findViewById(R.id.follow);
		unfollow = (Button) header.findViewById(R.id.unfollow);
		mangas = (LinearLayout) header.findViewById(R.id.layout_mangas);

		follow.setOnClickListener(followClickListener);
		unfollow.setOnClickListener(followClickListener);
	}

	/**
	 * Clears the tags and hides both follow buttons before the request, so a button becomes
	 * visible only if the result allows following.
	 */
	void loadPage() {
		tagsView.setText("");

		AppUtils.setVisibility(View.INVISIBLE, follow, unfollow);
		emptyView.setVisibility(View.VISIBLE);

		BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
			@Override
			public Object doWork() {
				return
						mApp.mw7sync.client.social.group(groupLink);
			}
		}, new AsyncHelper.OnWorkResult() {
			@Override
			public void onResult(Object result) {
				// The result can arrive after the activity is closing or after a failed call; in
				// either case no views are touched.
				if (mActivity.isFinishing() || result == null)
					return;

				SocialApi.GroupPageWrapper w = (SocialApi.GroupPageWrapper)result;

				nameView.setText(w.name);
				descriptionView.setText(w.description);

				// At most one button is shown: unfollow when already following, follow otherwise,
				// and neither when canFollow is false.
				if (w.canFollow)
					(w.follow ? unfollow : follow).setVisibility(View.VISIBLE);

				if (w.tags != null) {
					StringBuilder s = new StringBuilder();

					try {
						// Joins the tags with ", ", so ["a","b"] becomes "a, b"; a bad element
						// stops the loop and leaves the tags text empty.
						for (int i = 0; i < w.tags.length(); i++) {
							if (s.length() > 0)
								s.append(", ");

							s.append(w.tags.getString(i));
						}

						tagsView.setText(s.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (w.mangas != null) {
					try {
						// Each manga object needs title, ihash and mhash strings; a missing key
						// throws, which stops further tiles but keeps those already added.
						for (int i = 0; i < w.mangas.length(); i++) {
							JSONObject jo = w.mangas.getJSONObject(i);

							UserPageActivity.ViewHolderMangaMini vh = new UserPageActivity.ViewHolderMangaMini(mActivity, imageFetcher, View.inflate(mActivity, R.layout.book_tile_mini, null));

							vh.set(jo.getString("title"), null, jo.getString("ihash"), jo.getString("mhash"));

							mangas.addView(vh.content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				shares.addAll(w.shares);

				adapter.notifyDataSetChanged();

				// With no shares the placeholder stays visible.
				if (shares.size() > 0)
					emptyView.setVisibility(View.GONE);
			}
		});
	}

	View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons share this listener; the clicked button's id chooses between following
			// (true) and unfollowing.
			FollowersFragment.followViewClick(mApp, v.getId() == R.id.follow, groupLink, follow, unfollow);
		}
	};

	public static void startPage(Activity a, String link) {
		Intent intent = new Intent(a.getApplicationContext(), GroupPageActivity.class);
		intent.putExtra(GROUP_LINK, link);
		a.startActivity(intent);
	}
}
