/*
 * Shows the granted achievements as a grid of square tiles and opens a badge dialog for the tapped
 * one. Tile size is computed after layout by LibraryFragment.onGridLayout and pushed into the
 * adapter. The adapter shares one LayoutParams object among all tiles, so a single setItemSize
 * call resizes every tile. The computation is repeated after configuration changes.
 */
package org.belbero.android.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.achieves.BaseAchievement;

public class AchievesFragment extends Fragment {

    Activity activity;
    ApplicationEx app;

    View contentView;
    GridView grid;

    private ArrayList<WrapAchievement> list = new ArrayList<WrapAchievement>();
    private AchieveAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        app = (ApplicationEx)activity.getApplication();

        contentView = inflater.inflate(R.layout.achieves, null);
        assert contentView != null;

        // The list is a field, so it is cleared before refilling; otherwise a second onCreateView
        // on the same fragment would duplicate entries. Only granted achievements are added.
        list.clear();
        for (BaseAchievement achievement: app.achievementHelper.achievements) {
            if (achievement.getGranted()) {
                list.add(new WrapAchievement(achievement));
            }
        }

        grid = (GridView) contentView.findViewById(R.id.gridview);
        adapter = new AchieveAdapter(getActivity(), list);
        grid.setAdapter(adapter);
        // With no granted achievements the grid is hidden rather than shown empty.
        grid.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                WrapAchievement w = adapter.getItem(i);
                GrantBadgeFragment.showDialog(getActivity(), w.achievement, null);
            }
        });

        calcGridLayout(grid, adapter);

        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        calcGridLayout(grid, adapter);
    }
    /**
     * The grid's width is only known after layout, so sizing waits for the next global layout
     * pass; the listener removes itself first so it runs once per call instead of on every later
     * layout.
     */
    private void calcGridLayout(final GridView grid, final AchieveAdapter adapter) {
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need
                // the earlier, deprecated name.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                    grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                adapter.setItemSize(LibraryFragment.onGridLayout(activity, grid));
            }
        });
    }


    public static class WrapAchievement {
        public BaseAchievement achievement;
        public WrapAchievement(BaseAchievement achievement) {
            this.achievement = achievement;
        }
    }

    public static class AchieveAdapter extends ArrayAdapter<WrapAchievement> {
        LayoutInflater inflater;
        public AchieveAdapter(Activity activity, ArrayList<WrapAchievement> list) {
            super(activity, 0, list);
            inflater = activity.getLayoutInflater();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
        /**
         * One LayoutParams instance is set on every inflated tile, which is why changing its width
         * and height in setItemSize affects all of them at once.
         */
        AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WrapAchievement achieve = getItem(position);

            ViewHolder holder;
            // Tiles are inflated only when no recycled view is given; the holder stored in the tag
            // saves repeated findViewById calls when a view is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.achieve_tile, null);
                holder = new ViewHolder(convertView);
                assert convertView != null;

                convertView.setLayoutParams(itemLayoutParams);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.setAchievement(achieve.achievement);
            return convertView;
        }

        /**
         * Width and height get the same value so tiles stay square; notifyDataSetChanged then
         * makes the grid rebind and lay out its tiles with the new size.
         */
        public void setItemSize(final int value) {
            itemLayoutParams.width = value;
            itemLayoutParams.height = value;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        public final RelativeLayout switcher;
        public final View contentView;
        public final ImageView cover;
        public final TextView title;
        public final TextView summary;

        public ViewHolder(View view) {
            contentView = view;
            cover = (ImageView)view.findViewById(R.id.achieve_image);
            title = (TextView)view.findViewById(R.id.achieve_title);
            summary = (TextView)view.findViewById(R.id.achieve_text);
            switcher = (RelativeLayout)view.findViewById(R.id.switcher);
        }

        public void setAchievement(BaseAchievement achievement) {
            title.setText(achievement.title);
            // The summary view is optional in the tile layout, so it is filled only when found;
            // the icon follows the achievement's granted state.
            if (summary != null) summary.setText(achievement.summary);
            if (achievement.getGranted()) {
                cover.setImageResource(achievement.iconGranted);
            } else {
                cover.setImageResource(achievement.iconNotGranted);
            }
        }
    }
}
