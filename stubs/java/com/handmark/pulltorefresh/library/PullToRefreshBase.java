/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Chris Banes' Android-
 * PullToRefresh, its early API), written from this project's calls. A vertical layout holding a
 * header line over the list: pulling the list down from its top shows the header, and letting go
 * after a full header height calls OnRefreshListener.onRefresh(). The header then reads
 * "Loading..." until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final TextView mHeader;
	private final T mAdapterView;
	private final int mHeaderHeight;
	private final int mTouchSlop;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) (48 * getResources().getDisplayMetrics().density);
		// The header is plain text in this stub, while the library's header also shows an arrow
		// and a progress spinner.
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addView(mHeader, LayoutParams.MATCH_PARENT, mHeaderHeight);
		mAdapterView = createAdapterView(context);
		mAdapterView.setId(android.R.id.list);
		addView(mAdapterView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createAdapterView(Context context);

	public final T getAdapterView() {
		return mAdapterView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Shows the refreshing header; the caller starts the refresh itself. */
	public void setRefreshing() {
		mRefreshing = true;
		showHeader(mHeaderHeight, "Loading...");
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		// The header vanishes at once here, whereas the library scrolls it back out of view.
		mHeader.setVisibility(GONE);
	}

	private void showHeader(int height, String text) {
		mHeader.getLayoutParams().height = height;
		mHeader.setText(text);
		mHeader.setVisibility(VISIBLE);
		mHeader.requestLayout();
	}

	private boolean isAtTop() {
		return mAdapterView.getChildCount() == 0 || (mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getY() - mDownY > mTouchSlop && isAtTop())
				mPulling = true;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling)
			return false;
		final int pull = (int) ((event.getY() - mDownY) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			showHeader(Math.max(pull, 1), pull >= mHeaderHeight ? "Release to refresh" : "Pull to refresh");
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (pull >= mHeaderHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
				setRefreshing();
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} else {
				mHeader.setVisibility(GONE);
			}
			break;
		}
		return true;
	}
}
