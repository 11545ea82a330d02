/*
 * Part of the stand-in for the ViewPagerIndicator library (TitlePageIndicator,
 * CirclePageIndicator), written from this project's calls: what both indicators share. It follows
 * a ViewPager and passes the pager's page events on to the listener set here.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

abstract class BasePageIndicator extends View implements ViewPager.OnPageChangeListener {
	ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	int mCurrentPage;
	/** The pager's scroll position in pages, e.g. 1.5 half way from page 1 to page 2. */
	float mScrollPosition;
	private int mScrollState;
	final float mDensity;
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	BasePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		mPaint.setColor(a.getColor(0, Color.GRAY));
		a.recycle();
	}

	/** Height wanted when the layout does not fix it, without padding. */
	abstract int getContentHeight();

	public void setViewPager(ViewPager view) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		mScrollPosition = mCurrentPage = view.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	int getCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollPosition = position + positionOffset;
		invalidate();
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
			mScrollPosition = position;
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (state == ViewPager.SCROLL_STATE_IDLE)
			mScrollPosition = mCurrentPage;
		invalidate();
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(getContentHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
}
