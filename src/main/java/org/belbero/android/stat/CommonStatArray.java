/*
 * Accumulates elapsed time and an event count into day, month, year and all-time totals kept in
 * app preferences. When a calendar boundary is crossed, it writes the closed day, month or year as
 * a row through the app's DBAdapter. The base class's startCount and stopCount call updateStats
 * with the elapsed period. updateStats splits that period at midnight, archives and clears the
 * closed fields, adds the remainder to the open ones and persists everything through save.
 */
package org.belbero.android.stat;

import java.util.Calendar;
import java.util.Date;

import org.belbero.android.ApplicationEx;

public class CommonStatArray extends StatArray
{
    /**
     * Reused on each day change to compute midnight of the new day.
     */
    private final Calendar calUpdate=Calendar.getInstance();

    public CommonStatArray(ApplicationEx app) {
        super(app);
    }

    @Override
    public void load()
    {
        // With no stored time, the current time is used, so the next update sees no day change.
        lastListenTime=app.prefStore.getPrefLong(KEY_LAST_READ_TIME, System.currentTimeMillis());
        today.loadFromPrefs(app);
        month.loadFromPrefs(app);
        year.loadFromPrefs(app);
        alltime.loadFromPrefs(app);
    }

    @Override
    public void save()
    {
        app.prefStore.setPrefLong(KEY_LAST_READ_TIME, lastListenTime);
        today.saveToPrefs(app);
        month.saveToPrefs(app);
        year.saveToPrefs(app);
        alltime.saveToPrefs(app);
    }

    @Override
    public void updateStats(long periodToday, long now)
    {
        // All-time takes the whole period before any split because it never rolls over.
        alltime.incValues(periodToday, diffCount);
        Date dt1=new Date(lastListenTime);
        Date dt2=new Date(now);

        int d1=dt1.getDate();
        int d2=dt2.getDate();

        if (d1!=d2) {
            // The part of the period before midnight is credited to the previous day
            long periodYesterday=0;
            if (periodToday>0) {
                calUpdate.set(dt2.getYear()+1900, dt2.getMonth(), dt2.getDate(), 0, 0, 0);
                calUpdate.set(Calendar.MILLISECOND, 0);
                // Example: last update at 23:50 and now at 00:20 gives midnight minus 23:50, which
                // is 10 minutes for yesterday, and periodToday drops from 30 to 20 minutes.
                periodYesterday=calUpdate.getTimeInMillis()-lastListenTime;
                periodToday-=periodYesterday;
                today.incValues(periodYesterday, diffCount);
            }
            // The closed day is stored with the last update's date and today's totals before they
            // are cleared.
            insertDay(dt1);
            today.clear();

            int m1=dt1.getMonth();
            int m2=dt2.getMonth();

            // The pre-midnight share also goes to the closing month, but its count is added here
            // only when the month changes; otherwise the block below adds it.
            month.incValues(periodYesterday, m1!=m2 ? diffCount : 0);
            if (m1!=m2) {
                insertMonth(dt1);
                month.clear();
            }

            int y1=dt1.getYear();
            int y2=dt2.getYear();

            year.incValues(periodYesterday, y1!=y2 ? diffCount : 0);
            if (y1!=y2) {
                insertYear(dt1);
                year.clear();
            }
        }

        // A zero period, as from a first startCount, leaves the open fields untouched.
        if (periodToday>0) {
            today.incValues(periodToday, diffCount);
            month.incValues(periodToday, diffCount);
            year.incValues(periodToday, diffCount);
        }

        // The next period is measured from now, and pending counts are dropped once folded in.
        lastListenTime=now;
        diffCount=0;
        save();
    }

    private void insertDay(Date dt)
    {
        StatItem stat=new StatItem(StatItem.KIND_DAY, dt, today);
        app.DBAdapter.insertStat(stat);
    }


    private void insertMonth(Date dt)
    {
        StatItem stat=new StatItem(StatItem.KIND_MONTH, dt, month);
        app.DBAdapter.insertStat(stat);
    }

    private void insertYear(Date dt)
    {
        StatItem stat=new StatItem(StatItem.KIND_YEAR, dt, year);
        app.DBAdapter.insertStat(stat);
    }
}
