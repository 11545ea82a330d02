package org.welvovan.common.view.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A row of points, drawn as a polyline, or as bars when it has a bar style. A bar is barStyle.width
 * units wide, filled with barStyle.color and outlined with the line style.
 */
public class DataRow
{
    private final Paint paint;
    private final LineStyle barStyle;
    private final LineStyle lineStyle;
    final ArrayList<DataPoint> points = new ArrayList<DataPoint>();
    private final RectF bar = new RectF();

    public DataRow(Paint paint, LineStyle lineStyle)
    {
        this(paint, null, lineStyle);
    }

    public DataRow(Paint paint, LineStyle barStyle, LineStyle lineStyle)
    {
        this.paint = paint;
        this.barStyle = barStyle;
        this.lineStyle = lineStyle;
    }

    public void addPoint(DataPoint point)
    {
        points.add(point);
    }

    public void clear()
    {
        points.clear();
    }

    public void draw(Canvas canvas, RectF plot, float minX, float minY, float scX, float scY)
    {
        if (barStyle != null) {
            // bars stand on zero, or on the plot bottom when zero lies below it
            final float base = Math.min(plot.bottom, plot.bottom + minY * scY);
            final float half = barStyle.width * scX / 2;
            for (DataPoint p : points) {
                final float x = plot.left + (p.x - minX) * scX;
                bar.set(x - half, plot.bottom - (p.y - minY) * scY, x + half, base);
                barStyle.setup();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bar, paint);
                lineStyle.setup();
                drawRectangle(canvas, bar, paint);
            }
        } else {
            lineStyle.setup();
            for (int i = 1; i < points.size(); i++) {
                DataPoint a = points.get(i - 1);
                DataPoint b = points.get(i);
                canvas.drawLine(plot.left + (a.x - minX) * scX, plot.bottom - (a.y - minY) * scY,
                        plot.left + (b.x - minX) * scX, plot.bottom - (b.y - minY) * scY, paint);
            }
        }
    }

    public static void drawRectangle(Canvas canvas, RectF rect, Paint paint)
    {
        canvas.drawRect(rect, paint);
    }
}
