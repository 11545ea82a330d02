package org.belbero.android.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.belbero.android.ApplicationEx;
import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.items.BaseMangaItem.MangaGenre;

/**
 * Learns the preferred genres from the library: each library manga counts once for each of its
 * genres. The titles are kept too, so known mangas are not recommended.
 */
public class RecommendationDetector {
    /** How many of the most counted genres getPrefersGenres gives. */
    static final int PREFERS_GENRES_COUNT = 3;

    public static class GenrePrefers {
        public final MangaGenre genre;
        public int count;

        GenrePrefers(MangaGenre genre) {
            this.genre = genre;
        }
    }

    private static final Comparator<GenrePrefers> byCountDown = new Comparator<GenrePrefers>() {
        @Override
        public int compare(GenrePrefers lhs, GenrePrefers rhs) {
            return rhs.count - lhs.count;
        }
    };

    /** The counted genres, the most counted first. */
    public final ArrayList<GenrePrefers> genrePrefersesByCount = new ArrayList<GenrePrefers>();
    private final HashSet<String> names = new HashSet<String>();

    public RecommendationDetector(ApplicationEx app) {
    }

    public synchronized void clearPrefers() {
        genrePrefersesByCount.clear();
        names.clear();
    }

    public synchronized void appendPrefers(MangaItem manga) {
        names.add(manga.Title.toLowerCase());
        for (MangaGenre genre : manga.GenreList) {
            GenrePrefers prefers = null;
            for (GenrePrefers p : genrePrefersesByCount)
                if (p.genre == genre)
                    prefers = p;
            if (prefers == null) {
                prefers = new GenrePrefers(genre);
                genrePrefersesByCount.add(prefers);
            }
            prefers.count++;
        }
        Collections.sort(genrePrefersesByCount, byCountDown);
    }

    /**
     * The most counted genres, at most PREFERS_GENRES_COUNT; empty for an empty library.
     */
    public synchronized ArrayList<MangaGenre> getPrefersGenres() {
        ArrayList<GenrePrefers> sorted = new ArrayList<GenrePrefers>(genrePrefersesByCount);
        Collections.sort(sorted, byCountDown);
        ArrayList<MangaGenre> genres = new ArrayList<MangaGenre>();
        for (int i = 0; i < sorted.size() && i < PREFERS_GENRES_COUNT; i++)
            genres.add(sorted.get(i).genre);
        return genres;
    }

    public synchronized boolean existsName(String title) {
        return title != null && names.contains(title.toLowerCase());
    }
}
