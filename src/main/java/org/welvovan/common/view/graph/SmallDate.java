package org.welvovan.common.view.graph;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Compact integer dates for a graph axis: a small date counts local days since 1970-01-01, a small
 * month counts months since January 1900.
 */
public class SmallDate
{
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static int getSmallDate(long millis)
    {
        return (int) Math.floor((millis + TimeZone.getDefault().getOffset(millis)) / (double) DAY);
    }

    public static long getDateFromSmall(int smallDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1970, Calendar.JANUARY, 1 + smallDate);
        return cal.getTimeInMillis();
    }

    public static int getSmallMonth(int yearSince1900, int month)
    {
        return yearSince1900 * 12 + month;
    }

    public static long getDateFromSmallMonth(int smallMonth)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1900 + smallMonth / 12, smallMonth % 12, 1);
        return cal.getTimeInMillis();
    }
}
