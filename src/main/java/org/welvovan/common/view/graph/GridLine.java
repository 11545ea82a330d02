/*
 * Draws one family of evenly spaced grid lines, and their value labels, over a plot rectangle.
 * Values map to pixels as left + (v - minX) * scX and bottom - (v - minY) * scY. Both draw methods
 * start at the first multiple of step at or above the axis minimum and stop at the value reached
 * at the far edge of the plot. Both draw with lineStyle's paint, after calling setup on their own
 * style.
 */
package org.welvovan.common.view.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Lines every step units, horizontal (at Y values) or vertical (at X values), with labels. Lines are
 * drawn only when they lie at least minScale pixels apart, labels only when they lie at least
 * minLabelScale pixels apart (vertical lines also need minPixelsScaleVertLineLabel); null drops
 * that threshold.
 */
public class GridLine
{
    /**
     * Extra pixel gap that only labels of vertical lines must meet, on top of minLabelScale.
     */
    public static int minPixelsScaleVertLineLabel = 30;

    public final float step;
    public final boolean isHorizontal;
    public LineStyle lineStyle;
    public LabelStyle labelStyle;
    public LabelStyle.ValueToString valueToStringListener;
    /**
     * By default lines must be at least 4 px apart.
     */
    public Float minScale = 4f;
    public Float minLabelScale;

    public GridLine(float step, boolean isHorizontal, LineStyle lineStyle, LabelStyle labelStyle)
    {
        this.step = step;
        this.isHorizontal = isHorizontal;
        this.lineStyle = lineStyle;
        this.labelStyle = labelStyle;
        // By default labels need twice the font size of room; 12 px text needs lines at least 24
        // px apart.
        minLabelScale = labelStyle.fontSize * 2;
    }

    public String getValue(float value)
    {
        return valueToStringListener != null ? valueToStringListener.getStringFromValue(value)
                : String.valueOf(value);
    }

    public void drawLines(Canvas canvas, RectF plot, float minX, float minY, float scX, float scY)
    {
        final float sc = isHorizontal ? scY : scX;
        // step * sc is the pixel gap between neighbouring lines. Step 10 at 0.3 px per unit gives
        // 3 px, which is below the default 4, so nothing is drawn.
        if (minScale != null && step * sc < minScale)
            return;
        lineStyle.setup();
        final float min = isHorizontal ? minY : minX;
        // The value at the far edge is the minimum plus the plot's pixel size divided by pixels
        // per unit.
        final float max = min + (isHorizontal ? plot.height() : plot.width()) / sc;
        // Rounds the minimum up to a multiple of step; a minimum of 23 with step 10 starts at 30,
        // and a minimum of -7 starts at 0.
        final float start = (float) Math.ceil(min / step) * step;
        // Each value is computed as start + i * step rather than by repeated addition, so float
        // error does not build up across many lines.
        for (int i = 0; start + i * step <= max; i++) {
            final float v = start + i * step;
            if (isHorizontal) {
                final float y = plot.bottom - (v - minY) * scY;
                canvas.drawLine(plot.left, y, plot.right, y, paint());
            } else {
                final float x = plot.left + (v - minX) * scX;
                canvas.drawLine(x, plot.top, x, plot.bottom, paint());
            }
        }
    }

    public void drawLabels(Canvas canvas, RectF plot, float minX, float minY, float shiftX, float shiftY,
            float scX, float scY, OnDrawLabelListener listener)
    {
        final float sc = isHorizontal ? scY : scX;
        if (minLabelScale != null && (step * sc < minLabelScale
                || !isHorizontal && step * sc < minPixelsScaleVertLineLabel))
            return;
        labelStyle.setup();
        final float min = isHorizontal ? minY : minX;
        final float max = min + (isHorizontal ? plot.height() : plot.width()) / sc;
        final float start = (float) Math.ceil(min / step) * step;
        for (int i = 0; start + i * step <= max; i++) {
            final float v = start + i * step;
            final String text = getValue(v);
            // An empty string from the formatter skips this label only, and the loop goes on to
            // the next value.
            if (text.length() == 0)
                continue;
            final float pos = isHorizontal ? plot.bottom - (v - minY) * scY : plot.left + (v - minX) * scX;
            // The listener can veto single labels, for example ones that would overlap other
            // drawing, given the value and its pixel position.
            if (listener != null && !listener.allowDrawLabel(v, pos, isHorizontal))
                continue;
            // Horizontal labels sit at shiftX, lowered by a third of the font size towards the
            // middle of the line. Vertical labels sit at the line's x, with their baseline raised
            // by the descent above shiftY.
            if (isHorizontal)
                canvas.drawText(text, shiftX, pos + labelStyle.fontSize / 3, paint());
            else
                canvas.drawText(text, pos, shiftY - paint().descent(), paint());
        }
    }

    private Paint paint()
    {
        return lineStyle.paint;
    }

    public interface OnDrawLabelListener
    {
        boolean allowDrawLabel(float val, float pixelPos, boolean isHorz);
    }
}
