/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads; no ad network here), written
 * from this project's calls: a placeholder box of the ad size with a label. It loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class AdView extends android.view.View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private AdSize mAdSize = AdSize.MEDIUM_RECTANGLE;

	public AdView(Context context) {
		super(context);
		mDensity = getResources().getDisplayMetrics().density;
		mPaint.setColor(Color.GRAY);
		mPaint.setTextSize(14 * mDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStrokeWidth(2 * mDensity);
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
		requestLayout();
	}

	/**
	 * The id is ignored in this stub, unlike Google Mobile Ads, where it names the ad unit to
	 * request.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (mAdSize.width * mDensity), widthMeasureSpec),
				resolveSize((int) (mAdSize.height * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(mDensity, mDensity, getWidth() - mDensity, getHeight() - mDensity, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText("Ad " + mAdSize.width + "x" + mAdSize.height, getWidth() / 2f, getHeight() / 2f, mPaint);
	}
}
