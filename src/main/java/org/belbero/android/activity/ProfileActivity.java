/*
 * Shows the user's profile as four swipeable pages: disk space, reading stats, achievements and
 * preferences. The pages sit in a ViewPager with a title indicator. Each page view is inflated
 * without a parent and wrapped with its title in a BasePage. The screen opens on the stats page.
 */
package org.belbero.android.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.adapters.SimplePagerAdapter;

/**
 * Manages the user personal data (statistics, achievements, etc.)
 */

public class ProfileActivity extends SecondActivity {
    private ViewPager pager;
    private SimplePagerAdapter adapter;
    private ArrayList<SimplePagerAdapter.BasePage> pages = new ArrayList<SimplePagerAdapter.BasePage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile);
        mActionBar.setTitle(R.string.menu_profile);

        pager = (ViewPager) findViewById(R.id.viewpager);
        // With a layout that lacks the pager, no pages are set up.
        if (pager != null) {
            initViewPager();
        }
    }

    private void initViewPager() {
        // The adapter receives the list before the pages are added, and all four are in it before
        // setAdapter is called.
        adapter = new SimplePagerAdapter(this, pages);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        pages.add(new SimplePagerAdapter.BasePage(getString(R.string.label_disk_space), inflater.inflate(R.layout.profile_memory, null)));

        pages.add(new SimplePagerAdapter.BasePage(getString(R.string.label_stats_read), inflater.inflate(R.layout.profile_stats, null)));

        pages.add(new SimplePagerAdapter.BasePage(getString(R.string.label_achievements), inflater.inflate(R.layout.profile_achieves, null)));

        pages.add(new SimplePagerAdapter.BasePage(getString(R.string.label_preferences), inflater.inflate(R.layout.profile_prefers, null)));

        pager.setAdapter(adapter);
        // Index 1 is the reading-stats page, shown without a scroll animation.
        pager.setCurrentItem(1, false);

        // The indicator is attached after the adapter is set, so it can read the page titles.
        TitlePageIndicator mIndicator = (TitlePageIndicator) findViewById(R.id.title_indicator);
        mIndicator.setViewPager(pager);
    }

}
