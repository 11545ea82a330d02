/*
 * Collects grid line families and builds each one from its styles, returning the new line so the
 * caller can adjust its thresholds afterwards.
 */
package org.welvovan.common.view.graph;

import java.util.ArrayList;

public class GridLines extends ArrayList<GridLine>
{
    public GridLine addGridLine(float step, boolean isHorizontal, LineStyle lineStyle, LabelStyle labelStyle)
    {
        GridLine g = new GridLine(step, isHorizontal, lineStyle, labelStyle);
        add(g);
        return g;
    }

    public GridLine addGridLine(float step, boolean isHorizontal, LineStyle lineStyle, LabelStyle labelStyle,
            LabelStyle.ValueToString valueToStringListener)
    {
        // Delegates to the plain overload, so setting the formatter is the only extra step.
        GridLine g = addGridLine(step, isHorizontal, lineStyle, labelStyle);
        g.valueToStringListener = valueToStringListener;
        return g;
    }
}
