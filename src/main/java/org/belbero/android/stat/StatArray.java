/*
 * Base class for time and count statistics. startCount and stopCount measure the time since
 * lastListenTime and pass it to updateStats, which subclasses override to fold it into the four
 * StatField totals and persist them. load, save and updateStats are empty here. incCount adds to a
 * pending counter that the count getters include until the next update. The time getters add the
 * still-running period while counting is on.
 */
package org.belbero.android.stat;

import android.util.Log;

import java.util.Date;

import org.belbero.android.ApplicationEx;

public class StatArray
{
    static final String TAG = "StatArray";
    public static final String KEY_LAST_READ_TIME = "st_last_listen";
    static final String KEY_MONTH="st_month";
    static final String KEY_TODAY="st_today";
    static final String KEY_YEAR="st_year";
    static final String KEY_ALLTIME ="st_alltime";

    protected long lastListenTime;
    /**
     * Events counted since the last update; reset to zero after each update.
     */
    protected int diffCount;
    protected boolean countStarted=false;
    protected final StatField today=new StatField(KEY_TODAY);
    public final StatField month=new StatField(KEY_MONTH);
    public final StatField year=new StatField(KEY_YEAR);
    public final StatField alltime=new StatField(KEY_ALLTIME);

    ApplicationEx app;


    public StatArray(ApplicationEx app)
    {
        this.app=app;
    }

    public void clear()
    {
        countStarted=false;
        // Restarts the reference time, so a later period is measured from this clear.
        lastListenTime= System.currentTimeMillis();
        diffCount=0;
        today.clear();
        month.clear();
        year.clear();
        alltime.clear();
    }

    public void startCount()
    {
        Log.d(TAG, "STATS:startListen "+countStarted);
        long now = System.currentTimeMillis();
        long period=0;
        diffCount=0;
        // A repeated start while running flushes the time so far. A first start passes zero, which
        // only records now and handles a day change. Pending counts are dropped before the update.
        if (countStarted)
            period=now-lastListenTime;
        countStarted=true;
        updateStats(period, now);
    }

    public void stopCount()
    {
        Log.d(TAG, "STATS:stopListen(");
        long now = System.currentTimeMillis();
        // When not started this does nothing, so a second stop adds no time.
        if (countStarted) {
            countStarted = false;
            updateStats(now - lastListenTime, now);
            diffCount=0;
        }
    }

    public void incCount()
    {
        diffCount++;
    }

    public void load()
    {

    }

    public void save()
    {

    }

    public void updateStats(long periodToday, long now) {

    }

    public boolean isStarted()
    {
        return countStarted;
    }

    public long getToday()
    {
        long now = System.currentTimeMillis();
        // Today's stored total counts only while running or if the last update was today;
        // otherwise it is from an earlier day and zero is returned. Month and year make no such
        // check.
        return (countStarted || isTodayLastRead(now)) ? today.value + getCurrentPeriod(System.currentTimeMillis()) : 0;
    }

    public long getMonth()
    {
        return month.value+getCurrentPeriod(System.currentTimeMillis());
    }

    public long getYear()
    {
        return year.value+getCurrentPeriod(System.currentTimeMillis());
    }

    public long getAllTime()
    {
        return alltime.value +getCurrentPeriod(System.currentTimeMillis());
    }

    public int getTodayCount()
    {
        return today.count+diffCount;
    }

    public int getMonthCount()
    {
        return month.count+diffCount;
    }

    public int getYearCount()
    {
        return year.count+diffCount;
    }

    public int getAllTimeCount()
    {
        return alltime.count+diffCount;
    }

    public long getCurrentPeriod(long now)
    {
        // Example: started at 10:00:00 and called at 10:05:00 gives 300000 ms; stopped gives zero.
        return countStarted ? now-lastListenTime : 0;
    }

    protected boolean isTodayLastRead(long now)
    {
        Date dt1=new Date(now);
        Date dt2=new Date(lastListenTime);
        // The year, month and day of month are compared.
        return dt1.getYear()==dt2.getYear() && dt1.getMonth()==dt2.getMonth()
                && dt1.getDate()==dt2.getDate();
    }
}
