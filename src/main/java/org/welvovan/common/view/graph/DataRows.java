/*
 * Holds a graph's rows and finds their combined extent on each axis by scanning every point of
 * every row on each call.
 */
package org.welvovan.common.view.graph;

import java.util.ArrayList;

/**
 * The rows of a graph. Each bound is null while no row holds a point.
 */
public class DataRows extends ArrayList<DataRow>
{
    public Float getMinX()
    {
        return bound(true, true);
    }

    public Float getMaxX()
    {
        return bound(true, false);
    }

    public Float getMinY()
    {
        return bound(false, true);
    }

    public Float getMaxY()
    {
        return bound(false, false);
    }

    /**
     * The boxed result starts as null, so the first point seen sets it; after that a point
     * replaces it only when strictly lower for a minimum or strictly higher for a maximum.
     */
    private Float bound(boolean isX, boolean isMin)
    {
        Float result = null;
        for (DataRow row : this) {
            for (DataPoint p : row.points) {
                float v = isX ? p.x : p.y;
                if (result == null || (isMin ? v < result : v > result))
                    result = v;
            }
        }
        return result;
    }
}
