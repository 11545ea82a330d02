/*
 * Holds one chapter download: ids, link and titles copied once from a manga item and a chapter
 * item, plus mutable progress, size and start and end times. The copy constructor takes every
 * field, so a snapshot keeps its progress values after the source changes.
 */
package org.belbero.android.items;

// item of title, chapter, progress, size
public class ServiceTask {
    public final long mangaId;
    public final long chapterId;
    public final long parserId;
    public final String mangaLink;
    public final String mangaTitle;
    public final String chapterTitle;

    /**
     * Defaults to 100, so progress reads directly as a percent until a caller sets another
     * maximum.
     */
    public int maxProgress = 100;
    public int progress = 0;
    public long size = 0;

    public long startDt = 0;
    public long endDt = 0;

    public ServiceTask(MangaItem mangaItem, ChapterItem chapterItem) {
        mangaId = mangaItem.id;
        parserId = mangaItem.parserId;
        chapterId = chapterItem.id;
        mangaLink = mangaItem.getMangaLink();
        mangaTitle = mangaItem.Title;
        chapterTitle = chapterItem.title;
    }

    public ServiceTask(ServiceTask  value) {
        mangaId = value.mangaId;
        parserId = value.parserId;
        chapterId = value.chapterId;
        mangaLink = value.mangaLink;
        mangaTitle = value.mangaTitle;
        chapterTitle = value.chapterTitle;

        maxProgress = value.maxProgress;
        progress = value.progress;
        size = value.size;

        startDt = value.startDt;
        endDt = value.endDt;
    }

    /**
     * The percent is progress times 100, integer-divided by maxProgress: 37 of 50 gives
     * "Downloading 74%", and 1 of 3 gives 33. A maxProgress of zero or below shows 0%.
     */
    public String getDownloading() {
        int percent = 0;
        if (maxProgress > 0)  {
            percent = Math.round((progress * 100) / maxProgress);
        }
        return "Downloading "+String.valueOf(percent)+"%";
    }

}
