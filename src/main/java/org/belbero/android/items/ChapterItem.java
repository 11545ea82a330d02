/*
 * A manga chapter that extends the base chapter with reading start and end times, a bookmark flag,
 * numbers parsed from the title and a hash of the link path (phash). loadDb reads a cursor by
 * column position, and tolerates narrower cursors. saveDb writes ContentValues under the KEY_
 * names, toJson builds a sync record, and the Parcelable members round-trip fields in one fixed
 * order. Static helpers merge duplicate chapters into one, compute phash, and compare chapters by
 * chash or phash.
 */
package org.belbero.android.items;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.AppUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.BrowserParser;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public class ChapterItem extends BaseChapterItem implements Parcelable {

	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	/**
	 * dateLong is stored in the column this key names.
	 */
	public static final String KEY_DATE_LONG = "translators";
	public static final String KEY_STORE_DIR = "store_dir";
	public static final String KEY_PAGES = "pages";
	public static final String KEY_IS_READ = "is_read";
	public static final String KEY_IS_BOOKMARK = "is_bookmark";
	/**
	 * isOldest is persisted in the is_favorite column, and loadFromMap reads it from that key too.
	 */
	public static final String KEY_IS_OLDEST = "is_favorite";
	public static final String KEY_LINK_DIR = "dir";
	public static final String KEY_DATE = "date";
	public static final String KEY_PAGE_INDEX = "page_index";
	public static final String KEY_START_DT = "start_dt";
	public static final String KEY_END_DT = "end_dt";
	public static final String KEY_CHASH = "chash";
	/**
	 * phash is persisted in the column this key names.
	 */
	public static final String KEY_PHASH = "report_id";
	public static final String KEY_NUMBERS = "numbers";
	
	/**
	 * Mode values for assign: 1 copies reading state, 2 copies download state.
	 */
	public static final char KEY_SET_READ = 1;
	public static final char KEY_SET_DOWNLOAD = 2;
	
	static final String MANGAFOX_DETECT = "http://mangafox.";

	/**
	 * -1 until loaded or set; setRead resets it to 0.
	 */
	public long dateLong = -1;
	public String phash;
	/**
	 * Chapter numbers taken from the title, stored as a semicolon-separated string by
	 * getNumbersStr.
	 */
	ArrayList<Integer> numbers;
	public boolean isBookmark = false;
	public Long startDt = 0L;
	public Long endDt = 0L;
	
	public ChapterItem(String mangaHash) {
		super(mangaHash);
	}

	public ChapterItem(String mangaHash, Cursor values, boolean loadPages, boolean isImport) {
		super(mangaHash);
		loadDb(values, loadPages, isImport);
	}

	@Override
	protected String getFromHtml(String value) {
		return Html.fromHtml(value).toString();
	}

	/**
	 * Because the overridden setRead zeroes dateLong first, the comparison that follows copies
	 * chapter.dateLong whenever it is positive: own 500 and other 300 ends as 300. In download
	 * mode pages are copied only when this chapter has none. Hashes are copied and modify is set
	 * in every mode.
	 */
	public void assign(ChapterItem chapter, char mode) {
		if (mode == KEY_SET_READ) {
			setRead(chapter.isRead);
			pageIndex = chapter.pageIndex;
			if (dateLong < chapter.dateLong)
				dateLong = chapter.dateLong;
		} else if (mode == KEY_SET_DOWNLOAD) {
			isDownloaded = chapter.isDownloaded;
			if (pages.size() == 0)
				pages.addAll(chapter.pages);
		}
		mhash = chapter.mhash;
		chash = chapter.chash;
		modify = true;
	}
	
	@Override
	public void makeHahs(boolean withParsedLink) {
		super.makeHahs(withParsedLink);
		// An existing phash is kept, unlike setLinkDir, which always recomputes it.
		if (phash == null)
			phash = getPhash(linkDir);
	};
	
	@Override
	public void setLinkDir(String linkDir) {
		super.setLinkDir(linkDir);
		phash = getPhash(linkDir);
	}

	public void setBookmark(Boolean isBookmark) {
		modify = true;
		this.isBookmark = isBookmark;
	}

	public void setDateLong(long value) {
		dateLong = value;
		modify = true;
	}

	@Override
	public void setRead(Boolean value) {
		super.setRead(value);
		dateLong = 0;
	}
	
	
	@Override
	public void setTitle(String value) {
		// The old title is tested before super.setTitle replaces it: numbers are parsed on first
		// use, or when a non-empty title changes.
		if (numbers == null 
				|| (title.length() > 0 && !title.equals(value)))
			numbers = GlobalTypeUtils.makeNumbersFromString(value, numbers);
		super.setTitle(value);
	}

	public void setStartDt() {
		modify = true;
		startDt = System.currentTimeMillis();
		endDt = 0L;
	}

	public void setEndDt() {
		// Only the first end time after setStartDt (which resets endDt to 0) is recorded; later
		// calls leave it unchanged.
		if (endDt <= 0) {
			modify = true;
			endDt = System.currentTimeMillis();
		}
	}

	public void setModified() {
		modify = true;
	}

	@Override
	public void remove(long siteId) {
		// Removal is delegated only when storeDir is non-empty and longer than three characters.
		if (GlobalStringUtils.isNotEmpty(storeDir) && storeDir.length() > 3) {
			super.remove(siteId);
		}
	}
	
	@Override
	public BaseChapterItem getClone(BaseMangaItem mangaItem) {
		ChapterItem newCh = (ChapterItem) super.getClone(mangaItem);
		newCh.isBookmark = isBookmark;
		newCh.startDt = startDt;
		newCh.endDt = endDt;
		return newCh;
	}
	
	public boolean isChapterNew(long maxDate) {
		// A chapter is new when it is not marked oldest, not read, and dated at or after maxDate.
		return (!isOldest && date >= maxDate && !isRead);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject item = new JSONObject()
			.put("hash", GlobalStringUtils.getWrongStringToMD5(linkDir))
			.put("link", linkDir)
			.put("is_read", isRead);
		
		// mhash and chash are sent only when a chash exists.
		if (chash != null)
			item
				.put("mhash", mhash)
				.put("chash", chash);
		
		return item;
	}
	
	public void loadDb(Cursor cChapter, boolean isLoadPages, boolean isImport){
		if (cChapter != null) {
			// Columns by position: 0 id, 1 manga id, 2 title, 3 dateLong, 4 link, 5 store dir, 6
			// pages, 7 date, 8-10 read, bookmark and oldest stored as "true" or "false".
			id = cChapter.getLong(0);
			mangaId = cChapter.getLong(1);
			title = cChapter.getString(2);
			// On import the current dateLong is kept; otherwise column 3 is parsed, with the
			// current value as the fallback.
			if (!isImport)
				dateLong = GlobalTypeUtils.getLongDef(cChapter.getString(3), dateLong);
			String linkDir = cChapter.getString(4);
			// Going through setLinkDir also derives phash from the link.
			setLinkDir(linkDir);
			storeDir = escapeFileName(cChapter.getString(5));
			if (isLoadPages)
				setPages(cChapter.getString(6));
			else
				pages.clear();
			date = cChapter.getLong(7);
			isRead = Boolean.parseBoolean(cChapter.getString(8));
			isBookmark = Boolean.parseBoolean(cChapter.getString(9));
			isOldest = Boolean.parseBoolean(cChapter.getString(10));
			// Fields set above through setters marked the item as modified; this clears that, so a
			// fresh load counts as unchanged.
			setNoModify();
			int count = cChapter.getColumnCount();
			// Narrower cursors stop early: 12 columns add the page index, 15 add start and end
			// times, and 17 add numbers from index 16 unless importing.
			if (count >= 12) {
				pageIndex = cChapter.getInt(11);
				if (count >= 15) {
					startDt = cChapter.getLong(12);
					endDt = cChapter.getLong(13);
					if (!isImport && count >= 17) {
						setNumbersStr(cChapter.getString(16));
					}
				}
			}
		}
	}
	
	public void saveDb(ContentValues cv, long mangaId) {
		if (cv != null) {
			// The item is marked unmodified before its values are written, on the assumption that
			// the caller saves cv.
			setNoModify();
			this.mangaId = mangaId;
			cv.put("manga_id", mangaId);
			cv.put(KEY_TITLE, title);
			cv.put(KEY_DATE_LONG, dateLong);
			cv.put(KEY_DATE, date);
			cv.put(KEY_STORE_DIR, storeDir);
			cv.put(KEY_LINK_DIR, linkDir);
			// With no pages the column is left out of cv, so an update does not overwrite stored
			// pages.
			if (pages.size() > 0)
				cv.put(KEY_PAGES, getPages());
			cv.put(KEY_IS_READ, String.valueOf(isRead));
			cv.put(KEY_IS_BOOKMARK, String.valueOf(isBookmark));
			cv.put(KEY_IS_OLDEST, String.valueOf(isOldest));
			cv.put(KEY_PAGE_INDEX, pageIndex);
			cv.put(KEY_START_DT, startDt);
			cv.put(KEY_END_DT, endDt);
			cv.put(KEY_CHASH, chash);
			cv.put(KEY_PHASH, phash);
			cv.put(KEY_NUMBERS, getNumbersStr());
		}
	}
	
	String getNumbersStr(){
		StringBuilder sb = new StringBuilder();
		// Null numbers give ""; [3, 12] gives "3;12".
		if (numbers == null)
			return sb.toString();
		for(Integer key : numbers){
			if (sb.length() > 0)
				sb.append(';');
			sb.append(key.toString());
		}
		return sb.toString();		
	}
	
	void setNumbersStr(String str){
		if (numbers == null)
			numbers = new ArrayList<Integer>();
		else 
			numbers.clear();
		// Tokens that fail to parse come back as MAX_VALUE and are skipped: "3;x;12" gives [3,
		// 12].
		for (String key : str.split(";")) {
			int i = GlobalTypeUtils.getIntDef(key, Integer.MAX_VALUE);
			if (i != Integer.MAX_VALUE)
				numbers.add(i);
		}
	}
	
	/**
	 * Writes only the fields that change after a download.
	 */
	public void saveAfterDownloadDb(ContentValues cv) {
		if (cv != null) {
			cv.put(KEY_PAGES, getPages());
			cv.put(KEY_START_DT, startDt);
			cv.put(KEY_END_DT, endDt);
		}
	}
	
	public void loadFromMap(HashMap<String, String> json){
		// Every key is required: a missing flag key makes equals throw NullPointerException, and a
		// missing number key makes parsing throw NumberFormatException. Flags are true only for
		// "1".
		setTitle(AppUtils.decodeUrl(json.get("title")));
		date = Long.parseLong(json.get("date"));
		setStoreDir(json.get("store_dir"));
		setLinkDir(json.get("dir"));
		setPages(json.get("pages"));
		isRead = json.get("is_read").equals("1");
		isBookmark = json.get("is_bookmark").equals("1");
		isOldest = json.get("is_favorite").equals("1");
		pageIndex = Integer.parseInt(json.get("page_index"));
		startDt = Long.parseLong(json.get("start_dt"));
		endDt = Long.parseLong(json.get("end_dt"));
	}


	public void restoreFromFolder(long siteId){
			// Pages are rebuilt from disk only when none are loaded.
			if (pages.size() <= 0){
				boolean checkZip = siteId == ParserSDCard.ID 
						&& isZip();
				File dir;
				// For an SD-card zip, linkDir is the archive path and its existence alone marks
				// the chapter downloaded; otherwise storeDir must be an existing directory with at
				// least one entry.
				if (checkZip){
					dir = new File(linkDir);
					isDownloaded = dir.exists();
				} else {
					dir = new File(storeDir);
					isDownloaded = dir.exists() 
							&& dir.list().length > 0;
				}
				if (isDownloaded){
					// listFiles returns null for a plain file such as a zip, and then no pages are
					// added.
					File[] filesArr = dir.listFiles();
					List<File> listFiles = filesArr != null ? Arrays.asList(filesArr) : null;
					if (listFiles != null)
						for (File f : listFiles) {
							String fn = f.getName().toLowerCase();
							for (String iFn : BrowserParser.IMAGES_FILES) {
								// Any file whose lower-cased name contains an entry of
								// IMAGES_FILES becomes one page; break stops the same file from
								// being added twice.
								if (fn.contains(iFn)) {
									PageItem page = new PageItem();
									page.PageName = f.getName();
									pages.add(page);
									break;
								}
							}
						}
					
					Collections.sort(pages, BrowserParser.pageComparator);						
				}
			}
	
	}
	
	/**
	 * Orders chapters by date, ascending.
	 */
	static class ChapterComparator implements Comparator<BaseChapterItem> {
		@Override
		public int compare(BaseChapterItem object1, BaseChapterItem object2) {
			Long date1 = object1.date;
			Long date2 = object2.date;
			return date1.compareTo(date2);
		}
	}
	private static ChapterComparator chapterComparator = new ChapterComparator();
	
	public static BaseChapterItem mergeSameChapters(ArrayList<BaseChapterItem> chs) {
		if (chs.size() < 1)
			return null;
		if (chs.size() == 1)
			return chs.get(0);
		
		// The sort changes the caller's list, and every entry must be a ChapterItem. The chapter
		// with the smallest date becomes the merge target.
		Collections.sort(chs, chapterComparator);
		ChapterItem newer = (ChapterItem) chs.get(0);
		for (int j = 1; j < chs.size(); j++) {
			ChapterItem olderCh = (ChapterItem) chs.get(j);
			// Read and bookmark flags are OR-ed across all duplicates; setRead(true) also zeroes
			// dateLong.
			if (!newer.isRead && olderCh.isRead)
				newer.setRead(true);
			if (!newer.isBookmark && olderCh.isBookmark)
				newer.setBookmark(true);
			
			// Each differing link replaces the target's link, so the result takes the link and
			// title of the last differing entry: links A, B, A end as A.
			if (!newer.linkDir.equalsIgnoreCase(olderCh.linkDir)) {
				newer.title = olderCh.title;
				newer.linkDir = olderCh.linkDir;
				newer.modify = true;
			}
			
			// Pages come from the first later duplicate that has any, since the target's page list
			// is no longer empty after that.
			if (newer.pages.size() == 0 && olderCh.pages.size() > 0) {
				newer.clearPages();
				newer.pages.addAll(olderCh.pages);
				newer.modify = true;
			}
		}
		return newer;
	}


	public static String getPhash(String linkDir) {
		String phash = null;
		// Null when the link or its path is empty; otherwise the MD5 hex of the path that getPath
		// returns.
		if (!GlobalStringUtils.isEmpty(linkDir)) {
			String path = GlobalLinksUtils.getPath(linkDir);
			if (!GlobalStringUtils.isEmpty(path))
				phash = GlobalStringUtils.md5Hex(path);
		}
		return phash;
	}

	// region Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel exactly; phash and numbers are not written.
		dest.writeString(mhash);// main hash (manga hash)
		dest.writeString(chash);// chapter hash
		dest.writeLong(id);
		dest.writeLong(mangaId);
		dest.writeString(title);
		dest.writeLong(dateLong);
		dest.writeLong(date);
		dest.writeString(storeDir);
		dest.writeString(linkDir);
		dest.writeString(getPages());
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(isBookmark ? 1 : 0);
		dest.writeInt(isOldest ? 1 : 0);
		dest.writeInt(pageIndex);
		dest.writeLong(startDt);
		dest.writeLong(endDt);
	}

	public static Parcelable.Creator<ChapterItem> CREATOR = new Parcelable.Creator<ChapterItem>() {
		@Override
		public ChapterItem[] newArray(int size) {
			return new ChapterItem[size];
		}

		@Override
		public ChapterItem createFromParcel(Parcel source) {
			// The first string is mhash, passed to the constructor. linkDir is assigned directly,
			// so phash stays null, while setTitle re-parses numbers.
			ChapterItem manga = new ChapterItem(source.readString());
			manga.chash = source.readString();
			manga.id = source.readLong();
			manga.mangaId = source.readLong();
			manga.setTitle(source.readString());
			manga.dateLong = source.readLong();
			manga.date = source.readLong();
			manga.storeDir = source.readString();
			manga.linkDir = source.readString();
			manga.setPages(source.readString());
			manga.isRead = source.readInt() == 1;
			manga.isBookmark = source.readInt() == 1;
			manga.isOldest = source.readInt() == 1;
			manga.pageIndex = source.readInt();
			manga.startDt = source.readLong();
			manga.endDt = source.readLong();
			return manga;
		}
	};

	// endregion Parcelable
	
	public static Comparator<BaseChapterItem> comparatorChaptersByCHash  = new Comparator<BaseChapterItem>() {
		@Override
		public int compare(BaseChapterItem object1, BaseChapterItem object2) {
			// Both chapters must have a non-null chash, or compareTo throws.
			return object1.chash.compareTo(object2.chash);
		}
	};
	public static Comparator<BaseChapterItem> comparatorChaptersByPhash  = new Comparator<BaseChapterItem>() {
		@Override
		public int compare(BaseChapterItem object1, BaseChapterItem object2) {
			// Both arguments must be ChapterItem instances with non-null phash.
			return ((ChapterItem) object1).phash.compareTo(((ChapterItem) object2).phash);
		}
	};
}
