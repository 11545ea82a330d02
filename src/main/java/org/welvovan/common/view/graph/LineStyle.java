package org.welvovan.common.view.graph;

import android.graphics.Paint;

/**
 * Colour and stroke width of a line; setup applies them to the paint shared by a GraphView.
 */
public class LineStyle
{
    final Paint paint;
    public int color;
    public float width;

    public LineStyle(Paint paint, int color, float width)
    {
        this.paint = paint;
        this.color = color;
        this.width = width;
    }

    public void setup()
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }
}
