/*
 * Immutable point in graph units, before any scaling to pixels.
 */
package org.welvovan.common.view.graph;

public class DataPoint
{
    public final float x;
    public final float y;

    public DataPoint(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
}
