/*
 * Represents one archived statistics row of kind day, month or year, with a time total, a count
 * and the year, month and day read from a java.util.Date. Year is therefore offset from 1900 and
 * month is zero-based. An item can be built from a StatField, read from a Cursor by column
 * position, written to ContentValues under the KEY_ names or exported as JSON.
 */
package org.belbero.android.stat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.AppUtils;

public class StatItem
{
    public static final int KIND_YEAR = 1;
    public static final int KIND_MONTH = 2;
    public static final int KIND_DAY = 5;

    public static final String KEY_KIND = "kind";
    public static final String KEY_TIME = "period";
    /**
     * The count is stored in the column named "reserve".
     */
    public static final String KEY_COUNT = "reserve";
    public static final String KEY_YEAR = "year";
    public static final String KEY_MONTH = "month";
    public static final String KEY_DAY = "day";
    public static final String KEY_DATE = "date";
    public static final String KEY_DATE_LONG = "date_long";

    /**
     * Long.MAX_VALUE marks an item not read from the database.
     */
    public long id=Long.MAX_VALUE;
    public int kind=KIND_DAY;
    public long time;
    public int year;
    public int month;
    public int day;
    public long date;
    public int count;
    public long dateLong;
    /**
     * Sorts by kind first, so years (1) come before months (2) and days (5), then by year, month
     * and day.
     */
    public static Comparator<StatItem> comparatorStats = (st1, st2) -> {
        int result = Double.compare(st1.kind, st2.kind);
        if (result == 0) {
            result = Double.compare(st1.year, st2.year);
            if (result == 0) {
                result = Double.compare(st1.month, st2.month);
                if (result == 0)
                    result = Double.compare(st1.day, st2.day);
            }
        }
        return result;
    };

    public StatItem(int kind, Date dt, long time, int count)
    {
        this.kind=kind;
        this.time=time;
        this.count=count;
        this.year =dt.getYear();
        this.month =dt.getMonth();
        this.day =dt.getDate();
        // date keeps the full timestamp, while dateLong stays zero in both of these constructors.
        this.date =dt.getTime();
    }

    public StatItem(int kind, Date dt, StatField field)
    {
        this.kind=kind;
        this.time=field.value;
        this.count=field.count;
        this.year =dt.getYear();
        this.month =dt.getMonth();
        this.day =dt.getDate();
        this.date =dt.getTime();
    }

    public StatItem(Cursor c)
    {
        loadDb(c);
    }

    public void loadDb(Cursor c)
    {
        // Columns are read by index, in the order id, kind, time, year, month, day, date, count,
        // date_long.
        id=c.getLong(0);
        kind=c.getInt(1);
        time=c.getLong(2);
        year =c.getInt(3);
        month =c.getInt(4);
        day =c.getInt(5);
        date =c.getLong(6);
        count =c.getInt(7);
        if (date<=0)
        {
            Date dt=new Date(year, month, day);
            dt.setHours(0);
            dt.setMinutes(0);
            dt.setSeconds(0);
            date=dt.getTime();
        }
        dateLong =c.getLong(8);
    }

    public void saveDb(ContentValues values)
    {
        values.put(KEY_KIND, kind);
        values.put(KEY_TIME, time);
        values.put(KEY_YEAR, year);
        values.put(KEY_MONTH, month);
        values.put(KEY_DAY, day);
        values.put(KEY_DATE, date);
        values.put(KEY_COUNT, count);
        values.put(KEY_DATE_LONG, dateLong);
    }

    @Override
    public String toString()
    {
        return String.format("%s : %d/%d/%d - %s (%d)", kind==KIND_DAY ? "day":"month", year, month, day, AppUtils.getTimeLengthToString((int) time, true, true), count);
    }

    public JSONObject toJSON() throws JSONException
    {
        // Exports the same values as saveDb except dateLong, without id.
        return new JSONObject().put("kind", kind).put("period", time).put("year", year).put("month", month).put("day", day).put("date", date).put("reserve", count);
    }
}
