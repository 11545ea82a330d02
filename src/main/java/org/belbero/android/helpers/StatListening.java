package org.belbero.android.helpers;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;
import org.belbero.android.stat.CommonStatArray;
import org.belbero.android.stat.MangaStatArray;

/**
 * Counts reading time and chapters, for the whole app and for the manga being read, while
 * PrefAllowStatCount is on.
 */
public class StatListening {
    public static boolean PrefAllowStatCount = true;

    public final CommonStatArray commonStatArray;
    private final ApplicationEx app;
    private MangaStatArray mangaStatArray;

    public StatListening(ApplicationEx app) {
        this.app = app;
        commonStatArray = new CommonStatArray(app);
        commonStatArray.load();
    }

    public long getToday() {
        return commonStatArray.getToday();
    }

    public long getMonth() {
        return commonStatArray.getMonth();
    }

    public long getYear() {
        return commonStatArray.getYear();
    }

    public long getAllTime() {
        return commonStatArray.getAllTime();
    }

    public boolean isStarted() {
        return commonStatArray.isStarted();
    }

    /**
     * Starts (or, when already running, brings up to date) the count for the app and for manga.
     * A count for another manga is stopped first.
     */
    public void startCount(MangaItem manga) {
        if (!PrefAllowStatCount)
            return;
        commonStatArray.startCount();
        if (mangaStatArray != null && mangaStatArray.manga != manga) {
            mangaStatArray.stopCount();
            mangaStatArray = null;
        }
        if (mangaStatArray == null) {
            mangaStatArray = new MangaStatArray(app, manga);
            mangaStatArray.load();
        }
        mangaStatArray.startCount();
    }

    public void stopCount() {
        commonStatArray.stopCount();
        if (mangaStatArray != null)
            mangaStatArray.stopCount();
    }

    public void incChapters() {
        commonStatArray.incCount();
        if (mangaStatArray != null)
            mangaStatArray.incCount();
    }
}
