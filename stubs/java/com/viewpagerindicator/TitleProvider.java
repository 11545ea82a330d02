/*
 * Stand-in for com.viewpagerindicator.TitleProvider (ViewPagerIndicator library), written from this
 * project's calls: a pager adapter that names its pages for TitlePageIndicator.
 */
package com.viewpagerindicator;

public interface TitleProvider {
	String getTitle(int position);
}
