/*
 * Stand-in for com.viewpagerindicator.CirclePageIndicator (ViewPagerIndicator library), written
 * from this project's calls: one ring a page, centred, with a filled dot over the current page
 * that slides as the pager scrolls.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class CirclePageIndicator extends BasePageIndicator {
	private final float mRadius;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 4 * mDensity;
		mPaint.setStrokeWidth(mDensity);
	}

	@Override
	int getContentHeight() {
		return (int) (mRadius * 2 + 2 * mDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int count = getCount();
		if (count == 0)
			return;
		final float step = mRadius * 3;
		final float left = (getWidth() - step * (count - 1)) / 2;
		final float cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
		mPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * step, cy, mRadius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(left + mScrollPosition * step, cy, mRadius, mPaint);
	}
}
