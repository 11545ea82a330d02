/*
 * Stand-in for com.viewpagerindicator.VerticalPagerAdapter, written from this project's only
 * subclass (ViewVerticalAdapter), which overrides PagerAdapter's members: a PagerAdapter.
 */
package com.viewpagerindicator;

import android.support.v4.view.PagerAdapter;

public abstract class VerticalPagerAdapter extends PagerAdapter {
}
