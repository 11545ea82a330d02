/*
 * Shows a two-page pager. The first page lists the accounts the user follows. The second page
 * searches users and groups, using a search box as the list header. Both pages share
 * FollowerAdapter and ViewHolder to draw rows, and each row shows either a follow or an unfollow
 * button depending on the item's follow flag. Network work goes through BelbeRoSync.asyncCall, and
 * each result callback first checks that the activity is still alive. Results then replace the
 * contents of the fixed backing lists, and the adapter is notified. A follow or unfollow action
 * flips the flag only after the request succeeds. The static followViewClick applies the same
 * toggle to any pair of button views that the caller supplies.
 */
package org.belbero.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.adapters.SimplePagerAdapter;
import org.belbero.android.cloud.AsyncHelper;
import org.belbero.android.cloud.BelbeRoSync;
import org.belbero.android.items.Follower;
import org.belbero.android.items.OpenManager;
import org.welvovan.android.bitmap.ImageFetcher;

public class FollowersFragment extends Fragment {

    FragmentActivity activity;
    ApplicationEx app;
    ImageFetcher mImageFetcher;
    private ListView followingsView, searchView;

    /**
     * Backing lists for the two pages. They are final because the adapters keep references to
     * them, so results must replace their contents through clear and addAll instead of reassigning
     * the fields.
     */
    final ArrayList<Follower> followers = new ArrayList<>();
    final ArrayList<Follower> searchFollowers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        app = (ApplicationEx) activity.getApplication();
        mImageFetcher = app.getImageFetcher(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the library_fragm layout, which provides the viewpager and title_indicator views.
        View view = View.inflate(getActivity(), R.layout.library_fragm, null);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        TitlePageIndicator indicator = (TitlePageIndicator) view.findViewById(R.id.title_indicator);

        followingsView = new ListView(getActivity());
        searchView = new ListView(getActivity());
        ArrayList<SimplePagerAdapter.BasePage> pages = new ArrayList<>();

        // Page order sets the tab order: followings first, then search. The indicator shows the
        // string titles.
        pages.add(new SimplePagerAdapter.BasePage(app.getString(R.string.page_followings), followingsView));
        pages.add(new SimplePagerAdapter.BasePage(app.getString(R.string.page_search), searchView));

        SimplePagerAdapter pageAdapter = new SimplePagerAdapter(getActivity(), pages);
        pager.setAdapter(pageAdapter);
        indicator.setViewPager(pager);

        // The adapter is created before the load starts, so the result callback can notify it.
        loadFollowers(initFollowingsPage(followingsView, followers), followers);

        View headView = View.inflate(getActivity(), R.layout.search_layout, null);
        final EditText searchEdit = (EditText) headView.findViewById(R.id.search_edit);

        // The header is added before initFollowingsPage sets the adapter. On platform versions
        // before KitKat, ListView rejects headers added after setAdapter.
        searchView.addHeaderView(headView);
        final ArrayAdapter<Follower> searchAdapter = initFollowingsPage(searchView, searchFollowers);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's search action starts a query. Other actions return false, so
                // default editor handling still applies.
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    searchFollowers(textView.getText().toString(), searchAdapter, searchFollowers);
                    handled = true;
                }
                return handled;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            String beforeStr = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                beforeStr = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (beforeStr.equals(charSequence.toString()))
                    return;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses pending image loads and flushes the cache while the fragment is in the
        // background.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * Binds a FollowerAdapter over the given list and returns it, so the caller can notify it
     * after replacing the list's contents.
     */
    private FollowerAdapter initFollowingsPage(ListView list, final ArrayList<Follower> items) {
        FollowerAdapter adapter = new FollowerAdapter(getActivity(), items, mImageFetcher);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // position counts header views, so resolve the item through the list itself
                Follower follower = (Follower) adapterView.getItemAtPosition(i);
                // A null item comes from the header row and is ignored.
                if (follower != null)
                    OpenManager.openPage(activity, follower.link);
            }
        });

        return adapter;
    }

    /**
     * Fetches the accounts the user follows. The work callback's return value, a list or null, is
     * passed to onResult.
     */
    void loadFollowers(final ArrayAdapter<Follower> adapter, final ArrayList<Follower> followers) {
        BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                       @Override
                                       public Object doWork() {
                                           JSONArray items = app.mw7sync.client.social.followings();
                                           if (items == null)
                                               return null;

                                           List<Follower> list = new ArrayList<>();
                                           for (int i = 0; i < items.length(); i++) {
                                               try {
                                                   Follower follower = new Follower(items.getJSONObject(i));
                                                   // Every entry comes from the followings list, so it
                                                   // is marked as followed and its row offers unfollow.
                                                   follower.follow = true;
                                                   list.add(follower);
                                               } catch (JSONException e) {
                                                   e.printStackTrace();
                                               }
                                           }

                                           return list;
                                       }
                                   },
                new AsyncHelper.OnWorkResult() {
                    @Override
                    public void onResult(Object obj) {
                        // Skips the update when the activity is finishing or the fragment is
                        // detached.
                        if (activity.isFinishing() || isDetached())
                            return;

                        List<Follower> list = (List<Follower>) obj;
                        // Clears the list even when the result is null, so a failed request leaves
                        // the page empty instead of showing old entries.
                        followers.clear();
                        if (list != null)
                            followers.addAll((List<Follower>) obj);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Clears the earlier results and refreshes the list first, so old matches disappear while the
     * new query runs.
     */
    void searchFollowers(final String s, final ArrayAdapter<Follower> adapter, final ArrayList<Follower> followers) {
        followers.clear();
        adapter.notifyDataSetChanged();


        BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                       void addAllFromResp(List<Follower> list, JSONArray array) {
                                           try {
                                               // The try wraps the whole loop, so a malformed entry
                                               // stops parsing of the rest of that array. Entries
                                               // already added are kept.
                                               for (int i = 0; i < array.length(); i++) {
                                                   Follower follower = new Follower(array.getJSONObject(i));
                                                   // Follow state comes from whether followingList
                                                   // contains the entry's link.
                                                   follower.follow = app.mw7sync.client.social.followingList.contains(follower.link);
                                                   list.add(follower);
                                               }
                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                           }
                                       }

                                       @Override
                                       public Object doWork() {
                                           // The query is trimmed of surrounding whitespace before
                                           // it is sent.
                                           JSONObject obj = app.mw7sync.client.social.searchUsers(s.trim());
                                           if (obj == null)
                                               return null;

                                           ArrayList<Follower> list = new ArrayList<Follower>();

                                           try {
                                               // Users are added first, then groups. A missing key
                                               // just skips that group.
                                               if (obj.has("users"))
                                                   addAllFromResp(list, obj.getJSONArray("users"));
                                               if (obj.has("groups"))
                                                   addAllFromResp(list, obj.getJSONArray("groups"));

                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                           }

                                           // Returns whatever was parsed, even after a JSON error.
                                           // Null is returned only when the request itself gave
                                           // nothing.
                                           return list;
                                       }
                                   },
                new AsyncHelper.OnWorkResult() {
                    @Override
                    public void onResult(Object obj) {
                        if (activity.isFinishing() || isDetached())
                            return;

                        List<Follower> list = (List<Follower>) obj;
                        followers.clear();
                        if (list != null)
                            followers.addAll((List<Follower>) obj);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Resource id 0 is passed because getView inflates R.layout.follower itself.
     */
    public static class FollowerAdapter extends ArrayAdapter<Follower> {
        final FragmentActivity activity;
        final List<Follower> mItems;
        final ImageFetcher imageFetcher;

        public FollowerAdapter(FragmentActivity activity, final List<Follower> items, ImageFetcher imageFetcher) {
            super(activity, 0, items);
            this.activity = activity;
            this.imageFetcher = imageFetcher;
            mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mItems is the same list given to the ArrayAdapter base, so positions match getItem.
            Follower item = mItems.get(position);
            ViewHolder holder;

            // A new row is inflated with its holder stored as the tag. A recycled row reuses the
            // stored holder and is rebound by set().
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.follower, null);
                holder = new ViewHolder(activity, convertView, this);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            holder.set(item);

            return convertView;
        }
    }

    /**
     * Holds the views of one row. Its click listeners are created once per holder, and they read
     * the follower that set() most recently bound.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView nick;
        public View content;
        public Button follow, unfollow;
        public FollowerAdapter adapter;
        public FragmentActivity activity;
        Follower current;

        /**
         * Opens the currently bound follower's page. current changes each time the recycled row is
         * rebound.
         */
        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current != null)
                    OpenManager.openPage(activity, current.link);
            }
        };

        View.OnClickListener followClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follower comes from the button's tag, which set() assigns only to the
                // visible button. A null tag does nothing.
                final Follower follower = (Follower) view.getTag();
                if (follower == null)
                    return;

                final ApplicationEx app = (ApplicationEx) adapter.getContext().getApplicationContext();

                BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                               @Override
                                               public Object doWork() {
                                                   JSONObject obj = app.mw7sync.client.social.followTo(follower.link);
                                                   // Success means followTo returned a non-null JSON
                                                   // object. The result is passed on as a Boolean.
                                                   return obj != null;
                                               }
                                           },
                        new AsyncHelper.OnWorkResult() {
                            @Override
                            public void onResult(Object obj) {
                                if (activity.isFinishing())
                                    return;

                                // On success only the local flag changes. The adapter refresh then
                                // makes set() swap the buttons. On failure a toast is shown and
                                // the state is left unchanged.
                                if (obj != null && (Boolean) obj) {
                                    follower.follow = true;
                                    adapter.notifyDataSetChanged();
                                } else
                                    Toast.makeText(app.getApplicationContext(), R.string.toast_process_error, Toast.LENGTH_SHORT).show();

                            }
                        }
                );
            }
        };

        View.OnClickListener unfollowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Follower follower = (Follower) view.getTag();
                if (follower == null)
                    return;

                final ApplicationEx app = (ApplicationEx) adapter.getContext().getApplicationContext();

                BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                               @Override
                                               public Object doWork() {
                                                   // unfollowTo's result is passed straight through.
                                                   // onResult treats null or false as failure.
                                                   return app.mw7sync.client.social.unfollowTo(follower.link);
                                               }
                                           },
                        new AsyncHelper.OnWorkResult() {
                            @Override
                            public void onResult(Object obj) {
                                if (activity.isFinishing())
                                    return;

                                if (obj != null && (Boolean) obj) {
                                    follower.follow = false;
                                    adapter.notifyDataSetChanged();
                                } else
                                    Toast.makeText(app.getApplicationContext(), R.string.toast_process_error, Toast.LENGTH_SHORT).show();

                            }
                        }
                );
            }
        };


        public ViewHolder(final FragmentActivity activity, View v, final FollowerAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;

            this.content = v;
            this.nick = (TextView) v.findViewById(R.id.nick_name);
            this.image = (ImageView) v.findViewById(R.id.image);
            this.follow = (Button) v.findViewById(R.id.follow);
            this.unfollow = (Button) v.findViewById(R.id.unfollow);

            follow.setOnClickListener(followClickListener);
            unfollow.setOnClickListener(unfollowClickListener);

            // The whole row is clickable and gets the tool-button background. Its click opens the
            // follower's page.
            content.setBackgroundResource(R.drawable.button_tools_back);
            content.setOnClickListener(userClickListener);
        }

        public void set(Follower follower) {
            this.current = follower;
            nick.setText(follower.name);

            // Exactly one of the two buttons is visible, and only that one gets the follower tag,
            // which its click listener reads.
            if (follower.follow) {
                unfollow.setTag(follower);
                unfollow.setVisibility(View.VISIBLE);
                follow.setVisibility(View.GONE);
            } else {
                follow.setTag(follower);
                unfollow.setVisibility(View.GONE);
                follow.setVisibility(View.VISIBLE);
            }

            // The image is loaded through the adapter's shared ImageFetcher, the same one the
            // fragment pauses and closes with its lifecycle.
            adapter.imageFetcher.loadImage(follower.image(), image);
        }
    }

    /**
     * Disables the pressed button while the request runs and enables it again whenever a result
     * arrives. On success it swaps which button is visible. On failure it leaves the views as they
     * were and shows no message.
     */
    public static void followViewClick(final ApplicationEx app, final boolean toFollow, final String link, final View follow, final View unfollow) {
        if (toFollow)
            follow.setEnabled(false);
        else
            unfollow.setEnabled(false);

        final View view = toFollow ? follow : unfollow;

        BelbeRoSync.asyncCall(new AsyncHelper.OnWork() {
                                       @Override
                                       public Object doWork() {
                                           // Following counts as successful when followTo returns
                                           // non-null. Unfollowing returns unfollowTo's result
                                           // directly.
                                           return toFollow ? app.mw7sync.client.social.followTo(link) != null : app.mw7sync.client.social.unfollowTo(link);
                                       }
                                   },
                new AsyncHelper.OnWorkResult() {
                    @Override
                    public void onResult(Object obj) {
                        view.setEnabled(true);
                        if (obj != null && (Boolean) obj) {
                            if (toFollow) {
                                follow.setVisibility(View.GONE);
                                unfollow.setVisibility(View.VISIBLE);
                            } else {
                                follow.setVisibility(View.VISIBLE);
                                unfollow.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }
}
