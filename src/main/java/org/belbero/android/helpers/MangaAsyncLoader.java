/*
 * Loads one manga with its chapters on a background thread, either from the cloud by hash or from
 * the local database by id. Whatever the loader delivers is cached, so a restart hands back the
 * cached WrapResult instead of loading again. A non-null mhash always takes the cloud path and
 * ignores mangaId and chapterId. The database path also picks which chapter to open.
 */
package org.belbero.android.helpers;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import org.belbero.android.ApplicationEx;
import org.belbero.android.cloud.SyncHelper;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class MangaAsyncLoader extends AsyncTaskLoader<MangaAsyncLoader.WrapResult>{

	final ApplicationEx app;
	final long mangaId;
	final String mhash;
	final long chapterId;
	/**
	 * Holds the last delivered result and is reused by onStartLoading; a delivered null leaves it
	 * null, so the next start loads again.
	 */
	WrapResult data;

	public MangaAsyncLoader(Context c, ApplicationEx app, long mangaId, String mhash, long chapterId) {
		super(c);
		this.app = app;
		this.mangaId = mangaId;
		this.mhash = mhash;
		this.chapterId = chapterId;
	}	
	
	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		} else {
			forceLoad();
		}
	}
	
	@Override
	public MangaAsyncLoader.WrapResult loadInBackground() {
		Log.d("MangaHostActivity", "LoaderCursor->loadInBackground " + mangaId);
		// On the cloud path the result carries only the manga and its chapter stays null. It
		// returns null when the manga isn't found, its parser is unknown, or it belongs to the SD
		// card parser.
		if (mhash != null){
			MangaItem manga = SyncHelper.getMangaCompleteFromCloudByMHash(app, mhash);
			if(manga != null){
				ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId); 
				if(parser != null && parser.parserId != ParserSDCard.ID){
					app.storageHelper.setMangaDir(parser, manga, true);
					// Every chapter from the cloud is flagged as oldest and marked modified before
					// the result is returned.
					for (BaseChapterItem chapter : manga.Chapters) {
						chapter.isOldest=true;
						((ChapterItem)chapter).setModified();
					}
					WrapResult result = new WrapResult();
					result.manga = manga;
					return result;
				}
			}
			return null;
		}
		Cursor c = app.DBAdapter.getMangaCursor(mangaId);
		try{
			if(c.moveToFirst()){
				WrapResult result = new WrapResult();
				result.manga = MangaItemHelper.CreateMangaItemFromDb(c, false, false);
				MangaItemHelper.loadChaptersDB(result.manga, app.DBAdapter, false);
				// Long.MAX_VALUE acts as the sentinel for this case. For example, with chapters
				// read, read, unread, the third is chosen, and if all are read the chapter stays
				// null.
				if(chapterId == Long.MAX_VALUE){
					// no chapter given: pick the first unread one
					for (int i = 0; i < result.manga.Chapters.size(); i++) {
						ChapterItem chapter = (ChapterItem) result.manga.Chapters.get(i);
						if(!chapter.isRead){
							result.chapter=chapter;
							break;
						}
					}
				}else{
					// This lookup passes the manga's mhash along with the chapter id.
					result.chapter = app.DBAdapter.getChapterById(chapterId, result.manga.mhash);
				}
				return result;
			}
		}finally{
			// The cursor is closed in finally, so it is released whether the row was found,
			// missing, or building the item threw.
			DBAdapter.closeCursor(c);		
		}
		// Reached only when no row exists for mangaId.
		return null;
	}

	@Override
    public void deliverResult(WrapResult data) {
        super.deliverResult(data);
        // The result is cached after delivery so that onStartLoading can redeliver it without
        // reloading.
        this.data = data;
    }
	
	public static class WrapResult{
		public MangaItem manga;
		public ChapterItem chapter;
	}	
}
