/*
 * Shows another user's profile as one ListView. The ListView's headers are a two-page pager (an
 * info page and a reading-statistics page) and an empty-list placeholder, and the user's shared
 * feed items fill the rows below. onCreate reads the link from the intent, builds the headers and
 * adapter, and then calls loadUserPage. loadUserPage passes a fetch of the user page to
 * BelbeRoSync.asyncCall, and its result callback fills the name, follow buttons, badge tiles,
 * manga tiles, time statistics and feed. The shared ImageFetcher's cache is paused, resumed and
 * closed with the activity lifecycle. startPage is the entry point, and ViewHolderMangaMini binds
 * the manga tiles that open MangaInfoActivity.
 */
package org.belbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.R;
import org.belbero.android.achieves.BaseAchievement;
import org.belbero.android.adapters.FeedAdapter;
import org.belbero.android.adapters.SimplePagerAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.cloud.SocialApi;
import org.belbero.android.fragments.FollowersFragment;
import org.belbero.android.fragments.GrantBadgeFragment;
import org.belbero.android.fragments.ReadedTimeFragment;
import org.belbero.android.helpers.MaterialPalette;
import org.belbero.android.items.InnLink;
import org.belbero.android.items.ShareItem;
import org.belbero.android.stat.StatArray;
import org.welvovan.android.bitmap.ImageFetcher;
import org.welvovan.common.AppUtils;

public class UserPageActivity extends SecondActivity {

    /**
     * Intent extra key under which startPage stores the link; onCreate reads it back with the same
     * key.
     */
    public static final String USER_LINK = "link";
    String userLink;
    String userId;

    ImageFetcher imageFetcher;
    /**
     * Backing list handed to FeedAdapter; loadUserPage clears it and appends the fetched shares,
     * so the adapter must be notified after each change.
     */
    ArrayList<ShareItem> shares = new ArrayList<>();
    private FeedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userLink = getIntent().getStringExtra(USER_LINK);
        // The id is the link minus its first character, e.g. a link "/42" gives "42", which names
        // the avatar file "42.jpg" in loadUserPage.
        userId = userLink.substring(1);

        imageFetcher = mApp.getImageFetcher(mActivity);
        // Must be created before initPages, because the StatTimers built there reads from this
        // statArray.
        statArray = new StatArray(mApp);

        ListView layout = new ListView(mActivity);
        header = mActivity.getLayoutInflater().inflate(R.layout.user_page, null);
        emptyList = View.inflate(mActivity, R.layout.empty_list, null);
        // Header order matters: the pager block sits above the empty-list placeholder, and both
        // scroll above the feed rows.
        layout.addHeaderView(header);
        layout.addHeaderView(emptyList);

        setContentView(layout);
        // initPages assigns the view fields that loadUserPage and its result callback write to, so
        // it has to run before loadUserPage.
        initPages(header);

        adapter = new FeedAdapter(mActivity, imageFetcher, shares);
        layout.setAdapter(adapter);

        loadUserPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, the fetcher is told to end pending work early and its cache is flushed;
        // onResume clears the flag, and onDestroy closes the cache.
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

    private ImageView userImage;
    private TextView userName;
    private Button follow;
    private Button unfollow;
    private Button sendMessage;
    private LinearLayout achieves;
    private LinearLayout mangas;

    private StatArray statArray;
    private ReadedTimeFragment.StatTimers timers;
    private View header;
    private View emptyList;

    /**
     * Builds the info and statistics pages from two inflated layouts, adds them after the adapter
     * and indicator are attached, then calls notifyDataSetChanged once both pages are in the list.
     * It also captures the profile widgets from the info page and creates the statistics timers on
     * the second page.
     */
    private void initPages(View header) {
        ViewPager mViewPager = (ViewPager) header.findViewById(R.id.viewpager);
        CirclePageIndicator mIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);

        ArrayList<SimplePagerAdapter.BasePage> mDrawerPages = new ArrayList<>();
        SimplePagerAdapter mTabAdapter = new SimplePagerAdapter(mActivity, mDrawerPages);
        mViewPager.setAdapter(mTabAdapter);
        mIndicator.setViewPager(mViewPager);

        View v1 = View.inflate(mActivity, R.layout.user_page_header1, null);
        View v2 = View.inflate(mActivity, R.layout.user_page_header2, null);
        mDrawerPages.add(new SimplePagerAdapter.BasePage("Info", v1));
        mDrawerPages.add(new SimplePagerAdapter.BasePage(getResources().getString(R.string.statistics_read), v2));
        mTabAdapter.notifyDataSetChanged();

        userImage = (ImageView) v1.findViewById(R.id.user_image);
        userName = (TextView) v1.findViewById(R.id.user_name);

        follow = (Button) v1.findViewById(R.id.follow);
        unfollow = (Button) v1.findViewById(R.id.unfollow);
        sendMessage = (Button) v1.findViewById(R.id.send_message);

        // Badge and manga containers are looked up in the outer header, not in the info page.
        achieves = (LinearLayout) header.findViewById(R.id.layout_achieves);
        mangas = (LinearLayout) header.findViewById(R.id.layout_mangas);

        timers = new ReadedTimeFragment.StatTimers(v2, statArray);

        // Follow and unfollow share one listener, which tells them apart by view id.
        follow.setOnClickListener(followClickListener);
        unfollow.setOnClickListener(followClickListener);
    }

    /**
     * Does nothing when userLink is null. Otherwise it starts the avatar load, hides all three
     * action buttons and shows the placeholder, so only the fetched flags can bring the buttons
     * back.
     */
    void loadUserPage() {
        if (userLink != null) {
            imageFetcher.loadImage(InnLink.userImage(200, userId + ".jpg"), userImage);
            AppUtils.setVisibility(View.GONE, follow, unfollow, sendMessage);
            emptyList.setVisibility(View.VISIBLE);

            BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                public Object doWork() {
                    return mApp.mw7sync.client.social.user(userLink);
                }
            }, new AsyncHelper.OnWorkResult() {

                @Override
                public void onResult(final Object _result) {
                    // Results that arrive when mIsRunning is false are dropped, so no views are
                    // touched.
                    if (mIsRunning) {
                        shares.clear();
                        final SocialApi.UserPageWrapper result;
                        // A null result leaves the name, buttons, tiles and statistics untouched
                        // and keeps the placeholder visible.
                        if (_result != null) {
                            result = (SocialApi.UserPageWrapper) _result;
                            userName.setText(result.name);
                            // Only one of the pair is shown: unfollow when the user is already
                            // followed, follow otherwise.
                            if (result.canFollow) {
                                (result.follow ? unfollow : follow).setVisibility(View.VISIBLE);
                            }
                            if (result.canSendMessage) {
                                sendMessage.setVisibility(View.VISIBLE);
                            }
                            if (result.badges != null) {
                                try {
                                    // Each badge entry becomes a tile appended to the achievements
                                    // row.
                                    for (int i = 0; i < result.badges.length(); i++) {
                                        JSONObject json = result.badges.getJSONObject(i);
                                        View v = View.inflate(mActivity, R.layout.tile_char, null);

                                        assert v != null;

                                        ImageView iv = (ImageView) v.findViewById(R.id.char_image);
                                        TextView tv = (TextView) v.findViewById(R.id.char_name);
                                        iv.setImageBitmap(null);

                                        String id = json.getString("id");
                                        final BaseAchievement achievement = mApp.achievementHelper.getAchievementById(id);
                                        // A badge id known to the local achievement helper uses
                                        // its local title and granted icon. An unknown id falls
                                        // back to the title and image URL sent in the JSON.
                                        if (achievement != null) {
                                            tv.setText(achievement.title);
                                            iv.setImageResource(achievement.iconGranted);
                                            v.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    GrantBadgeFragment.showDialog(mActivity, achievement, result.name, null);
                                                }
                                            });
                                        } else {
                                            final String title = json.getString("title");
                                            final String imageUrl = json.getString("image");
                                            tv.setText(title);
                                            imageFetcher.loadImage(imageUrl, iv);
                                            v.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // the dialog shows the larger version of the badge image
                                                    GrantBadgeFragment.showDialog(mActivity, title, null, result.name, imageUrl.replace("/60/", "/200/"), 0, null);
                                                }
                                            });
                                        }
                                        v.setBackgroundResource(R.drawable.button_tools_back);

                                        achieves.addView(v);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (result.mangas != null) {
                                try {
                                    for (int i = 0; i < result.mangas.length(); i++) {
                                        JSONObject json = result.mangas.getJSONObject(i);
                                        View v = View.inflate(mActivity, R.layout.book_tile_mini, null);
                                        ViewHolderMangaMini vh = new ViewHolderMangaMini(mActivity, imageFetcher, v);

                                        String title = json.getString("title");
                                        String ihash = json.getString("ihash");
                                        String mhash = json.getString("mhash");

                                        // No explicit image is passed, so set builds the cover URL
                                        // from ihash.
                                        vh.set(title, null, ihash, mhash);
                                        mangas.addView(vh.content);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Reads three totals into statArray and refreshes the timers. Any
                            // exception, such as a missing key, is only printed, and the timers
                            // keep their previous values.
                            try {
                                statArray.alltime.value = result.times.getLong("alltime");
                                statArray.year.value = result.times.getLong("year");
                                statArray.month.value = result.times.getLong("month");
                                timers.updateFields(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            shares.addAll(result.shares);
                            adapter.notifyDataSetChanged();

                            // The placeholder is hidden only when at least one share arrived; an
                            // empty feed keeps it visible.
                            if (shares.size() > 0) {
                                emptyList.setVisibility(View.GONE);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Opens a user page for the given link, which onCreate later splits into userId.
     */
    public static void startPage(Activity activity, String link) {
        Intent intent = new Intent(activity.getApplicationContext(), UserPageActivity.class);
        intent.putExtra(UserPageActivity.USER_LINK, link);
        activity.startActivity(intent);
    }

    View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes true when the follow button was clicked and false for unfollow, together with
            // both buttons.
            FollowersFragment.followViewClick(mApp, v.getId() == R.id.follow, userLink, follow, unfollow);
        }
    };

    /**
     * Holds one small manga tile. It finds the title, cover and title-strip views once, gives the
     * tile a button background, and opens the manga's info screen on click.
     */
    public static class ViewHolderMangaMini {

        final Activity activity;
        final ImageFetcher imageFetcher;

        public TextView title;
        public ImageView image;
        public View textLayout;
        public View content;

        public String mhash;

        public ViewHolderMangaMini(Activity activity, ImageFetcher imageFetcher, View view) {
            this.activity = activity;
            this.imageFetcher = imageFetcher;
            this.content = view;
            this.textLayout = view.findViewById(R.id.cover_titles);
            this.title = (TextView) view.findViewById(R.id.cover_title);
            this.image = (ImageView) view.findViewById(R.id.cover_image);

            view.setBackgroundResource(R.drawable.button_tools_back);
            // clickListener is already assigned here, because Java runs field initializers before
            // the constructor body.
            view.setOnClickListener(clickListener);
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getApplicationContext(), MangaInfoActivity.class);
                // mhash is read at click time, so the tile opens the manga from the most recent
                // set call.
                intent.setData(Uri.parse("http://reader.example/manga/" + mhash));

                activity.startActivity(intent);
            }
        };

        /**
         * Draws a random palette color behind the title strip. The image source is chosen in
         * order: an explicit img, then a 160-size cover built from ihash, and otherwise the image
         * is cleared and filled with the same color.
         */
        public void set(String title, String img, String ihash, String mhash) {
            this.mhash = mhash;

            this.title.setText(title);
            int color = MaterialPalette.getRandomColor();
            textLayout.setBackgroundColor(color);

            if (img == null && ihash != null) img = InnLink.mangaImage(160, ihash);
            if (img != null) {
                imageFetcher.loadImage(img, image);
            } else {
                image.setImageBitmap(null);
                image.setBackgroundColor(color);
            }
        }

    }
}
