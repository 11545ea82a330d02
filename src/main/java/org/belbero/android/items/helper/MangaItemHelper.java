/*
 * Static helpers around a single manga: building it and its chapters from database cursors,
 * applying a parser's completion result, writing it to a backup, and reading or stamping a
 * timestamp kept in its params map. loadChaptersDB opens a chapter cursor and hands it to
 * loadChapters, which rebuilds the chapter list, counts new chapters and sorts. Genre enum values
 * become localized strings through Android resources.
 */
package org.belbero.android.items.helper;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.belbero.android.R;
import org.belbero.android.backup.BackUpCommandsWriter;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class MangaItemHelper {

	/**
	 * Key in the manga's params map under which the characters update time is kept as a
	 * millisecond string.
	 */
	public static final String PARAM_CHARS_UPDATE_DT = "chars_dt";

	/**
	 * The parser fills chapterToRemove with chapters to drop. Only when it reports success are
	 * they dropped: each leaves the in-memory list, but its database row is deleted only if it was
	 * not downloaded. Returns the parser's result unchanged.
	 */
	public static boolean getMangaComplete(ParserClass parser, MangaItem manga, DBAdapter db) {
		ArrayList<BaseChapterItem> chapterToRemove = new ArrayList<>();
		boolean getComplete = parser.getMangaComplete(manga, chapterToRemove);
        if (getComplete) {
            for (BaseChapterItem chIt : chapterToRemove) {
                if (!chIt.isDownloaded) db.removeChapter(chIt.id);
                manga.Chapters.remove(chIt);
            }
        }
		return getComplete;
	}

	/**
	 * Creates an empty manga and lets it read the current cursor row; the cursor is neither moved
	 * nor closed here.
	 */
	public static MangaItem CreateMangaItemFromDb(Cursor cur, boolean isLight, boolean isImport) {
		MangaItem manga = MangaItem.CreateMangaItem();
		manga.loadDb(cur, isLight, isImport);
		return manga;
	}

	/**
	 * Returns 0 when the param is empty or not a number; for example "123" gives 123, and "abc"
	 * gives 0 after the stack trace is printed.
	 */
	public static long getCharsUpdateDt(MangaItem manga) {
        String val = manga.params.getParam(PARAM_CHARS_UPDATE_DT);
        long res = 0;
        if (!val.equals("")){
            try {
                res = Long.parseLong(val);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
		return res;
	}

	/**
	 * Stamps the current time in milliseconds under the key getCharsUpdateDt reads, then passes
	 * the current author back through setAuthor.
	 */
	public static void setCharsUpdateDt(MangaItem manga) {
		manga.params.setParam(PARAM_CHARS_UPDATE_DT, String.valueOf(System.currentTimeMillis()));
		manga.setAuthor(manga.Author);
	}

    /**
     * The cursor is closed in finally, so it is released even if loading throws.
     */
    public static void loadChaptersDB(MangaItem manga, DBAdapter db, boolean withPages) {
        Cursor cur = db.getAllChaptersCursor(manga.id);
        try {
            loadChapters(manga, cur, withPages, false);
        } finally {
            DBAdapter.closeCursor(cur);
        }
    }

    /**
     * Clearing the list and counter first makes each call replace the chapters rather than append.
     * A chapter counts as new when isChapterNew accepts the one-day-ago cutoff computed once
     * before the loop. An empty cursor leaves an empty list and a count of zero. The cursor is not
     * closed here; the caller owns it.
     */
    public static void loadChapters(MangaItem manga, Cursor cur, boolean withPages, boolean isImport) {
        manga.Chapters.clear();
        manga.newChapterCount = 0;

        long oldDt = MangaItem.getOneDayAgo();
        if (cur.moveToFirst()) {
            do {
                ChapterItem chapter = (ChapterItem) manga.createChapterItem();

                chapter.loadDb(cur, withPages, isImport);
                manga.Chapters.add(chapter);
                // Runs after loadDb so that the isDownloaded test below sees the checked state.
                chapter.checkDownload(manga.parserId);

                // read chapters that are not downloaded keep no page list
                if (chapter.isRead && chapter.pages.size() > 0 && !chapter.isDownloaded)
                    chapter.clearPages();

                if (chapter.isChapterNew(oldDt))
                    manga.newChapterCount++;
            } while (cur.moveToNext());
        }
        // Sorting after the loop makes the final order independent of the cursor's row order.
        manga.sortChapters();
    }

	/**
	 * Scans forward from index + 1, adding each next chapter that is the same object or has an
	 * equal title or link dir, ignoring case, and stops at the first that matches neither. Returns
	 * the last matched index, or index if none. Example: index 2, items 3 and 4 match, 5 does not:
	 * adds 3 and 4, returns 4. The chapter at index itself is not added.
	 */
	public static int getSameChapters(BaseChapterItem chapter, int index, ArrayList<BaseChapterItem> itemsChapters, ArrayList<BaseChapterItem> sameChapters) {
		int newIndex = index;
		for (int i = index+1; i<itemsChapters.size(); i++){
			BaseChapterItem nextChapter = itemsChapters.get(i);
			if (nextChapter==chapter || nextChapter.title.equalsIgnoreCase(chapter.title) || nextChapter.linkDir.equalsIgnoreCase(chapter.linkDir)) {
				sameChapters.add(itemsChapters.get(i));
				newIndex = i;
			} else {
                break;
            }
		}
		return newIndex;
	}

	/**
	 * Title, author and description are URL-encoded as UTF-8; other values go out as they are. The
	 * "image_filename" key carries the serialized params map, "categs" is always empty, and read
	 * chapters are written only when includReaded is true.
	 */
	public static void SaveInBackUp(MangaItem mItem, BackUpCommandsWriter writer, boolean includReaded) throws IOException {
        writer.writeValue("parser_id", String.valueOf(mItem.parserId));

        writer.writeValue("title", URLEncoder.encode(mItem.Title, "utf-8"));
        writer.writeValue("author", URLEncoder.encode(mItem.Author, "utf-8"));
        writer.writeValue("description", URLEncoder.encode(mItem.Description, "utf-8"));
        writer.writeValue("directory", mItem.Directory);
        writer.writeValue("image", mItem.ImageLink);
        writer.writeValue("image_filename", mItem.params.toString());
        writer.writeValue("catalog", mItem.getMangaLink());

        writer.writeValue("uniq", mItem.Uniq);
        writer.writeValue("last_update", String.valueOf(mItem.LastUpdate));
        writer.writeValue("start_date", String.valueOf(mItem.StartDate));
        writer.writeValue("last_read", String.valueOf(mItem.LastRead));
        writer.writeValue("mature", String.valueOf(mItem.Mature));
        writer.writeValue("rating", String.valueOf(mItem.Rating));
        writer.writeValue("status", String.valueOf(mItem.Status));
        writer.writeValue("reading_direction", mItem.ReadIsRightToLeft);

        writer.writeValue("genre", mItem.getGenreLine());
        writer.writeValue("categs", "");

        if (includReaded) writer.writeValue("readed", mItem.getReadedChapters());
	}

    /**
     * Any genre without a case here yields the literal "???".
     */
    public static String MangaGenreToString(BaseMangaItem.MangaGenre g, Context contx) {
        switch (g) {
            case Action: return contx.getString(R.string.genre_action);
            case Adult: return contx.getString(R.string.genre_adult);
            case Adventure: return contx.getString(R.string.genre_adventure);
            case Comedy: return contx.getString(R.string.genre_comedy);
            case Doujinshi: return contx.getString(R.string.genre_doujinshi);
            case Drama: return contx.getString(R.string.genre_drama);
            case Ecchi: return contx.getString(R.string.genre_ecchi);
            case Fantasy: return contx.getString(R.string.genre_fantasy);
            case GenderBender: return contx.getString(R.string.genre_gender_bender);
            case Harem: return contx.getString(R.string.genre_harem);
            case Historical: return contx.getString(R.string.genre_historical);
            case Horror: return contx.getString(R.string.genre_horror);
            case Josei: return contx.getString(R.string.genre_josei);
            case Magic: return contx.getString(R.string.genre_magic);
            case MartialArts: return contx.getString(R.string.genre_martial_arts);
            case Mecha: return contx.getString(R.string.genre_mecha);
            case Mystery: return contx.getString(R.string.genre_mystery);
            case OneShot: return contx.getString(R.string.genre_one_shot);
            case Psychological: return contx.getString(R.string.genre_psychological);
            case Romance: return contx.getString(R.string.genre_romance);
            case SchoolLife: return contx.getString(R.string.genre_school_life);
            case SciFi: return contx.getString(R.string.genre_sci_fi);
            case Seinen: return contx.getString(R.string.genre_seinen);
            case Shoujo: return contx.getString(R.string.genre_shoujo);
            case ShoujoAi: return contx.getString(R.string.genre_shoujo_ai);
            case Shounen: return contx.getString(R.string.genre_shounen);
            case ShounenAi: return contx.getString(R.string.genre_shounen_ai);
            case SliceOfLife: return contx.getString(R.string.genre_slice_of_life);
            case Sports: return contx.getString(R.string.genre_sports);
            case Supernatural: return contx.getString(R.string.genre_supernatural);
            case Tragedy: return contx.getString(R.string.genre_tragedy);
            case Yaoi: return contx.getString(R.string.genre_yaoi);
            case Yuri: return contx.getString(R.string.genre_yuri);
            default: return "???";
        }
    }

}
