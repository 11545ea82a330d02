/*
 * Custom view that plots data rows in a rectangle with a border, grid lines and grid labels. On
 * each draw it takes the X and Y range from dataRows and reserves room on the left for the widest
 * label and at the bottom for the tallest font. It then derives a pixels-per-unit scale for each
 * axis and passes the plot rectangle, shifted minimums and scales to each grid line and data row.
 * All styles are built on the one shared paint, so each is set up right before it draws. Labels
 * are drawn last and filtered so that no two share a pixel position on the same axis.
 */
package org.welvovan.common.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GraphView extends View
{
    private static final float DEFAULT_PADDING = 20.0f;

    /**
     * Inner margin in pixels between the plot rectangle's edges and the data range, separate from
     * the view's own padding.
     */
    public final RectF plotPadding = new RectF(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING,
            DEFAULT_PADDING);//left, top, right, bottom

    public final DataRows dataRows = new DataRows();
    public final GridLines gridLines = new GridLines();

    private final Paint paint = new Paint();
    private final RectF plotRect = new RectF();//visible area of plot
    public LineStyle borderStyle = new LineStyle(paint, Color.BLACK, 2.0f);

    // if set, the Y axis starts at zero
    public boolean minYIsNull = false;

    /**
     * Pixels per data unit from the last frame that had data.
     */
    float currentScX;
    float currentScY;

    public GraphView(Context context)
    {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    void init()
    {
    }

    public LineStyle newLineStyle(int color, float width)
    {
        return new LineStyle(paint, color, width);
    }

    public LabelStyle newLabelStyle(int color, float fontSize)
    {
        return new LabelStyle(paint, color, fontSize);
    }

    public LabelStyle newLabelStyle(int color, float fontSize, Paint.Align horzAlign, boolean boldFont)
    {
        return new LabelStyle(paint, color, fontSize, horzAlign, boldFont);
    }

    public DataRow addDataLineRow(int lineColor, float lineWidth)
    {
        return addDataLineRow(new LineStyle(paint, lineColor, lineWidth));
    }

    public DataRow addDataLineRow(LineStyle style)
    {
        final DataRow dataRow = new DataRow(paint, style);
        dataRows.add(dataRow);
        return dataRow;
    }

    public DataRow addDataBarRow(int barColor, float barWidth, int lineColor, float lineWidth)
    {
        return addDataBarRow(new LineStyle(paint, barColor, barWidth),
                new LineStyle(paint, lineColor, lineWidth));
    }

    public DataRow addDataBarRow(LineStyle barStyle, LineStyle lineStyle)
    {
        final DataRow dataRow = new DataRow(paint, barStyle, lineStyle);
        dataRows.add(dataRow);
        return dataRow;
    }

    public GridLine addGridLine(float stepValue, boolean isHorizontal, LineStyle lineStyle, LabelStyle labelStyle,
            LabelStyle.ValueToString valueToStringListener)
    {
        GridLine g = gridLines.addGridLine(stepValue, isHorizontal, lineStyle, labelStyle);
        g.valueToStringListener = valueToStringListener;
        return g;
    }

    /**
     * Prepares the paint for the plot background. It is transparent here and protected, so a
     * subclass may override it to fill the background.
     */
    protected void setup()
    {
        paint.setColor(Color.TRANSPARENT);
    }

    // --------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final float paddingLeft = getPaddingLeft();
        final float paddingTop = getPaddingTop();
        final float paddingRigth = getPaddingRight();
        final float paddingBottom = getPaddingBottom();

        final float height = getHeight() - paddingTop - paddingBottom;
        final float width = getWidth() - 1 - paddingLeft - paddingRigth;

        Float minX = dataRows.getMinX();
        Float maxX = dataRows.getMaxX();
        Float minY = dataRows.getMinY();
        Float maxY = dataRows.getMaxY();

        // Any null bound means there is nothing to plot, and nothing beyond super's drawing is
        // done.
        if (minX != null && maxX != null && minY != null && maxY != null) {
            // Set before label widths are measured, so the zero label is the one sized.
            if (minYIsNull)
                minY = 0.0f;
            final float gridLabelWidth = getAxisX(minY, maxY) + 3;
            final float gridLabelHeight = getAxisY() + 3;
            final float plotWidth = width - gridLabelWidth;
            final float plotHeight = height - gridLabelHeight;
            final float startX = paddingLeft + gridLabelWidth;

            // A zero range, as with a single point, falls back to 1 so the scale stays finite.
            final float divX = maxX > minX ? maxX - minX : 1.0f;
            // Example: plotWidth 300 with paddings of 20 leaves 260 pixels, and an X range of 0 to
            // 13 gives 20 pixels per unit.
            final float scX = (plotWidth - plotPadding.left - plotPadding.right) / divX;

            currentScX = scX;

            final float divY = maxY > minY ? maxY - minY : 1.0f;
            final float scY = (plotHeight - plotPadding.top - plotPadding.bottom) / divY;

            currentScY = scY;

            // Moves the minimum down by the padding in data units (20 / 20 = 1 in the example), so
            // the smallest value lands 20 pixels inside the rectangle.
            minX -= plotPadding.left / scX;
            minY -= plotPadding.bottom / scY;

            plotRect.left = startX;
            plotRect.right = plotRect.left + plotWidth;
            plotRect.top = paddingTop;
            plotRect.bottom = plotRect.top + plotHeight;

            //plot background
            setup();
            canvas.drawRect(plotRect, paint);

            //draw border, grid lines and data rows
            borderStyle.setup();//border style setup
            DataRow.drawRectangle(canvas, plotRect, paint);
            for (GridLine gl : gridLines) {
                gl.drawLines(canvas, plotRect, minX, minY, scX, scY);
            }
            for (DataRow d : dataRows) {
                d.draw(canvas, plotRect, minX, minY, scX, scY);
            }

            // Label anchor: X is 3 pixels left of the plot start, matching the 3 added to the
            // label width, and Y is the bottom of the content area.
            final float shiftAxisX = startX-3;
            final float shiftAxisY = height+paddingTop;

            // Cleared each frame so positions taken in the last draw do not hide labels now.
            horzGridLabels.clear();
            vertGridLabels.clear();

            // Runs from the last grid line added to the first, so a later line wins a label
            // position it shares with an earlier one.
            for (int i=gridLines.size()-1; i>=0; i--) {
                currentGridLineIndex = i;
                currentGridLine = gridLines.get(i);
                currentGridLine.drawLabels(canvas, plotRect, minX, minY, shiftAxisX, shiftAxisY, scX, scY,
                        onDrawLabelListener);
            }
        }
    }

    /**
     * Grid line whose labels are being drawn, and its index, set before each drawLabels call.
     */
    GridLine currentGridLine;
    int currentGridLineIndex;

    final ArrayList<Integer> horzGridLabels = new ArrayList();
    final ArrayList<Integer> vertGridLabels = new ArrayList();

    //skips labels whose position was already used
    GridLine.OnDrawLabelListener onDrawLabelListener = new GridLine.OnDrawLabelListener()
    {
        @Override
        public boolean allowDrawLabel(float val, float onePixel, boolean isHorz)
        {
            boolean result;
            // The position is truncated to an int, so values within the same pixel count as one.
            // The first label at a position is kept and later ones are refused.
            int pointer = (int)onePixel;
            if (isHorz) {
                result = !horzGridLabels.contains(pointer);
                if (result)
                    horzGridLabels.add(pointer);
            } else {
                result = !vertGridLabels.contains(pointer);
                if (result)
                    vertGridLabels.add(pointer);
            }

            return result;
        }
    };

    /**
     * Width of the widest label text for the Y bounds across all grid lines, never below 10
     * pixels.
     */
    private float getAxisX(Float minY, Float maxY)
    {
        float gridLabel = 10.0f;
        float gridLabelNew;

        for (GridLine gl : gridLines) {
            // Applies this grid line's label style to the shared paint before measureText reads
            // it.
            gl.labelStyle.setup();
            gridLabelNew = paint.measureText(gl.getValue(minY));
            if (gridLabel < gridLabelNew)
                gridLabel = gridLabelNew;
            gridLabelNew = paint.measureText(gl.getValue(maxY));
            if (gridLabel < gridLabelNew)
                gridLabel = gridLabelNew;
        }

        return gridLabel;
    }

    /**
     * Largest label font size among the grid lines, used as the label row height and never below
     * 10.
     */
    private float getAxisY()
    {
        float gridLabel = 10.0f;
        float gridLabelNew;

        for (GridLine gl : gridLines) {
            gridLabelNew = gl.labelStyle.fontSize;
            if (gridLabel < gridLabelNew)
                gridLabel = gridLabelNew;
        }

        return gridLabel;
    }
}
