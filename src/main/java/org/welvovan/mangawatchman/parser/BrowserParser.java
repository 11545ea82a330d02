package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.items.WrapDir;
import org.welvovan.mangawatchman.items.WrapFile;

/**
 * Reads mangas from a folder tree: a manga is a folder, its chapters are its sub-folders and
 * zip/cbz files, and the pages of a chapter are its images in natural name order.
 */
public abstract class BrowserParser extends ParserClass implements ContentBrowser {

	public static final String[] IMAGES_FILES = SUPPORTED_FILES;

	public static final Comparator<PageItem> pageComparator = new Comparator<PageItem>() {
		@Override
		public int compare(PageItem p1, PageItem p2) {
			return AlphanumComparator.compareStrings(p1.PageName, p2.PageName);
		}
	};

	static final OnWrapFileListener chapterFiles = new OnWrapFileListener() {
		@Override
		public boolean onFileAdd(String fileName) {
			String s = fileName.toLowerCase();
			return s.endsWith(".zip") || s.endsWith(".cbz");
		}
	};

	static final OnWrapFileListener imageFiles = new OnWrapFileListener() {
		@Override
		public boolean onFileAdd(String fileName) {
			String s = fileName.toLowerCase();
			for (String ext : IMAGES_FILES)
				if (s.endsWith(ext))
					return true;
			return false;
		}
	};

	public BrowserParser(String title, String directoryName, String host, long parserId, int imageId) {
		super(title, directoryName, host, parserId, imageId);
		canSync = false;
	}

	/**
	 * Entry for a path, made without a request.
	 */
	protected abstract WrapFile getWrapFile(String link);

	public void loadCredentals() {
	}

	public void saveCredentals() {
	}

	protected boolean getCompleteChapterFromZip(BaseChapterItem chItem, ArrayList<PageItem> pages) {
		return false;
	}

	protected void makeChapterDir(BaseMangaItem mItem, BaseChapterItem chItem) {
		chItem.setStoreDir(mItem.Directory + GlobalFilesUtils.createValidFileName(chItem.title));
	}

	/**
	 * Drops what was kept on disk for a chapter that is gone.
	 */
	public void clearChapterCahceIfNeeded(BaseMangaItem mItem, BaseChapterItem chItem) {
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		return false;
	}

	/**
	 * New sub-folders and archives become chapters dated in name order; chapters whose source is
	 * gone go to removed. Without a cover, the first page of the first chapter becomes it.
	 */
	@Override
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed) {
		long time = System.currentTimeMillis();
		WrapFile mangaDir = getWrapFile(mItem.getMangaLink());
		WrapDir dir = getFromUri(mangaDir, chapterFiles);
		if (dir == null)
			return false;
		dir.sort();
		if (GlobalStringUtils.isEmpty(mItem.Title))
			mItem.setTitle(mangaDir.getName());

		ArrayList<BaseChapterItem> old = new ArrayList<BaseChapterItem>(mItem.Chapters);
		long date = time;
		for (WrapFile f : dir.files) {
			if ("..".equals(f.getName()))
				continue;
			String link = f.getFileLink();
			BaseChapterItem chItem = null;
			for (BaseChapterItem ch : old)
				if (ch.linkDir.equals(link))
					chItem = ch;
			if (chItem != null) {
				old.remove(chItem);
				continue;
			}
			chItem = mItem.createChapterItem();
			chItem.setTitle(f.getName());
			chItem.setLinkDir(link);
			makeChapterDir(mItem, chItem);
			chItem.setDate(date++);
			mItem.Chapters.add(chItem);
		}
		for (BaseChapterItem ch : old) {
			clearChapterCahceIfNeeded(mItem, ch);
			if (removed != null)
				removed.add(ch);
		}
		if (mItem.Chapters.size() == 0)
			return false;

		mItem.sortChapters();
		if (GlobalStringUtils.isEmpty(mItem.ImageLink)) {
			BaseChapterItem first = mItem.Chapters.get(0);
			if (getChapterComplete(first, mItem.getMangaLink()))
				mItem.setImageLink(first.pages.get(0).getLink());
		}
		if (mItem.StartDate == 0) {
			mItem.setStartDate(time);
			for (BaseChapterItem ch : mItem.Chapters)
				ch.setOldest(true);
		}
		mItem.setLastUpdate(time);
		return true;
	}

	/**
	 * The chapter's images, or the unpacked archive for zip/cbz chapters.
	 */
	@Override
	public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
		LastGetChapterComplete = System.currentTimeMillis();
		chItem.clearPages();
		ArrayList<PageItem> pages = new ArrayList<PageItem>();
		if (chItem.isZip()) {
			if (!getCompleteChapterFromZip(chItem, pages))
				return false;
		} else {
			WrapDir dir = getFromUri(getWrapFile(chItem.linkDir), imageFiles);
			if (dir == null)
				return false;
			for (WrapFile f : dir.files)
				if (!f.isDir())
					pages.add(new PageItem(f.getFileLink(), ""));
		}
		Collections.sort(pages, pageComparator);
		chItem.pages.addAll(pages);
		return pages.size() > 0;
	}
}
