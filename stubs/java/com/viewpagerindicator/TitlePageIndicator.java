/*
 * Stand-in for com.viewpagerindicator.TitlePageIndicator (ViewPagerIndicator library), written from
 * this project's calls. It shows the titles of the pager's TitleProvider adapter: the current page
 * in bold over a bar in the middle, its neighbours at the sides, moving as the pager scrolls.
 * A tap on the left or right third turns to the previous or next page.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TitlePageIndicator extends BasePageIndicator {

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(15 * mDensity);
	}

	@Override
	int getContentHeight() {
		return (int) (mPaint.getTextSize() * 2.5f);
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentPage;
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int count = getCount();
		if (count == 0)
			return;
		final TitleProvider titles = (TitleProvider) mViewPager.getAdapter();
		final float width = getWidth();
		final float half = width / 2;
		final float pad = 8 * mDensity;
		final int top = getPaddingTop();
		final int bottom = getHeight() - getPaddingBottom();
		final float baseline = (top + bottom - mPaint.ascent() - mPaint.descent()) / 2;

		for (int i = 0; i < count; i++) {
			// Pages sit half a view width apart; neighbours are kept inside the view.
			float x = half + (i - mScrollPosition) * half;
			if (x < -half || x > width + half)
				continue;
			String title = titles.getTitle(i);
			if (title == null)
				title = "";
			final float textHalf = mPaint.measureText(title) / 2;
			if (i != mCurrentPage)
				x = Math.max(pad + textHalf, Math.min(width - pad - textHalf, x));
			mPaint.setFakeBoldText(i == mCurrentPage);
			mPaint.setAlpha(i == mCurrentPage ? 255 : 140);
			canvas.drawText(title, x - textHalf, baseline, mPaint);
		}
		mPaint.setFakeBoldText(false);
		mPaint.setAlpha(255);
		canvas.drawRect(half - width / 8, bottom - 3 * mDensity, half + width / 8, bottom, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mViewPager == null)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			final float x = event.getX();
			if (x < getWidth() / 3f && mCurrentPage > 0)
				setCurrentItem(mCurrentPage - 1);
			else if (x > getWidth() * 2 / 3f && mCurrentPage < getCount() - 1)
				setCurrentItem(mCurrentPage + 1);
		}
		return true;
	}
}
