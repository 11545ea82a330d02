package org.belbero.android.helpers;

import android.database.Cursor;
import android.database.DataSetObservable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

import org.belbero.android.ApplicationEx;
import org.belbero.android.MangaStackWidgetProvider;
import org.belbero.android.MangaWidgetProvider;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.CategoryItems;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.belbero.android.items.helper.MangaItemsHelper;
import org.belbero.android.service.SyncService;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.items.MangaItems;

public class GlobalDataHelper {
	private static final String TAG = "GlobalData";
	public static Comparator<ChapterItem> recentChapterComparator = new Comparator<ChapterItem>() {
		@Override
		public int compare(ChapterItem chapter1, ChapterItem chapter2) {
			return chapter1.date < chapter2.date ? 1 : chapter1.date > chapter2.date ? -1 : 0;
		}
	};
	public final ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();
	public final ArrayList<ChapterItem> recentChapters = new ArrayList<ChapterItem>();
	public CategoryItem homeCategory = new CategoryItem(0L, "");
	public CategoryItems categories = new CategoryItems();
	public ArrayList<LinkCategory> linksToCategories = new ArrayList<LinkCategory>();
	
	public final GlobalDataObservable mangasDataObservable = new GlobalDataObservable();
	public final GlobalDataObservable chaptersDataObservable = new GlobalDataObservable();
	public final DataSetObservable recentDataSetObservable = new DataSetObservable();
	public final DataSetObservable parserDataSetObservable = new DataSetObservable();
	final MangaItem searchObject = new MangaItem();
	final Syncer<MangaItem> mangaSyncer = new Syncer<MangaItem>(); //for reuse
	final Syncer<ChapterItem> chapterSyncer = new Syncer<ChapterItem>(); //for reuse
	
	final ApplicationEx app;
	public final RecommendationDetector recommendationDetector;
	
	public GlobalDataHelper(ApplicationEx app) {
		this.app = app;
		recommendationDetector = new RecommendationDetector(app);
	}
	
	public void getPublicMangaList(ArrayList<MangaItem> result){
		for (MangaItem m : mangas) {
			if(PrefsStoreHelper.PrefShowAdultContent || m.Mature <= 0)
				result.add(m);
		}
		Collections.sort(result, new MangaItems.MangaComparator());
	}
	
	public MangaItem getMangaById(long id) {
		return MangaItem.getMangaById(id, mangas);
	}

	public BaseMangaItem getMangaByLink(String link) {
		String hash = HashHelper.getMHash2(link);
		return getMangaByMHash(hash);
	}
	
	public BaseMangaItem getMangaByMHash(String mhash) {
		searchObject.mhash = mhash;
		int index = Collections.binarySearch(mangas, searchObject, MangaItem.MangaMHashComparator);
		return index >= 0 ? mangas.get(index) : null;
	}

	public ChapterItem getRecentChapterByCHash(String chash) {
		for (ChapterItem item : recentChapters) {
			if(chash.equals(item.chash)) return item;
		}
		return null;
	}

	public void setMangaReload() {
		mangasDataObservable.setChanged();
		mangasDataObservable.notifyObservers();
	}

	public void addManga(final MangaItem value) {
		int index = Collections.binarySearch(mangas, value, MangaItem.MangaMHashComparator);
		if (index < 0) {
			mangas.add(-index-1, value);
			mangasDataObservable.setChanged();
			mangasDataObservable.notifyObservers();
			if (Build.VERSION.SDK_INT >= 11) {
				MangaWidgetProvider.updateWidgets(app);
				MangaStackWidgetProvider.updateWidgets(app);				
			}
		}
	}
	
	public void addMangas(final ArrayList<MangaItem> values) {
		for (MangaItem item : values) {
			if (getMangaByMHash(item.mhash) == null)
				mangas.add(item);
		}
		Collections.sort(mangas, MangaItem.MangaMHashComparator);
		mangasDataObservable.setChanged();
		mangasDataObservable.notifyObservers();
		if (Build.VERSION.SDK_INT >= 11) {
			MangaWidgetProvider.updateWidgets(app);
			MangaStackWidgetProvider.updateWidgets(app);				
		}
	}

	public void removeManga(MangaItem value) {
		if(mangas.remove(value)){
			boolean recentRemoved=false;
			for (int i = recentChapters.size()-1; i >= 0; i--) {
				ChapterItem chapter = recentChapters.get(i);
				if(chapter.mangaId.equals(value.id)){
					recentRemoved=true;
					recentChapters.remove(i);
				}
			}
			mangasDataObservable.setChanged();
			mangasDataObservable.notifyObservers();
			if(recentRemoved)
				recentDataSetObservable.notifyChanged();
			if (Build.VERSION.SDK_INT >= 11) {
				MangaWidgetProvider.updateWidgets(app);
				MangaStackWidgetProvider.updateWidgets(app);				
			}
		}
	}

	public void setManga(final MangaItem manga, char modelEvent) {
		MangaItem globalManga = MangaItem.getMangaById(manga.id, mangas);
		if (globalManga == null) {
			addManga(manga);
		} else {
			if (globalManga != manga) {
				globalManga.assignPartial(manga, modelEvent);
			}
			mangaSyncer.item = manga;
			mangaSyncer.key = modelEvent;
			mangasDataObservable.setChanged();
			mangasDataObservable.notifyObservers(mangaSyncer);
		}
	}
	
	public void saveMangaIfNeed(final MangaItem manga) {
		if (manga != null && manga.id != Long.MAX_VALUE) {
			Log.i(TAG, "Insert manga " + manga.Title);
			setManga(manga, MangaItem.KEY_SET_STAT);
			app.DBAdapter.insertManga(manga);
		}
	}

	public void saveChapterIfNeed(final ChapterItem chapter) {
		if (chapter != null && chapter.id != Long.MAX_VALUE) {
			Log.i(TAG, "Insert chapter " + chapter.title);
			app.DBAdapter.insertChapter(chapter, chapter.mangaId);
		}
	}

	public void setChapter(ChapterItem chapter, char modelEvent) {
		chapterSyncer.item = chapter;
		chapterSyncer.key = modelEvent;
		chaptersDataObservable.setChanged();
		chaptersDataObservable.notifyObservers(chapterSyncer);

		ChapterItem localRecent = MangaItem.getChapterById(recentChapters, chapter.id);
		if (localRecent != null) {
			localRecent.assign(chapter, modelEvent);
			recentDataSetObservable.notifyChanged();
		}
	}

	public void setRecent(ArrayList<ChapterItem> values) {
		recentChapters.clear();
		recentChapters.addAll(values);
		recentDataSetObservable.notifyChanged();
	}
	
	public void addRecent(ArrayList<BaseChapterItem> values) {
		if (values.size() == 0) return;
		for (BaseChapterItem chapter : values) {
			if(chapter.id != Long.MAX_VALUE && MangaItem.getChapterById(recentChapters, chapter.id) == null) {
				MangaItem manga = MangaItem.getMangaById(chapter.mangaId, mangas);
				if(manga != null){
					chapter.mangaTitle = manga.Title;
				}
				recentChapters.add((ChapterItem)chapter);
			}
		}
		Collections.sort(recentChapters, recentChapterComparator);
		recentDataSetObservable.notifyChanged();
	}

	public void setReadChapterAndSync(MangaItem manga, ChapterItem chapter, boolean read) {
		if(manga == null){
			manga = MangaItem.getMangaById(chapter.mangaId, mangas);
			if(manga == null){
				// manga is not in the global list, nothing to update
				return;
			}
		}
		chapter.setRead(read);		
		app.DBAdapter.insertChapter(chapter, chapter.mangaId);
		if (app.mw7sync.isAuth() && manga.dateLong > 0)
			SyncService.startSyncReaded(app);
		setChapter(chapter, ChapterItem.KEY_SET_READ);
		calcManga(manga);
	}

	public void calcManga(final long mangaId) {
		calcManga(MangaItem.getMangaById(mangaId, mangas));
	}

	public void calcManga(final MangaItem manga) {
		if (manga == null) return;
		
		int oldNew = manga.newChapterCount;
		int oldUnread = manga.unreadCount;
		int[] vals = app.DBAdapter.getUnreadChapterCount(manga.id);
		manga.newChapterCount = vals[0];
		manga.unreadCount = vals[1];
		
		if (oldNew != manga.newChapterCount || oldUnread != manga.unreadCount) {
			setManga(manga, MangaItem.KEY_SET_UPDATE);			
			new AsyncTask<Void, Void, Void> (){
				@Override
				protected Void doInBackground(Void... params) {
					app.DBAdapter.insertManga(manga);
					return null;
				}				
			}.execute();
		}
	}

	public boolean isLinkedMangaWithCategory(MangaItem manga, CategoryItem category) {
		LinkCategory link = LinkCategory.getBy(manga.id, category.id, linksToCategories);
		return link != null && link.removed == false;
	}

	public boolean anyLinkWithManga(MangaItem manga) {
		return LinkCategory.getByMangaId(manga.id, linksToCategories) != null;
	}
	
	public void loadItems(){
		recommendationDetector.clearPrefers();
		new AsyncTask<Void, Void, WrapResult>(){

			@Override
			protected WrapResult doInBackground(Void... params) {
				WrapResult result = new WrapResult();
				result.mangas = new ArrayList<MangaItem>();
				Cursor c = app.DBAdapter.getAllMangaCursor(false);
				try {
					MangaItemsHelper.loadItemsCursor(result.mangas, c, app.Parsers, false);
					for (MangaItem manga : result.mangas) {
						int[] vals = app.DBAdapter.getUnreadChapterCount(manga.id);
						manga.newChapterCount=vals[0];
						manga.unreadCount=vals[1];
						GlobalDataHelper.this.recommendationDetector.appendPrefers(manga);						
					}
				} finally {
					DBAdapter.closeCursor(c);
				}
				// recent chapters, only those whose manga was loaded above
				result.recent = new ArrayList<ChapterItem>();
				c = app.DBAdapter.getChaptersRecieveUpdate(Long.MAX_VALUE);
				try {
					if (c.moveToFirst()) {
						do {
							ChapterItem chItem = new ChapterItem(null, c, false, false);
							MangaItem manga = MangaItem.getMangaById(chItem.mangaId, result.mangas);
							if (manga != null) {
								chItem.mhash = manga.mhash;
								chItem.makeHahs(true);
								chItem.mangaTitle = manga.Title;
								chItem.checkDownload(manga.parserId);
								result.recent.add(chItem);
							}
						} while (c.moveToNext());
					}
				} finally {
					DBAdapter.closeCursor(c);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(WrapResult result) {
				super.onPostExecute(result);
				app.globalData.mangas.clear();
				app.globalData.addMangas(result.mangas);				
				app.globalData.setRecent(result.recent);
			}
			
		}.execute();
		
	}
	
	static class WrapResult {
		ArrayList<MangaItem> mangas;
		ArrayList<ChapterItem> recent;
	}
	
	public static class GlobalDataObservable extends Observable {
		@Override
		public synchronized void setChanged() {
			super.setChanged();
		}
	}
	
	public static class Syncer<T> {
		public T item;
		public char key;
	}
}
