/*
 * Grants genre achievements by summing read time over mangas that carry every listed genre. For
 * each matching manga the shared stat array is reloaded; only titles read at least
 * getMinTimePerManga count, and the grant needs two or more such titles whose times add up to
 * getMinTimeGranted. Subclasses fix the genre list and icons and may override both thresholds, as
 * the yaoi one does. The summary names the top titles via getMangasReadedString.
 */
package org.belbero.android.achieves;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.MangaItem;
import org.belbero.android.stat.MangaStatArray;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class BaseGenreAchievement extends BaseAchievement {
    /**
     * Every one of these genres must be present on a manga; the list works as AND, not OR.
     */
    BaseMangaItem.MangaGenre[] genres;
    MangaStatArray statArray;

    public BaseGenreAchievement(ApplicationEx app, String id, int resTitle, int resShort, BaseMangaItem.MangaGenre[] genres) {
        super(app, id, resTitle, resShort);
        this.genres = genres;
        statArray = new MangaStatArray(app, null);
    }

    /**
     * Default per-manga minimum, one hour, 3,600,000 ms; subclasses may override.
     */
    public long getMinTimePerManga() {
        return 60 * 60 * 1000;
    }

    /**
     * Default total minimum, ten hours, 36,000,000 ms.
     */
    public long getMinTimeGranted() {
        return 10 * 60 * 60 * 1000;
    }

    @Override
    protected String calcCondition() {
        // With no genres no manga could match, so nothing is granted.
        if (genres == null || genres.length == 0)
            return null;

        ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
        mangas.addAll(app.globalData.mangas);

        int count = 0;
        long timeCount = 0;
        ArrayList<MangaReadTime> mangaReadTimes = new ArrayList<MangaReadTime>();
        for (MangaItem m : mangas) {
            boolean allow = true;
            for (BaseMangaItem.MangaGenre g : genres) {
                if (!m.GenreList.contains(g)) {
                    allow = false;
                    break;
                }
            }
            if (allow) {
                // The same stat array is retargeted and reloaded for each manga, replacing its
                // previous contents.
                statArray.manga = m;
                statArray.load();
                if (statArray.getAllTime() >= getMinTimePerManga()) {
                    count++;
                    long readTime = statArray.getAllTime();
                    timeCount += readTime;
                    mangaReadTimes.add(new MangaReadTime(readTime, m));
                }
            }
        }

        // Example with defaults: two titles at 6 h and 5 h grant (count 2, 11 h); one title at 12
        // h does not, since count must exceed 1; three at 3 h each total 9 h and do not.
        return (count > 1 && timeCount >= getMinTimeGranted()) ? getMangasReadedString(app, mangaReadTimes) : null;
    }

    public static class SciFiAchievement extends BaseGenreAchievement {
        public SciFiAchievement(ApplicationEx app) {
            // Requires both SciFi and Mecha on the same manga.
            super(app, ID_SCI_FI, R.string.achieve_title_sci_fi, R.string.achieve_short_sci_fi, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.SciFi, BaseMangaItem.MangaGenre.Mecha, });
            iconGranted = R.drawable.sci_fi;
            iconNotGranted = R.drawable.transparent;
        }
    }

    public static class YaoiAchievement extends BaseGenreAchievement {
        public YaoiAchievement(ApplicationEx app) {
            super(app, ID_YAOI, R.string.achieve_title_yaoi, R.string.achieve_short_yaoi, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Yaoi, });
            iconGranted = R.drawable.yaoi;
            iconNotGranted = R.drawable.transparent;
        }

        /**
         * Lower thresholds: 10 minutes per title and one hour in total, still over at least two
         * titles.
         */
        public long getMinTimePerManga() {
            return 10 * 60 * 1000;
        }

        public long getMinTimeGranted() {
            return 60 * 60 * 1000;
        }
    }

    public static class ShoujoAchievement extends BaseGenreAchievement {
        public ShoujoAchievement(ApplicationEx app) {
            super(app, ID_SHOUJO, R.string.achieve_title_shoujo, R.string.achieve_short_shoujo, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Shoujo, });
            iconGranted = R.drawable.shojo;
            iconNotGranted = R.drawable.transparent;
        }
    }

    public static class SeinenAchievement extends BaseGenreAchievement {
        public SeinenAchievement(ApplicationEx app) {
            super(app, ID_SEINEN, R.string.achieve_title_seinen, R.string.achieve_short_seinen, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Seinen, });
            iconGranted = R.drawable.seinen;
            iconNotGranted = R.drawable.transparent;
        }
    }

    public static class ShounenAchievement extends BaseGenreAchievement {
        public ShounenAchievement(ApplicationEx app) {
            super(app, ID_SHOUNEN, R.string.achieve_title_shounen, R.string.achieve_short_shounen, new BaseMangaItem.MangaGenre[]{BaseMangaItem.MangaGenre.Shounen, });
            iconGranted = R.drawable.shounen;
            iconNotGranted = R.drawable.transparent;
        }
    }
}
