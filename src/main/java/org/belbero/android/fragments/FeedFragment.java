/*
 * Shows a pull-to-refresh list of shared items, taken either from the user's own feed or from the
 * friends feed, as chosen by a boolean fragment argument. Each load runs in a FeedItemsLoader task
 * that parses the JSON response into ShareItem objects and updates the newest and oldest cursors.
 * Those cursors are sent as parameters on later requests. When the task finishes it merges its
 * result into the list that the adapter reads: a reload replaces the list, newer items are
 * prepended and older items are appended. Image loading is paused, resumed and closed in step with
 * the fragment lifecycle.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.activity.FollowingActivity;
import org.belbero.android.activity.MangaInfoActivity;
import org.belbero.android.activity.MessagesActivity;
import org.belbero.android.activity.OwnFeedActivity;
import org.belbero.android.adapters.FeedAdapter;
import org.belbero.android.items.ShareItem;
import org.welvovan.android.bitmap.ImageFetcher;

public class FeedFragment extends Fragment {
    /**
     * Argument key. When it is true, the own feed is requested and the social header panel is left
     * out.
     */
    public static final String OWN_FEED = "own_feed";
    FragmentActivity mActivity;
    private PullToRefreshListView mList;
    private View mTools, mContentView;
    private FeedAdapter mAdapter;
    /**
     * Backing list passed to FeedAdapter. It belongs to the fragment instance, so it outlives view
     * recreation, and onCreateView can decide from its size whether to reload everything or only
     * fetch newer items.
     */
    private List<ShareItem> mItems = new ArrayList<>();
    ImageFetcher mImageFetcher;
    ApplicationEx mApp;
    boolean ownFeed;
    /**
     * Wall-clock milliseconds of the last non-empty reload or newest load. It is 0 until the first
     * one succeeds.
     */
    long lastLoadNewItems;

    enum ReloadKind {reload, newest, oldest}

    /**
     * Paging cursors. newest holds the id of the item with the greatest dateLong seen so far, and
     * oldest the id with the smallest. Loader tasks update them, which is why compare is
     * synchronized.
     */
    final ShareIdValue newest = new ShareIdValue(), oldest = new ShareIdValue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mApp = (ApplicationEx) mActivity.getApplication();
        mImageFetcher = mApp.getImageFetcher(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(OWN_FEED))
            ownFeed = bundle.getBoolean(OWN_FEED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.feed_page, null);
        mList = (PullToRefreshListView) mContentView.findViewById(R.id.feed_list);
        mList.getAdapterView().setDivider(null);

        mAdapter = new FeedAdapter(mActivity, mImageFetcher, mItems);
        // The header exists only for the friends feed. mTools stays null otherwise, and onResume
        // and initCtrls depend on that.
        if (!ownFeed) {
            mTools = inflater.inflate(R.layout.social_panel, null);
            mList.getAdapterView().addHeaderView(mTools);
        }

        mList.getAdapterView().setAdapter(mAdapter);
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFeed(ReloadKind.newest);
            }
        });

        // reload everything when empty, otherwise fetch newer items if the last load is older than 10 minutes
        if (mItems.size() == 0) {
            reloadFeed(ReloadKind.reload);
        } else if (lastLoadNewItems < System.currentTimeMillis() - 10 * 60 * 1000) {
            reloadFeed(ReloadKind.newest);
            // Shows the refresh indicator by code. onPostExecute or onCancelled clears it.
            mList.setRefreshing();
        }

        mList.getAdapterView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position counts the header view, so the item is looked up through the list.
                // The header row gives null, and the null check below skips it.
                ShareItem item = (ShareItem) adapterView.getItemAtPosition(i);
                if (item != null && item.isMangaContent())
                    try {
                        // A content object without "mhash" throws JSONException, which is only
                        // logged, so the tap does nothing.
                        MangaInfoActivity.startInfoActivity(mActivity, "http://reader.example/manga/" + item.content.getString("mhash"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });

        initCtrls();
        return mContentView;
    }

    private void reloadFeed(ReloadKind kind) {
        FeedItemsLoader loader = new FeedItemsLoader(mActivity, kind, ownFeed);
        // Starting with Honeycomb, plain execute() runs tasks one after another. executeOnExecutor
        // lets a feed load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loader.execute();
        }
    }

    /**
     * Non-static inner class, so it can read the fragment's cursors, list, adapter and
     * pull-to-refresh view.
     */
    public class FeedItemsLoader extends AsyncTask<Void, Void, List<ShareItem>> {
        final ApplicationEx app;
        final ReloadKind kind;
        final boolean ownFeed;

        public FeedItemsLoader(Activity context, ReloadKind kind, boolean ownFeed) {
            this.app = (ApplicationEx) context.getApplication();
            this.kind = kind;
            this.ownFeed = ownFeed;
        }

        @Override
        public List<ShareItem> doInBackground(Void... v) {
            JSONArray jsonArray;
            // At most one cursor argument is non-null: oldest.id for an oldest load and newest.id
            // for a newest load. A reload passes null for both.
            if (ownFeed)
                jsonArray = app.mw7sync.client.social.ownFeed(kind == ReloadKind.oldest ? oldest.id : null,
                        kind == ReloadKind.newest ? newest.id : null);
            else
                jsonArray = app.mw7sync.client.social.friendsFeed(kind == ReloadKind.oldest ? oldest.id : null,
                        kind == ReloadKind.newest ? newest.id : null);

            if (jsonArray != null) {
                List<ShareItem> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A malformed entry is logged and skipped. Every item that parses advances
                        // both cursors, including items from a full reload.
                        JSONObject json = jsonArray.getJSONObject(i);
                        ShareItem item = new ShareItem(json);
                        list.add(item);
                        newest.compare(item, false);
                        oldest.compare(item, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A null response gives a null result, which onPostExecute treats the same as an
                // empty one.
                return list;
            } else
                return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mList.onRefreshComplete();
        }

        @Override
        protected void onPostExecute(List<ShareItem> shareItems) {
            super.onPostExecute(shareItems);
            mList.onRefreshComplete();
            // An empty or null result leaves the list and lastLoadNewItems unchanged. The
            // indicator has already been cleared above.
            if (shareItems == null || shareItems.size() == 0)
                return;

            switch (kind) {
                case reload:
                    lastLoadNewItems = System.currentTimeMillis();
                    mItems.clear();
                    mItems.addAll(shareItems);
                    break;

                case newest:
                    lastLoadNewItems = System.currentTimeMillis();
                    // Walking backwards and inserting at 0 keeps the response order at the top.
                    // With response [A,B,C] and list [X], the list goes to [C,X], then [B,C,X],
                    // then [A,B,C,X].
                    for (int i = shareItems.size() - 1; i >= 0; i--) {
                        ShareItem item = shareItems.get(i);
                        mItems.add(0, item);
                    }
                    break;

                case oldest:
                    mItems.addAll(shareItems);
                    break;
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    static class ShareIdValue {
        public String id;
        public long date;

        public synchronized void compare(ShareItem item, boolean min) {
            // The first item is always taken, because id starts as null. After that, only a
            // strictly later date (min false) or a strictly earlier date (min true) replaces the
            // value, so a tie keeps the current id.
            if (id == null || (min && item.dateLong < date) || (!min && item.dateLong > date)) {
                id = item.id;
                date = item.dateLong;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending image work and writes the image cache out while the fragment is not in the
        // foreground.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);

        // The visibility is checked again on every resume, so the panel shows or hides according
        // to the current authorization state.
        if (mTools != null)
            mTools.setVisibility(mApp.mw7sync.isAuth() ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * Needs mTools from onCreateView. It uses the same ownFeed check that decided whether mTools
     * was created.
     */
    void initCtrls() {
        if (!ownFeed) {
            mTools.findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewShareMessageFragment.showDialog(getActivity());
                }
            });

            mTools.findViewById(R.id.followings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FollowingActivity.start(mActivity);
                }
            });

            mTools.findViewById(R.id.own_feed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OwnFeedActivity.start(mActivity);
                }
            });

            mTools.findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessagesActivity.start(mActivity);
                }
            });
        }
    }
}
