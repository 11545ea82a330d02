/*
 * Gives every achievement a granted flag, a shown flag and a summary text, persisted through
 * app.prefStore under keys built from a fixed prefix and the achievement id. Subclasses supply
 * calcCondition; calc asks it only while not granted, and grant stores the returned summary at
 * once, so an achievement is granted at most once. Shared helpers sort per-manga read times and
 * build a summary naming the top titles. FirstAchievement grants once any manga exists and some
 * read time was recorded.
 */
package org.belbero.android.achieves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.belbero.android.ApplicationEx;
import org.belbero.android.R;
import org.belbero.android.items.MangaItem;

public abstract class BaseAchievement {
    /**
     * Prefix for preference keys, e.g. achievement_berserk, achievement_berserk_showed and
     * achievement_berserk_summary.
     */
    static final String StorePrefix = "achievement_";
    final public static String ID_BERSERK = "berserk";
    final public static String ID_MARATHONER = "marathoner";
    final public static String ID_MANGAPHILE = "mangaphile";
    final public static String ID_FIRST_MANGA = "first_manga";
    final public static String ID_ALL_NIGHT = "all_night";

    final public static String ID_SHOUNEN = "shounen";
    final public static String ID_SEINEN = "seinen";
    final public static String ID_SHOUJO = "shoujo";
    final public static String ID_YAOI = "yaoi";
    final public static String ID_SCI_FI = "sci-fi";
    final public static String ID_ADULTER = "adulter";

    final public static String ID_SHINOBI = "shinobi";
    final public static String ID_AKUNIN = "akunin";
    final public static String ID_WARRIOR = "warrior";
    /**
     * Orders by read time, longest first, by negating the natural order of the boxed times.
     */
    public static Comparator<MangaReadTime> readTimeComparator = new Comparator<MangaReadTime>() {
        public int compare(MangaReadTime m1, MangaReadTime m2) {
            return m1.time.compareTo(m2.time) * -1;
        }
    };
    /**
     * Orders achievements alphabetically by id.
     */
    public static Comparator<BaseAchievement> achievementComparator = new Comparator<BaseAchievement>() {
        public int compare(BaseAchievement ach1, BaseAchievement ach2) {
            return ach1.id.compareTo(ach2.id);
        }
    };
    public int logoGranted;
    public int iconGranted;
    public int iconNotGranted;
    public String summary;
    public String shortSummary;
    public String title;
    public String id;
    /**
     * Persisted with the grant; needShow is true only while granted and this flag is still false.
     */
    public boolean showed;
    protected boolean granted;
    protected final ApplicationEx app;

    protected BaseAchievement(ApplicationEx app, String id, int resTitle, int resShort) {
        this.app = app;
        this.id = id;
        // load and save need a non-null app; with null, titles stay null and nothing loads. load
        // runs here before subclass constructors, so overrides see only fields set so far.
        if (app != null) {
            this.title = app.getString(resTitle);
            this.shortSummary = app.getString(resShort);
            summary = "";
            load();
        }
    }

    public void init() {
    }

    public void load() {
        // Current field values act as defaults for missing keys.
        granted = app.prefStore.getPrefBool(StorePrefix + id, granted);
        showed = app.prefStore.getPrefBool(StorePrefix + id + "_showed", showed);
        summary = app.prefStore.getPrefString(StorePrefix + id + "_summary", summary);
    }

    public void save() {
        app.prefStore.setPrefBool(StorePrefix + id, granted);
        app.prefStore.setPrefBool(StorePrefix + id + "_showed", showed);
        app.prefStore.setPrefString(StorePrefix + id + "_summary", summary);
    }

    public boolean needShow() {
        return granted && !showed;
    }

    public boolean getGranted() {
        return granted;
    }

    /**
     * Saves right away, so the grant persists even if nothing else calls save.
     */
    public void grant(String summary) {
        granted = true;
        this.summary = summary;
        this.save();
    }

    public void calc() {
        // Once granted, the condition is never evaluated again; a null result leaves the
        // achievement pending.
        if (!granted) {
            String s = calcCondition();
            if (s != null)
                grant(s);
        }
    }

    protected abstract String calcCondition();

    public static String getMangasReadedString(ApplicationEx app, ArrayList<MangaReadTime> mangaReadTimes) {
        // Sorts the caller's list in place, then joins at most five titles with commas. Example: A
        // 1 h, B 3 h, C 2 h yield "B, C, A" after the resource prefix; an empty list yields the
        // prefix alone.
        Collections.sort(mangaReadTimes, readTimeComparator);
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < mangaReadTimes.size() && i < 5; i++) {
            if (str.length() > 0)
                str.append(", ");
            MangaReadTime mangaReadTime = mangaReadTimes.get(i);
            str.append(mangaReadTime.manga.Title);
        }

        return app.getString(R.string.achieve_given_for_reading) + str.toString();
    }

    public static class MangaReadTime {
        /**
         * Boxed so the comparator can call compareTo.
         */
        public Long time;
        public MangaItem manga;

        public MangaReadTime(long time, MangaItem manga) {
            this.time = time;
            this.manga = manga;
        }
    }

    public static class FirstAchievement extends BaseAchievement {
        public FirstAchievement(ApplicationEx app) {
            super(app, BaseAchievement.ID_FIRST_MANGA, R.string.achieve_title_first, R.string.achieve_short_first);
            iconGranted = R.drawable.first_read;
            iconNotGranted = R.drawable.transparent;
        }

        @Override
        protected String calcCondition() {
            // Needs at least one manga in global data and a positive count from the common stat
            // array.
            return (app.globalData.mangas.size() > 0 && app.statListening.commonStatArray.getAllTimeCount() > 0) ? app.getString(R.string.badget_first_read) : null;
        }
    }

}
