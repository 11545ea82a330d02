/*
 * Builds a site parser from a JSON template, loaded from a file or a URL, and uses the template's
 * rules to scrape a catalog, manga detail pages, chapter pages and page images. The constructor
 * hands the JSON to setFromJSON, which reads the four section objects and, when the manga and
 * chapter sections are present, builds the extractor objects kept in fields. Scraping then runs in
 * this order: getCatalogUrls, beforeMangaListComplete, getMangaListComplete per catalog URL,
 * getMangaComplete, getChapterCompleteFromString and getPageImageFromString. Each step first calls
 * setVarUrl, which writes the current URL's parts into the shared GetEnvironment for the
 * extractors to read. Downloads go through getStringFromUri, which decodes the response as UTF-8.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.JSON;
import org.welvovan.mangawatchman.items.MangaItemFabric;
import org.welvovan.mangawatchman.parser.engine.AddChapter;
import org.welvovan.mangawatchman.parser.engine.GetArrayString;
import org.welvovan.mangawatchman.parser.engine.GetDetect;
import org.welvovan.mangawatchman.parser.engine.GetEnumDetect;
import org.welvovan.mangawatchman.parser.engine.GetEnvironment;
import org.welvovan.mangawatchman.parser.engine.GetIterator;
import org.welvovan.mangawatchman.parser.engine.GetRequest;
import org.welvovan.mangawatchman.parser.engine.GetString;
import org.welvovan.mangawatchman.parser.engine.ReplacerString;
import org.welvovan.mangawatchman.parser.test.CustomParserTest;

public class CustomParser extends ParserClass {

	/**
	 * Variable names that setVarUrl stores in the shared GetEnvironment on every call.
	 */
	public static String VAR_URL = "url", VAR_HOST = "host", VAR_PATH = "path", VAR_PAGE = "page", VAR_PAGENAME = "pagename";

	public boolean allowUpdate = true;
	public String[] names;
	public int version;
	private String lang;
	public String selfUri;
	public String iconUri;
	/**
	 * When true, new chapters are dated in the order they appear on the page; when false, in
	 * reverse order.
	 */
	private boolean chaptersOrder = true;

	public final String filename;
	public String hash;
	public CustomParserTest tester;

	/**
	 * The four template sections, read in initFromJson; each read passes the field's current value
	 * as the fallback argument.
	 */
	JSONObject mangaListComplete, mangaComplete, chapterComplete, pageComplete;

	ReplacerString[] mangaLinkCorrector;
	ReplacerString[] chapterLinkCorrector;
	public GetRequest getListRequest;
	public GetIterator iterator;
	GetString getTitle;
	GetString getAuthor;
	GetString getSummary;
	GetString getCover;
	GetString getRating;
	/**
	 * Rating step added per listed manga (0 turns it off), the value the counter restarts from,
	 * and the running counter. With start 0 and inc 1, the first three manga listed get ratings 1,
	 * 2 and 3.
	 */
	int ratingAutoInc = 0;
	int ratingAutoIncStart = 0;
	int currentAutoIncRating;
	GetString addGenre;
	GetArrayString addGenres;
	GetDetect getIsMature;
	GetString getChaptersFromPage;
	GetString imageUrl;
	GetString getImage;
	GetArrayString addImages;
	GetArrayString addPages;
	GetString addPage;
	GetString pageLinkPrefix;
	GetString pageLinkSufix;
	ReplacerString secondHalfPageReplacer;
	AddChapter addChapter;
	AddChapter addManga;
	GetEnumDetect statusDetector;
	GetEnumDetect readDirection;

	boolean pageImages;
	/**
	 * Set by setFromJSON only when both manga_complete and chapter_complete are present;
	 * page_complete is not part of the test.
	 */
	public boolean configuarationOk = false;
	/**
	 * When set, getChapterCompleteFromString skips the page at index 0 and the page at the last
	 * index of the extracted list.
	 */
	boolean removeFirstPage, removeLastPage;

	/**
	 * Returns null when the file yields no JSON object. The hash is the MD5 hex of the file text,
	 * so any edit to the file changes it.
	 */
	public static CustomParser fromFile(File f) throws IOException, JSONException {
		JSONObject obj = JSON.fromFile(f);
		if (obj == null) {
			System.err.println("Can't find file template: " + f.getName());
			return null;
		}
		String version = GlobalStringUtils.md5Hex(GlobalFilesUtils.getStringFromFile(f));
		return new CustomParser(f.getName(), version, obj);
	}

	/**
	 * Makes up to three fetch attempts and gives null if all of them fail. The parser's name is
	 * the page name of the URL, and new JSONObject throws JSONException when the text is not a
	 * JSON object.
	 */
	public static CustomParser fromUrl(String url) throws IOException, JSONException {
		String s = null;
		for (int i = 0; i < 3 && s == null; i++) {
			s = GlobalLinksUtils.getStringFromUri(url);
		}
		if (s == null) {
			return null;
		}
		String name = GlobalLinksUtils.getPageName(url, true);
		String version = GlobalStringUtils.md5Hex(s);
		return new CustomParser(name, version, new JSONObject(s));
	}

	/**
	 * The superclass gets the template's title, folder, host and id (0 when missing). The dump
	 * name swaps ".json" for ".p", so "site.json" becomes "site.p". setFromJSON must run before
	 * initSearchFields.
	 */
	public CustomParser(String filename, String version, JSONObject obj) throws JSONException {
		super(JSON.getStringSafe(obj, "title"), JSON.getStringSafe(obj, "folder"), JSON.getStringSafe(obj, "host"), JSON.getLongSafe(obj, "id", 0), 0);
		allowYQLProxy = false;
		iconUri = null;
		this.filename = filename;
		this.hash = version;
		this.dumpFilename = filename.replace(".json", ".p");
		setFromJSON(obj);
		initSearchFields();
	}

	/**
	 * Returns false only when configuarationOk is false, printing one error per missing section.
	 * Otherwise it returns true and prints warnings that change nothing: no name, no language, an
	 * id above 65535, or the use of complete_catalog_url.
	 */
	public boolean configChecking() throws JSONException {
		boolean result = true;
		if (configuarationOk == false) {
			if (mangaComplete == null) {
				System.out.println("Error! Configuration is broken, manga_complete is undefined!");
			}
			if (chapterComplete == null) {
				System.out.println("Error! Configuration is broken, chapter_complete is undefined!");
			}
			if (pageComplete == null) {
				System.out.println("Error! Configuration is broken, page_complete is undefined!");
			}
			result = false;
		} else {
			if (names == null) {
				System.out.println(String.format("Warning! Configuration \"%s\" incomplete! Please set field \"name\"", title));
			}
			if (lang == null) {
				System.out.println(String.format("Warning! Configuration \"%s\" incomplete! Please set field \"lang\"", title));
			}
			if (parserId > 0xffff) {
				System.out.println("Warning! Wrong site id = " + parserId + ". Site id must be <= 65535.");
			}

			String completeCatalogUrl = JSON.getStringSafe(mangaListComplete, "complete_catalog_url");
			if (GlobalStringUtils.isNotEmpty(completeCatalogUrl)) {
				System.out.println("Warning! Please dont use \"manga_list_complete -> complete_catalog_url\", instead use \"manga_list_complete -> iterator -> url\".");
			}
		}
		return result;
	}

	/**
	 * initFromJson must run first, because the configuarationOk test reads the sections it sets.
	 * When configChecking fails, no extractor is built and the fields keep their earlier values,
	 * which are null on the first call.
	 */
	public void setFromJSON(JSONObject obj) throws JSONException {
		initFromJson(obj);
		configuarationOk = mangaComplete != null && chapterComplete != null;
		names = JSON.getStringArray(obj, "name");

		allowUpdate = JSON.getBooleanSafe(obj, "allow_update", true);

		if (configChecking()) {

			getListRequest = new GetRequest(mangaListComplete);
			// Supplies the catalog URLs collected by getCatalogUrls.
			iterator = GetIterator.makeIterator(mangaListComplete, "iterator");
			JSONObject ratingAutoIncObj = JSON.getObjectSafe(mangaListComplete, "rating_auto_inc");
			if (ratingAutoIncObj != null) {
				ratingAutoInc = JSON.getIntSafe(ratingAutoIncObj, "inc", ratingAutoInc);
				ratingAutoIncStart = JSON.getIntSafe(ratingAutoIncObj, "start", ratingAutoIncStart);
			}
			// Drives the entry loop in getMangaListComplete.
			addManga = AddChapter.createAddChapter(mangaListComplete, "add_manga");
			// Each corrector array may be null; getLinksAfterCorrection then returns only the
			// input link.
			mangaLinkCorrector = ReplacerString.createCorrectionArray(mangaListComplete, "link_corrector");
			chapterLinkCorrector = ReplacerString.createCorrectionArray(mangaComplete, "link_corrector");
			mangaUriPostfix = JSON.getStringSafe(mangaComplete, "postfix");
			getTitle = GetString.createString(mangaComplete, "title");
			getAuthor = GetString.createString(mangaComplete, "author");
			getSummary = GetString.createString(mangaComplete, "summary");
			getCover = GetString.createString(mangaComplete, "cover");
			addGenre = GetString.createString(mangaComplete, "add_genre");
			addGenres = GetArrayString.createArrayString(mangaComplete, "add_genres");
			getRating = GetString.createString(mangaComplete, "rating");
			getIsMature = GetDetect.createDetect(mangaComplete, "is_mature");
			getChaptersFromPage = GetString.createString(mangaComplete, "chapters_from_page");
			JSONObject readDirObj = JSON.getObjectSafe(mangaComplete, "read_dir");
			if (readDirObj != null) {
				// Index 0 is left_to_right and index 1 is right_to_left. getMangaComplete treats
				// any result above 0 as right-to-left.
				readDirection = new GetEnumDetect(readDirObj, new String[] { "left_to_right", "right_to_left" });
				readDirection.defaultValue = 1;
			}
			// The status index becomes mItem.Status. getChaptersFromPage relies on 0 being
			// "unknown" and 5 being "empty".
			statusDetector = GetEnumDetect.createEnumDetect(mangaComplete, "status", new String[] { "unknown", "ongoing", "complete", "single", "licensed", "empty" });
			addChapter = AddChapter.createAddChapter(mangaComplete, "add_chapter");

			chapterUriPostfix = JSON.getStringSafe(chapterComplete, "postfix");
			addPage = GetString.createString(chapterComplete, "add_page");
			addPages = GetArrayString.createArrayString(chapterComplete, "add_pages");
			addImages = GetArrayString.createArrayString(chapterComplete, "add_images");

			imageUrl = GetString.createString(chapterComplete, "images_url");
			pageLinkPrefix = GetString.createString(chapterComplete, "prefix");
			pageImages = JSON.getBooleanSafe(chapterComplete, "images", false);
			removeFirstPage = JSON.getBooleanSafe(chapterComplete, "remove_first", false);
			removeLastPage = JSON.getBooleanSafe(chapterComplete, "remove_last", false);
			// Reads the same key as the earlier assignment, so the value does not change.
			pageImages = JSON.getBooleanSafe(chapterComplete, "images", false);
			pageLinkSufix = GetString.createString(chapterComplete, "sufix");

			getImage = GetString.createString(pageComplete, "image");
			// page_complete is optional. A secondHalfPage object turns on useTwoHalfePage and
			// builds the replacer that getPageItemSecondHalf uses.
			if (pageComplete != null) {
				JSONObject secondHalfPageObj = JSON.getObjectSafe(pageComplete, "secondHalfPage");
				useTwoHalfePage = secondHalfPageObj == null ? false : true;
				if (useTwoHalfePage) {
					secondHalfPageReplacer = new ReplacerString(secondHalfPageObj);
				}
			}
			// The tester is created last, after every extractor field of this parser has been
			// assigned.
			initTest(obj);
		}
	}

	/**
	 * No tester is made when the template has no "test" array.
	 */
	protected void initTest(JSONObject obj) throws JSONException {
		JSONArray test = JSON.getArraySafe(obj, "test");
		if (test != null) {
			tester = new CustomParserTest(this, test);
		}
	}

	/**
	 * Keys missing from obj keep each field's current value. The directory name falls back to a
	 * file-safe form of the title only when no folder was given.
	 */
	protected void initFromJson(JSONObject obj) throws JSONException {
		version = JSON.getIntSafe(obj, "version", version);
		selfUri = JSON.getStringSafe(obj, "self_link");
		catalogUri = JSON.getStringSafe(obj, "caralog_link");
		publicCatalog = JSON.getStringSafe(obj, "public_link");
		isAdultContent = JSON.getBooleanSafe(obj, "is_mature", isAdultContent);
		unlocked = JSON.getBooleanSafe(obj, "unlocked", unlocked);
		isHidden = JSON.getBooleanSafe(obj, "hidden", isHidden);
		lang = JSON.getStringSafe(obj, "language", lang);
		if (directoryName == null) {
			directoryName = GlobalFilesUtils.createValidFileName(title);
		}
		chaptersOrder = JSON.getBooleanSafe(obj, "chapters_order", chaptersOrder);

		mangaListComplete = JSON.getObjectSafe(obj, "manga_list_complete", mangaListComplete);
		mangaComplete = JSON.getObjectSafe(obj, "manga_complete", mangaComplete);
		chapterComplete = JSON.getObjectSafe(obj, "chapter_complete", chapterComplete);
		pageComplete = JSON.getObjectSafe(obj, "page_complete", pageComplete);
	}

	@Override
	public String getLanguage() {
		return lang;
	}

	@Override
	public String getEncoding() {
		return "UTF-8";
	}

	@Override
	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * Derived from directoryName, unlike the dumpFilename set in the constructor.
	 */
	public String getDumpFilename() {
		return directoryName + ".json";
	}

	public List<String> getMangaLinks(String link) {
		return getLinksAfterCorrection(mangaLinkCorrector, link);
	}

	public List<String> getChapterLinks(String link) {
		return getLinksAfterCorrection(chapterLinkCorrector, link);
	}

	/**
	 * The original link always comes first. Each corrector's result is appended when it is
	 * non-null and not already listed, so a link matched by two correctors that give the same
	 * rewrite adds that rewrite once.
	 */
	protected List<String> getLinksAfterCorrection(ReplacerString[] corrector, String link) {
		ArrayList<String> result = new ArrayList<String>();
		result.add(link);
		if (corrector != null) {
			for (ReplacerString replacer : corrector) {
				String newLink = replacer.replaceIfNeeded(link);
				if (newLink != null && !result.contains(newLink)) {
					result.add(newLink);
				}
			}
		}
		return result;
	}

	/**
	 * Resets the iterator before walking it, so repeated calls give the same URLs. The list is
	 * empty when the template has no iterator.
	 */
	public ArrayList<String> getCatalogUrls() {
		ArrayList<String> result = new ArrayList<String>();
		if (iterator != null) {
			iterator.reset();
			while (iterator.next()) {
				result.add(iterator.get());
			}
		}
		return result;
	}

	/**
	 * Restarts the rating counter. Between resets, ratings keep rising across successive
	 * getMangaListComplete calls, so a multi-page catalog is numbered continuously.
	 */
	public void beforeMangaListComplete() {
		currentAutoIncRating = ratingAutoIncStart;
	}

	public void endMangaListComplete() {
	}

	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters) {
		StringBuilder str = new StringBuilder();
		final int kBufferSize = 1024;
		char buff[] = new char[kBufferSize];
		while (true) {
			int n;
			try {
				n = reader.read(buff);
				if (n <= 0) {
					break;
				}
				str.append(buff, 0, n);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return getMangaComplete(str, mItem, chapters);
	}

	/**
	 * Downloads one catalog page with the request method from the template and turns each
	 * add_manga match into a new manga item. A failed download gives null.
	 */
	public ArrayList<BaseMangaItem> getMangaListComplete(String url) {
		setVarUrl(url);
		StringBuilder str = null;
		try {
			str = getStringFromUri(url, getListRequest.method);
		} catch (FileNotFoundException e) {
		}
		if (str == null) {
			return null;
		}
		// json_field is a slash-separated path into a JSON response. For "data/html" and
		// {"data":{"html":"<ul>…"}}, the loop descends into data, reaches the string, and parses
		// only that string. A path that ends on an object leaves the raw text in place, a
		// non-object step gives null, and a JSON parse error is printed and the raw text is used.
		if (getListRequest.jsonField != null) {
			String[] fields = getListRequest.jsonField.split("\\/");
			try {
				JSONObject obj = new JSONObject(str.toString());
				for (String f : fields) {
					Object o = obj.get(f);
					if (o instanceof String) {
						str = new StringBuilder((String) o);
						break;
					} else if (o instanceof JSONObject) {
						obj = (JSONObject) o;
					} else {
						return null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ArrayList<BaseMangaItem> list = new ArrayList<BaseMangaItem>();
		// reset must come before the next/get loop so matching starts at the beginning of this
		// page.
		addManga.reset(str);
		while (addManga.next(str)) {
			String link = addManga.getLink(str);
			String title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(addManga.getTitle(str)));
			String uniq = addManga.getUniq(str);
			// Entries without a link or a title are skipped and do not advance the rating counter.
			if (link == null || title == null) {
				continue;
			}
			BaseMangaItem manga = MangaItemFabric.makeMangaItem(this);
			manga.StartDate = System.currentTimeMillis();
			manga.parserId = parserId;
			manga.parserUri = getParserUri();
			manga.Title = title.trim();
			// The link is made absolute against the catalog URL before it is stored and before the
			// uniq fallback uses its page name.
			link = GlobalLinksUtils.getAbsolutTrueUrl(url, link);
			manga.setMangaLink(link);
			if (GlobalStringUtils.isEmpty(uniq)) {
				uniq = GlobalLinksUtils.getPageName(link, true);
			}
			manga.setUniq(uniq);
			if (ratingAutoInc != 0) {
				currentAutoIncRating += ratingAutoInc;
				manga.Rating = currentAutoIncRating;
			}
			list.add(manga);
		}
		return list;
	}

	/**
	 * Each extractor present in the template overwrites its field on mItem; the others leave it as
	 * it was. Chapters are then read from this page, or from a second page whose URL
	 * chapters_from_page extracts. Returns false only when that second page cannot be found or
	 * fetched.
	 */
	public Boolean getMangaComplete(StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters) {
		setVarUrl(mItem.getMangaLink());
		if (getTitle != null) {
			mItem.Title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getTitle.getValue(str)));
		}
		if (getAuthor != null) {
			mItem.Author = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getAuthor.getValue(str)));
		}
		if (getSummary != null) {
			mItem.Description = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(getSummary.getValue(str)));
		}
		if (getCover != null) {
			String cover = getCover.getValue(str);
			if (GlobalStringUtils.isNotEmpty(cover)) {
				// The cover is stored only when non-empty and is resolved against the manga link.
				mItem.ImageLink = GlobalLinksUtils.getAbsolutTrueUrl(mItem.getMangaLink(), cover);
			}
		}
		if (readDirection != null) {
			mItem.ReadIsRightToLeft = readDirection.get(str, 1) > 0;
		}
		if (statusDetector != null) {
			mItem.Status = statusDetector.get(str, 0);
		}
		if (getRating != null) {
			// Text that does not parse as an integer gives rating 0.
			mItem.Rating = GlobalTypeUtils.getIntDef(GlobalStringUtils.fromHtmlToString(getRating.getValue(str)), 0);
		}
		if (getIsMature != null) {
			mItem.Mature = getIsMature.detect(str) ? 1 : 0;
		}
		// When both add_genre and add_genres are set, only add_genre is used.
		if (addGenre != null || addGenres != null) {
			ArrayList<String> genres = null;
			if (addGenre != null) {
				genres = addGenre.getValues(str, 0);
			} else if (addGenres != null) {
				genres = new ArrayList<String>();
				addGenres.getValue(genres, str);
			}
			if (genres != null) {
				for (String g : genres) {
					addGenreFromString(mItem, g);
				}
			}
		}

		String link = mItem.getMangaLink();
		if (getChaptersFromPage != null) {
			link = getChaptersFromPage.getValue(str);
			// Cleared so that a missing link or a failed download returns false instead of parsing
			// the manga page for chapters.
			str = null;
			if (link != null) {
				try {
					str = getStringFromUri(link, null);
				} catch (FileNotFoundException e) {
					return false;
				}
			}
			if (str == null) {
				return false;
			}
		}
		getChaptersFromPage(link, str, mItem, chapters);
		return true;
	}

	/**
	 * Adds to mItem only chapters that getChapterBy does not find. Chapters are matched by title,
	 * link and a folder built from the manga directory plus the chapter's uniq, which falls back
	 * to the link's page name. New chapters are appended to mItem.Chapters, then dated, and the
	 * status is adjusted.
	 */
	void getChaptersFromPage(String url, StringBuilder str, BaseMangaItem mItem, ArrayList<String> chapters) {
		setVarUrl(url);
		long time = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();

		addChapter.reset(str);
		while (addChapter.next(str)) {
			String link = addChapter.getLink(str);
			String title = HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(addChapter.getTitle(str)));
			if (link == null || title == null) {
				continue;
			}
			String uniq = addChapter.getUniq(str);
			if (uniq == null) {
				uniq = GlobalLinksUtils.getPageName(link, true);
			}

			String folder = mItem.Directory + uniq;
			BaseChapterItem ch = null;
			// A known chapter may be stored under any corrected variant of its link. On a match
			// its stored link is updated to the link found on this page, made absolute.
			if (chapterLinkCorrector != null) {
				List<String> protoLink = getChapterLinks(link);
				for (String chapLink : protoLink) {
					ch = mItem.getChapterBy(title, chapLink, folder);
					if (ch != null) {
						ch.setLinkDir(GlobalLinksUtils.getAbsolutTrueUrl(url, link));
						break;
					}
				}
			} else {
				ch = mItem.getChapterBy(title, link, folder);
			}
			if (ch != null) {
				continue;
			}

			// Made absolute only after the lookup, which compares the link as it appeared on the
			// page.
			link = GlobalLinksUtils.getAbsolutTrueUrl(url, link);

			BaseChapterItem chItem = mItem.createChapterItem();
			chItem.setTitle(title);
			chItem.setLinkDir(link);
			chItem.setStoreDir(folder);
			mItem.Chapters.add(chItem);
			if (chaptersOrder) {
				ch_adds.add(chItem);
			} else {
				ch_adds.add(0, chItem);
			}
		}
		// Dates are the start time plus the position in ch_adds. For new chapters A, B and C at
		// time T with chaptersOrder true, they get T, T+1 and T+2; with it false, C gets T and A
		// gets T+2.
		int j = 0;
		for (int i = 0; i < ch_adds.size(); i++) {
			BaseChapterItem ch_item = ch_adds.get(i);
			ch_item.setDate(j + time);
			j++;
		}

		// status 0 is "unknown", 5 is "empty"
		if (mItem.Status == 0 && mItem.Chapters.size() == 0) {
			mItem.Status = 5;
		} else if (mItem.Status == 5 && mItem.Chapters.size() > 0) {
			mItem.Status = 0;
		}
	}

	@Override
	protected boolean getChapterCompleteFromString(final BaseChapterItem chItem, StringBuilder str) {

		setVarUrl(chItem.linkDir);

		// A local copy, so the add_images fallback affects only this chapter and not the field
		// used for later ones.
		boolean pageImages = this.pageImages;
		if (imageUrl != null) {
			String url = imageUrl.getValue(str);
			// The second request carries XMLHttpRequest-style headers, a Host taken from the
			// parser's host and the chapter link as Referer.
			String s = GlobalLinksUtils.getStringFromUri(url, new GlobalLinksUtils.OnStreamContentListener() {
				@Override
				public void setRequests(URLConnection conn) {
					HttpURLConnection httpConnection = (HttpURLConnection) conn;
					httpConnection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
					httpConnection.setRequestProperty("Host", GlobalLinksUtils.getUrlHostName(host));
					httpConnection.setRequestProperty("Referer", chItem.linkDir);
					httpConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				}

				@Override
				public boolean correctContentType(String type) {
					// Accepts any content type, so the response is never rejected for its type.
					return true;
				}
			});
			if (s == null) {
				return false;
			}
			str = new StringBuilder(s);
		}

		String linkPrefix = null;
		String linkSufix = null;
		ArrayList<String> pages = new ArrayList<String>();
		if (addPages != null) {
			addPages.getValue(pages, str);
		} else if (addPage != null) {
		}
		// The prefix and suffix are extracted only in the non-image branch, so image links from
		// add_images are used as extracted.
		if (pages.size() == 0 && addImages != null) {
			pageImages = true;
			addImages.getValue(pages, str);
		} else {
			if (pageLinkPrefix != null) {
				linkPrefix = pageLinkPrefix.getValue(str);
			}
			if (pageLinkSufix != null) {
				linkSufix = pageLinkSufix.getValue(str);
			}
		}

		boolean success = true;
		// Indexes refer to the full extracted list. With five pages and both removal flags set,
		// pages 1 to 3 are added; with one page and either flag set, none is added.
		for (int i = 0; i < pages.size(); i++) {
			if (removeFirstPage && i == 0) {
				continue;
			}
			if (removeLastPage && i == pages.size() - 1) {
				continue;
			}
			String page = pages.get(i);
			String s = page;
			if (linkPrefix != null) {
				s = linkPrefix + s;
			}
			if (linkSufix != null) {
				s = s + linkSufix;
			}
			// Resolved against the chapter link. Image links go into the first addPage argument
			// and page links into the second.
			s = GlobalLinksUtils.getAbsolutTrueUrl(chItem.linkDir, s);
			if (pageImages) {
				chItem.addPage(s, "");
			} else {
				chItem.addPage("", s);
			}
		}
		return success;
	}

	@Override
	protected String getPageImageFromString(StringBuilder str, String pageLink) {
		String s = null;
		if (getImage != null) {
			setVarUrl(pageLink);
			String image = getImage.getValue(str);
			if (image != null) {
				s = GlobalLinksUtils.getAbsolutTrueUrl(pageLink, image);
			}
		}
		return s;
	}

	@Override
	public String getPageItemSecondHalf(String link) {
		return secondHalfPageReplacer == null ? null : secondHalfPageReplacer.replaceIfNeeded(link);
	}

	/**
	 * Overwrites all five shared variables, so extractors always see the most recently set URL. It
	 * must run before any extraction that refers to these variables.
	 */
	void setVarUrl(String url) {
		String page = GlobalLinksUtils.getPageName(url, true);
		GetEnvironment.getEnvironment.setVar(VAR_URL, url);
		GetEnvironment.getEnvironment.setVar(VAR_HOST, GlobalLinksUtils.getUrlHostName(url));
		GetEnvironment.getEnvironment.setVar(VAR_PATH, GlobalLinksUtils.getPath(url));
		GetEnvironment.getEnvironment.setVar(VAR_PAGE, page);
		GetEnvironment.getEnvironment.setVar(VAR_PAGENAME, GlobalFilesUtils.getFileName(page));
	}

	/**
	 * Makes two stream attempts, pausing 500 ms after each one that yields null, then reads the
	 * body as UTF-8 in 512-char chunks. A FileNotFoundException is passed on to the caller; every
	 * other failure gives null. The stream is closed in all cases.
	 */
	public static StringBuilder getStringFromUri(String uri, String method) throws FileNotFoundException {
		InputStream in = null;
		try {
			for (int i = 0; i < 2; i++) {
				in = getStreamFromUri(uri, method);
				if (in == null) {
					Thread.sleep(500);
				} else {
					break;
				}
			}
			if (in == null) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			final int kBufferSize = 512;
			char buff[] = new char[kBufferSize];
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while (true) {
				int n = reader.read(buff);
				if (n < 0) {
					break;
				}
				builder.append(buff, 0, n);
			}
			return builder;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (MalformedURLException e) {
			System.out.println("Error! Can't download url: " + uri);
			e.printStackTrace();
		} catch (InterruptedException e) {
		} catch (IOException e) {
			System.out.println("Error! Can't download url: " + uri);
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Opens an HTTP connection with optional method, 30-second connect and read timeouts and fixed
	 * headers, then lets the shared text listener add headers and accept or reject the content
	 * type. A rejected type disconnects and gives null.
	 */
	public static InputStream getStreamFromUri(String uri, String method) throws FileNotFoundException {
		InputStream stream = null;
		try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn != null) {
				if (method != null) {
					conn.setRequestMethod(method);
				}
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				GlobalLinksUtils.onTextContentTypelistener.setRequests(conn);
				if (GlobalLinksUtils.onTextContentTypelistener.correctContentType(conn.getContentType())) {
					stream = GlobalLinksUtils.getInputEncoding(conn);
				} else conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// HttpURLConnection raises FileNotFoundException for a missing resource. It is
			// rethrown so callers can tell a missing page apart from other errors, which are
			// printed and give null.
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			} else {
				e.printStackTrace();
			}
		}
		return stream;
	}

}
