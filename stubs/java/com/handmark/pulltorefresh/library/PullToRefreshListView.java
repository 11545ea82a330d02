/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (Chris Banes'
 * Android-PullToRefresh, its early API), written from this project's calls: PullToRefreshBase
 * around a ListView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createAdapterView(Context context) {
		return new ListView(context);
	}
}
