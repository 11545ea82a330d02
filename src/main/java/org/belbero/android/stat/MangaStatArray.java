/*
 * Keeps the same day, month, year and all-time totals for one manga item, stored in the item's
 * params and written to no database table. On a day, month or year change, the matching fields are
 * only cleared, with no split at midnight, so the whole period goes to the new day. save also
 * stamps the item's last-read time and passes it to globalData to be saved.
 */
package org.belbero.android.stat;

import java.util.Date;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;

public class MangaStatArray extends StatArray
{
    public MangaItem manga;

    public MangaStatArray(ApplicationEx app, MangaItem manga) {
        super(app);
        this.manga=manga;
    }

    @Override
    public void load()
    {
        // Fields are reset first because loadFromParams uses the current values as defaults, so
        // keys missing from params end up as zero.
        clear();
        lastListenTime=manga.params.getParam(KEY_LAST_READ_TIME, System.currentTimeMillis());
        today.loadFromParams(manga.params);
        month.loadFromParams(manga.params);
        year.loadFromParams(manga.params);
        alltime.loadFromParams(manga.params);
    }

    @Override
    public void save()
    {
        manga.params.setParam(KEY_LAST_READ_TIME, lastListenTime);
        today.saveToParams(manga.params);
        month.saveToParams(manga.params);
        year.saveToParams(manga.params);
        alltime.saveToParams(manga.params);
        manga.setLastRead(System.currentTimeMillis());
        app.globalData.saveMangaIfNeed(manga);
    }

    @Override
    public void updateStats(long periodToday, long now) {
        alltime.incValues(periodToday, diffCount);
        Date dt1=new Date(lastListenTime);
        Date dt2=new Date(now);

        int d1=dt1.getDate();
        int d2=dt2.getDate();

        if (d1!=d2) {
            today.clear();

            int m1=dt1.getMonth();
            int m2=dt2.getMonth();

            if (m1!=m2) {
                month.clear();
            }

            int y1=dt1.getYear();
            int y2=dt2.getYear();

            if (y1!=y2)
                year.clear();
        }

        if (periodToday>0) {
            today.incValues(periodToday, diffCount);
            month.incValues(periodToday, diffCount);
            year.incValues(periodToday, diffCount);
        }

        lastListenTime=now;
        diffCount=0;
        save();
    }

    public boolean hasStat()
    {
        // Long.MAX_VALUE is the default, so this is true only after a read time has been saved for
        // this item.
        return manga != null && manga.params.getParam(KEY_LAST_READ_TIME, Long.MAX_VALUE) != Long.MAX_VALUE;
    }
}
