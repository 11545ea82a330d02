/*
 * Arranges children in lines that wrap when the next child would pass the available width. A
 * density-scaled gap separates children within a line and also separates the lines. Each line is
 * centred horizontally and each child is centred vertically within its line. onMeasure and
 * onLayout apply the same break rule, so the measured height matches the lines that layout places.
 * addTagView rescales every tag each time one is added, because a new weight can move the minimum
 * or the maximum.
 */
package org.welvovan.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in centred lines, wrapping when a line is full. Tags added with addTagView
 * get text sizes and colours scaled from the smallest to the largest weight present.
 */
public class TagCloudLayout extends ViewGroup {
	private final int spacing;

	public TagCloudLayout(Context context) {
		super(context);
		spacing = Math.round(6 * context.getResources().getDisplayMetrics().density);
	}

	public void addTagView(TagView tag) {
		addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The first pass finds the weight range over the TagView children that have tag info;
		// tagInfo returns null for all other children, so they are skipped.
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			TagInfo info = tagInfo(getChildAt(i));
			if (info != null) {
				min = Math.min(min, info.weight);
				max = Math.max(max, info.weight);
			}
		}
		// The second pass maps each weight linearly onto 0 to 1; weights 2, 5 and 8 give 0, 0.5
		// and 1. When all weights are equal, every tag gets 1, which also keeps the division from
		// dividing by zero.
		for (int i = 0; i < getChildCount(); i++) {
			TagInfo info = tagInfo(getChildAt(i));
			if (info != null)
				((TagView) getChildAt(i)).setScale(max == min ? 1f : (info.weight - min) / (float) (max - min));
		}
	}

	private static TagInfo tagInfo(View v) {
		return v instanceof TagView ? ((TagView) v).tagInfo : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With an UNSPECIFIED width the size carries no limit, so no line ever breaks and all
		// children share one line.
		final boolean limited = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int lineWidth = 0, lineHeight = 0, height = 0, maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A child breaks to a new line only when the current line already holds something, so
			// a child wider than the space still gets a line of its own instead of leaving an
			// empty line before it.
			if (limited && lineWidth > 0 && lineWidth + spacing + child.getMeasuredWidth() > width) {
				height += lineHeight + spacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? spacing : 0) + child.getMeasuredWidth();
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			maxWidth = Math.max(maxWidth, lineWidth);
		}
		// Adds the last line, which the loop never closes; with no children lineHeight stays 0 and
		// only the padding remains.
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l - getPaddingLeft() - getPaddingRight();
		int top = getPaddingTop();
		int first = 0;
		while (first < getChildCount()) {
			// gather one line, then place it centred
			int last = first, lineWidth = 0, lineHeight = 0;
			while (last < getChildCount()) {
				View child = getChildAt(last);
				int w = (lineWidth > 0 ? spacing : 0) + child.getMeasuredWidth();
				// Uses the same test as onMeasure, so these lines match the measured height. A
				// line always takes at least one child, which keeps the outer loop advancing.
				if (lineWidth > 0 && lineWidth + w > width)
					break;
				lineWidth += w;
				lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
				last++;
			}
			// Centres the line. With width 300 and a line of 200, it starts 50 px after the left
			// padding; a line wider than the space starts at the padding instead of to its left.
			int left = getPaddingLeft() + Math.max(0, (width - lineWidth) / 2);
			for (int i = first; i < last; i++) {
				View child = getChildAt(i);
				// Shorter children are centred vertically; a 20 px child in a 30 px line sits 5 px
				// down.
				int childTop = top + (lineHeight - child.getMeasuredHeight()) / 2;
				child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				left += child.getMeasuredWidth() + spacing;
			}
			top += lineHeight + spacing;
			first = last;
		}
	}

	/**
	 * Text and weight of one tag; weights only matter relative to one another, because addTagView
	 * rescales them onto 0 to 1.
	 */
	public static class TagInfo {
		public final String text;
		public final int weight;

		public TagInfo(String text, int weight, int count) {
			this.text = text;
			this.weight = weight;
		}
	}
}
