/*
 * Draws a dark strip under each row of a grid. The vertical spacing between rows is set to the
 * strip height so each strip fills the gap below its row, and the strips are painted before the
 * children so that covers are drawn on top of them.
 */
package org.welvovan.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;

/**
 * The classic library grid: covers stand on wooden shelves, one shelf under each row.
 */
public class MangaShelves extends GridView {
	private final Paint shelfPaint = new Paint();
	private final int shelfHeight;

	public MangaShelves(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x8d, 0x5f, 0x3b));
		shelfPaint.setColor(Color.rgb(0x5d, 0x3a, 0x1f));
		// Eight density-independent pixels rounded to whole pixels, for example 16 px at density
		// 2.
		shelfHeight = Math.round(8 * context.getResources().getDisplayMetrics().density);
		setVerticalSpacing(shelfHeight);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The floor of 1 keeps the loop stepping forward even if the column count reads as zero or
		// negative.
		final int columns = Math.max(1, getNumColumns());
		// Stepping by the column count visits the first child of each visible row; with 3 columns
		// that is children 0, 3 and 6. The strip starts at that child's bottom edge.
		for (int i = 0; i < getChildCount(); i += columns) {
			View child = getChildAt(i);
			canvas.drawRect(0, child.getBottom(), getWidth(), child.getBottom() + shelfHeight, shelfPaint);
		}
		super.dispatchDraw(canvas);
	}
}
