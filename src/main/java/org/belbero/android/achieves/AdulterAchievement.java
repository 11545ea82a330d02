/*
 * Grants the adult-reading achievement once the total read time over mature or Adult-genre mangas
 * exceeds three hours, and names the most-read titles.
 */
package org.belbero.android.achieves;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.MangaItem;
import org.belbero.android.stat.MangaStatArray;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class AdulterAchievement extends BaseAchievement {
    /**
     * Reused for every manga: calcCondition points its manga field at each candidate and reloads
     * before reading the total.
     */
    MangaStatArray statArray;

    public AdulterAchievement(ApplicationEx app) {
        super(app, ID_ADULTER, R.string.achieve_title_adulter, R.string.achieve_short_adulter);
        iconGranted = R.drawable.adulter;
        iconNotGranted = R.drawable.transparent;
        statArray = new MangaStatArray(app, null);
    }

    @Override
    protected String calcCondition() {
        ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
        // Iterates a copy, so changes to mangas during the loop do not affect it.
        mangas.addAll(app.globalData.mangas);

        ArrayList<MangaReadTime> mangaReadTimes = new ArrayList<MangaReadTime>();
        long countTime = 0;
        for (MangaItem m : mangas) {
            // A manga counts if flagged mature or tagged Adult; there is no per-manga minimum, so
            // titles with zero time still enter the list.
            if (m.Mature > 0 || m.GenreList.contains(BaseMangaItem.MangaGenre.Adult)) {
                statArray.manga = m;
                statArray.load();
                long readTime = statArray.getAllTime();
                countTime += readTime;
                mangaReadTimes.add(new MangaReadTime(readTime, m));
            }
        }

        // Strictly more than 3 h, 10,800,000 ms; exactly three hours does not grant.
        return (countTime > 3 * 60 * 60 * 1000) ? getMangasReadedString(app, mangaReadTimes) : null;
    }
}
