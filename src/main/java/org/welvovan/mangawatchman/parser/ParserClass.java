package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.MangaItems;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.test.MangaTestTemplate;

/**
 * Base of every site, template and storage parser: the text helpers the parsers share and the
 * fetch pipeline (manga page, chapter page, reader page) with the hooks the parsers fill in.
 */
public abstract class ParserClass {

	public interface MangaItemCreator {
		BaseMangaItem createMangaItem(ParserClass parser);
	}

	/**
	 * Key/value store the platform gives the parsers for their settings.
	 */
	public interface PropertiesWrapper {
		void setValue(String id, String value);

		void setValue(String id, boolean value);

		void setValue(String id, long value);

		void setValue(String id, int value);

		String getValue(String id, String value);

		boolean getValue(String id, boolean value);

		int getValue(String id, int value);

		long getValue(String id, long value);
	}

	static final String TAG = "ParserClass";

	public static String RootDirectory;
	public static String AppDirectory = "MangaWatcher/";
	/** When a direct fetch fails, try again through the YQL proxy. */
	public static boolean useYQLProxy = false;
	/** Lets setCookieContent add the default browser headers. */
	public static boolean allowSetCookieContent = true;
	public static PropertiesWrapper propertiesWrapper;
	public static long LastGetChapterComplete = 0;
	/** Lower-case suffixes of the page images. */
	public static final String[] SUPPORTED_FILES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	public String title;
	public String host;
	public String hostDump;
	public long parserId;
	public int imageId;
	public boolean unlocked = false;
	public boolean isHidden = false;
	public boolean isAdultContent = false;
	public boolean useTwoHalfePage = false;
	public boolean canSync = true;
	public HashSet<BaseMangaItem.MangaGenre> usingGenres = new HashSet<BaseMangaItem.MangaGenre>();
	public boolean deleted = false;
	public String deletedMessage;
	public boolean useRatingSort = true;
	public String searchTitleString = "";
	public String searchLangString = "";
	public String publicCatalog;
	public String directoryName;
	/** Download link of the catalogue dump, a stream of length-delimited ProtoManga messages. */
	public String catalogUri;
	protected String dumpFilename;
	protected String chapterUriPostfix = "";
	protected String mangaUriPostfix = "";
	protected boolean needTitleSet = false;
	protected boolean saveURLPercentSymbol = false;
	protected boolean allowYQLProxy = true;
	protected boolean external = false;

	/**
	 * catalog is where the catalogue dump comes from and directory the storage folder. coverHost,
	 * the base of relative cover links in the dump, is not needed here.
	 */
	public ParserClass(String title, String catalog, String directory, String host, String coverHost, long parserId, int imageId) {
		this(title, GlobalLinksUtils.getPageName(directory), host, parserId, imageId);
		catalogUri = catalog;
		dumpFilename = GlobalLinksUtils.getPageName(catalog);
	}

	public ParserClass(String title, String directoryName, String host, long parserId, int imageId) {
		this.title = title;
		this.directoryName = directoryName;
		this.dumpFilename = directoryName + ".p";
		this.host = host != null ? host : "";
		this.hostDump = this.host;
		this.parserId = parserId;
		this.imageId = imageId;
		initSearchFields();
	}

	// ------------------------------------------------------------------ text helpers

	/**
	 * From index from, finds uniq, then token1 at or after it, and returns the trimmed text up to
	 * the next token2. Null if any of them is missing.
	 */
	public static String getLineValueSB(StringBuilder text, String uniq, String token1, String token2, int from) {
		return text == null ? null : GlobalStringUtils.getLineValue(text, uniq, token1, token2, from, 0);
	}

	public static String getLineValue(String line, String uniq, String token1, String token2) {
		return line == null ? null : getLineValueSB(new StringBuilder(line), uniq, token1, token2, 0);
	}

	/**
	 * Like getLineValue, but token1 is searched after the end of uniq.
	 */
	public static String getLineValueAfterUniq(String line, String uniq, String token1, String token2) {
		int i = line == null ? -1 : line.indexOf(uniq);
		return i < 0 ? null : getLineValue(line.substring(i + uniq.length()), token1, token1, token2);
	}

	public static void getPagesList(StringBuilder text, ArrayList<String> pages, String lineBefore, String token1, String token2, String end, String prefix, String postfix) {
		getPagesList(text, pages, lineBefore, token1, token2, end, prefix, postfix, 0);
	}

	/**
	 * After lineBefore (from index from) and up to end, adds every token1...token2 value as
	 * prefix + value + postfix. A null lineBefore starts at from, a null or missing end runs to the
	 * end of the text.
	 */
	protected static void getPagesList(StringBuilder text, ArrayList<String> pages, String lineBefore, String token1, String token2, String end, String prefix, String postfix, int from) {
		int index = lineBefore == null ? Math.max(from, 0) : text.indexOf(lineBefore, from);
		if (index < 0)
			return;
		int last = end == null ? -1 : text.indexOf(end, index);
		if (last < 0)
			last = text.length();
		while ((index = text.indexOf(token1, index)) >= 0 && index < last) {
			index += token1.length();
			int i2 = text.indexOf(token2, index);
			if (i2 < 0 || i2 > last)
				break;
			pages.add(prefix + text.substring(index, i2) + postfix);
			index = i2 + token2.length();
		}
	}

	/**
	 * Text of the title tag in line, cut after before and before after. Null when the tag or a
	 * given cut mark is missing.
	 */
	protected String getFromTitle(String line, String before, String after) {
		int i = line == null ? -1 : line.indexOf("<title>");
		if (i < 0)
			return null;
		i += 7;
		int end = line.indexOf("</title>", i);
		String s = line.substring(i, end < 0 ? line.length() : end);
		if (before != null) {
			i = s.indexOf(before);
			if (i < 0)
				return null;
			s = s.substring(i + before.length());
		}
		if (after != null) {
			i = s.indexOf(after);
			if (i < 0)
				return null;
			s = s.substring(0, i);
		}
		return htmlToText(s).trim();
	}

	protected String getFromTitleSB(StringBuilder text, String before, String after) {
		int i = text.indexOf("<title>");
		if (i < 0)
			return null;
		int end = text.indexOf("</title>", i);
		return getFromTitle(text.substring(i, end < 0 ? text.length() : end + 8), before, after);
	}

	public static String htmlToText(String html) {
		return HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(html));
	}

	public static String getPageName(String link) {
		return GlobalLinksUtils.getPageName(link);
	}

	public static String getAbsolutLink(String link, String host) {
		return GlobalLinksUtils.getAbsolutLink(link, host);
	}

	/** Parser language code, ISO code, words that name the language in a search. */
	static final String[][] LANGUAGES = {
			{ "EN", "en", "english" },
			{ "RU", "ru", "русском russian" },
			{ "SPA", "es", "español spanish" },
			{ "POR", "pt", "português portuguese" },
			{ "GER", "de", "deutsch german" },
			{ "FR", "fr", "français french" },
			{ "IT", "it", "italiano italian" },
			{ "TUR", "tr", "türkçe türk turkish" },
			{ "IND", "in", "indonesia indonesian" },
			{ "VIE", "vi", "việt vietnamese" },
			{ "ARA", "ar", "العربية arabic" },
			{ "HUN", "hu", "hungarian" } };

	static String[] getLang(String lang) {
		for (String[] l : LANGUAGES)
			if (l[0].equalsIgnoreCase(lang) || l[1].equalsIgnoreCase(lang))
				return l;
		return null;
	}

	public static String langToLanguageCode(String lang) {
		String[] l = getLang(lang);
		return l != null ? l[1] : lang == null ? null : lang.toLowerCase();
	}

	/**
	 * Rank of a language in the catalogue list; unknown languages come after the known ones.
	 */
	public static int getLangIndex(String lang) {
		int i = 0;
		while (i < LANGUAGES.length && !LANGUAGES[i][0].equals(lang))
			i++;
		return i;
	}

	protected static void log(int level, String tag, String msg) {
		(level == 0 ? System.err : System.out).println(tag + ": " + msg);
	}

	protected StringBuilder getReaderToStringBuilder(BufferedReader reader) {
		StringBuilder str = new StringBuilder();
		try {
			readInto(reader, str);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	private static StringBuilder readInto(BufferedReader reader, StringBuilder str) throws IOException {
		char[] buff = new char[4096];
		int n;
		while ((n = reader.read(buff)) > 0)
			str.append(buff, 0, n);
		return str;
	}

	protected InputStream getInputEncoding(HttpURLConnection connection) throws IOException {
		return GlobalLinksUtils.getInputEncoding(connection);
	}

	/**
	 * Called for every raw line of a manga page: takes the cover from an og:image meta tag.
	 */
	protected void mangaComleteReadLine(BaseMangaItem mItem, String line, BufferedReader reader) throws IOException {
		if (line.contains("og:image")) {
			String cover = getLineValue(line, "og:image", "content=\"", "\"");
			if (GlobalStringUtils.isNotEmpty(cover))
				mItem.setImageLink(getAbsolutLink(cover, host));
		}
	}

	// Site genre names (normalised: lower case, letters only) that differ from the enum names.
	static final String GENRE_ALIASES = "Action:accion,acao,azione,aksi,aksiyon,боевик,экшен;Adult:mature,smut,adulto,длявзрослых;"
			+ "Adventure:aventura,avventura,abenteuer,petualangan,macera,приключения;Comedy:comedia,commedia,komedi,komödie,comédie,комедия;"
			+ "Drama:драма;Ecchi:этти;Fantasy:fantasia,fantasía,fantasi,fantastique,фэнтези;GenderBender:гендернаяинтрига;Harem:гарем;"
			+ "Historical:historico,histórico,storico,history,история,исторический;Horror:terror,horreur,korku,ужасы;Magic:magia,magie,магия;"
			+ "MartialArts:artesmarciales,боевыеискусства;Mecha:меха;Mystery:misterio,mistero,mystère,мистика;OneShot:сингл;"
			+ "Psychological:psicologico,psicológico,психология;Romance:romantico,romántico,romantik,romantique,романтика;"
			+ "SchoolLife:school,escolar,vidaescolar,школа;SciFi:sciencefiction,cienciaficcion,cienciaficción,научнаяфантастика;"
			+ "Seinen:сэйнэн,сейнен;Shoujo:shojo,сёдзё,сёдзе;ShoujoAi:shojoai,сёдзёай;Shounen:shonen,сёнэн,сёнен;ShounenAi:shonenai,сёнэнай;"
			+ "SliceOfLife:повседневность;Sports:sport,deportes,esportes,спорт;Supernatural:sobrenatural,surnaturel,сверхъестественное;"
			+ "Tragedy:tragedia,tragédie,трагедия;Yaoi:яой;Yuri:юри;Doujinshi:додзинси";
	static final HashMap<String, BaseMangaItem.MangaGenre> GENRES = new HashMap<String, BaseMangaItem.MangaGenre>();
	static {
		for (BaseMangaItem.MangaGenre g : BaseMangaItem.MangaGenre.values())
			GENRES.put(g.name().toLowerCase(), g);
		for (String s : GENRE_ALIASES.split(";")) {
			String[] kv = s.split(":");
			for (String alias : kv[1].split(","))
				GENRES.put(alias, BaseMangaItem.MangaGenre.valueOf(kv[0]));
		}
	}

	static BaseMangaItem.MangaGenre getGenre(String genre) {
		return genre == null ? null : GENRES.get(htmlToText(genre).toLowerCase().replaceAll("[^\\p{L}]", ""));
	}

	protected void addGenreFromString(BaseMangaItem mItem, String genre) {
		mItem.addGenre(getGenre(genre));
	}

	protected void addGenreFromString(ArrayList<BaseMangaItem.MangaGenre> list, String genre) {
		BaseMangaItem.MangaGenre g = getGenre(genre);
		if (g != null && !list.contains(g))
			list.add(g);
	}

	/**
	 * The lower-case words a library search matches this parser by: its title and site name, and
	 * the names of its language.
	 */
	protected void initSearchFields() {
		String site = GlobalLinksUtils.getSiteNameFixed(host);
		searchTitleString = ((title != null ? title : "") + " " + (site != null ? site : "")).toLowerCase();
		String[] l = getLang(getLanguage());
		searchLangString = l != null ? l[2] : "";
	}

	// ------------------------------------------------------------------ parser properties

	public String getParserUri() {
		return String.valueOf(parserId);
	}

	public String getPublicCatalog() {
		return publicCatalog;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public String getLanguage() {
		return "";
	}

	public String getEncoding() {
		return "UTF-8";
	}

	public MangaTestTemplate getTestTemplate() {
		return null;
	}

	public void setCookieContent(HttpURLConnection httpConnection) {
		if (allowSetCookieContent)
			httpConnection.setRequestProperty("User-Agent", GlobalLinksUtils.CHROME_USER_AGENT);
	}

	public void setCookieContentForChapter(HttpURLConnection httpConnection, BaseChapterItem chItem) {
		setCookieContent(httpConnection);
	}

	public URL getMangaURL(BaseMangaItem mItem) throws MalformedURLException {
		return new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, mItem.getMangaLink() + (mangaUriPostfix != null ? mangaUriPostfix : "")));
	}

	public URL getChapterURL(BaseChapterItem chItem) throws MalformedURLException {
		return new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, chItem.linkDir + (chapterUriPostfix != null ? chapterUriPostfix : "")));
	}

	// ------------------------------------------------------------------ hooks

	protected abstract Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters);

	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, StringBuilder text, ArrayList<String> chapters) {
		return false;
	}

	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder text) {
		return false;
	}

	protected String getPageImageFromString(StringBuilder text, String pageLink) {
		return null;
	}

	protected MangaItems GetMangaListFromString(BufferedReader reader) {
		return null;
	}

	protected void afterMangaComplete(BaseMangaItem mItem) {
	}

	public String getPageItemSecondHalf(String imageLink) {
		return null;
	}

	// ------------------------------------------------------------------ fetch pipeline

	HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		conn.setReadTimeout(GlobalLinksUtils.TIMEOUT_CONNECTION);
		return conn;
	}

	/**
	 * Body of an answered request, decoded with getEncoding(); null unless the status is 200.
	 */
	BufferedReader getReader(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			log(0, TAG, "Response " + conn.getResponseCode() + " for " + conn.getURL());
			return null;
		}
		return new BufferedReader(new InputStreamReader(getInputEncoding(conn), getEncoding()));
	}

	/**
	 * Reads the manga page and fills the manga. removed receives the chapters that moved to another
	 * link (the moved chapter comes back as a new one and keeps the old one's state).
	 */
	public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed) {
		boolean result = false;
		BufferedReader reader = null;
		try {
			HttpURLConnection conn = openConnection(getMangaURL(mItem));
			setCookieContent(conn);
			reader = getReader(conn);
			if (reader != null)
				result = getMangaCompleteProc(mItem, removed, reader);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
		if (!result && useYQLProxy && allowYQLProxy)
			result = YQLHelper.getMangaComplete(this, mItem, removed);
		return result;
	}

	/**
	 * Parses an open manga page. New chapters without a date get the fetch time; on the first
	 * fetch every chapter is marked oldest, so only later ones count as new. False when the manga
	 * has no chapters.
	 */
	boolean getMangaCompleteProc(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed, BufferedReader reader) throws IOException {
		long time = System.currentTimeMillis();
		needTitleSet = GlobalStringUtils.isEmpty(mItem.Title);
		ArrayList<BaseChapterItem> old = new ArrayList<BaseChapterItem>(mItem.Chapters);
		Boolean ok = getMangaCompleteFromString(mItem, reader, new ArrayList<String>());
		if (ok == null || !ok)
			return false;
		afterMangaComplete(mItem);
		if (mItem.Chapters.size() == 0)
			return false;

		for (BaseChapterItem ch : mItem.Chapters) {
			if (old.contains(ch))
				continue;
			BaseChapterItem moved = removed == null ? null : BaseMangaItem.getChapterWithChangedUri(old, ch.linkDir, ch.title);
			if (moved != null && !removed.contains(moved)) {
				removed.add(moved);
				ch.setDate(moved.date);
				ch.setRead(moved.isRead);
				ch.setOldest(moved.isOldest);
			} else if (ch.date == 0)
				ch.setDate(time);
		}
		if (mItem.StartDate == 0) {
			mItem.setStartDate(time);
			for (BaseChapterItem ch : mItem.Chapters)
				ch.setOldest(true);
		}
		mItem.setLastUpdate(time);
		mItem.sortChapters();
		return true;
	}

	/**
	 * Fills the chapter's pages from its page. True when at least one page was found.
	 */
	public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
		LastGetChapterComplete = System.currentTimeMillis();
		chItem.clearPages();
		boolean result = false;
		BufferedReader reader = null;
		try {
			HttpURLConnection conn = openConnection(getChapterURL(chItem));
			if (mangaLink != null)
				conn.setRequestProperty("Referer", mangaLink);
			setCookieContentForChapter(conn, chItem);
			reader = getReader(conn);
			if (reader != null)
				result = getChapterCompleteFromString(chItem, readInto(reader, new StringBuilder())) && chItem.pages.size() > 0;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
		if (!result && useYQLProxy && allowYQLProxy)
			result = YQLHelper.getChapterComplete(this, chItem);
		return result;
	}

	/**
	 * Image link of a reader page, or null.
	 */
	public String getChapterPageImage(String pageLink) {
		BufferedReader reader = null;
		try {
			HttpURLConnection conn = openConnection(new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, pageLink)));
			setCookieContent(conn);
			reader = getReader(conn);
			if (reader != null)
				return getPageImageFromString(readInto(reader, new StringBuilder()), pageLink);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(reader);
		}
		return null;
	}

	/**
	 * The catalogue from the local dump file, downloaded again from catalogUri when asked or when
	 * missing. Null when there is none.
	 */
	public ArrayList<MangaProtos.ProtoManga> getLightMangaList(boolean forceDownload) {
		File dump = new File(RootDirectory, dumpFilename);
		if ((forceDownload || !dump.exists()) && catalogUri != null && catalogUri.startsWith("http")) {
			InputStream in = GlobalLinksUtils.getStreamFromUri(catalogUri, null);
			if (in != null) {
				File tmp = new File(dump.getPath() + ".tmp");
				FileOutputStream out = null;
				try {
					GlobalFilesUtils.createDirIfNotExist(dump.getAbsoluteFile().getParent());
					out = new FileOutputStream(tmp);
					GlobalFilesUtils.copy(in, out);
					out.close();
					dump.delete();
					tmp.renameTo(dump);
				} catch (IOException e) {
					e.printStackTrace();
					tmp.delete();
				} finally {
					GlobalFilesUtils.closeQuietly(out);
					GlobalFilesUtils.closeQuietly(in);
				}
			}
		}
		if (!dump.exists())
			return null;

		ArrayList<MangaProtos.ProtoManga> list = new ArrayList<MangaProtos.ProtoManga>();
		InputStream in = null;
		try {
			in = new FileInputStream(dump);
			MangaProtos.ProtoManga m;
			while ((m = MangaProtos.ProtoManga.parseDelimitedFrom(in)) != null) {
				list.add(m);
				for (int g : m.getGenresList())
					if (g >= 0 && g < BaseMangaItem.MangaGenre.values().length)
						usingGenres.add(BaseMangaItem.MangaGenre.values()[g]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GlobalFilesUtils.closeQuietly(in);
		}
		return list;
	}
}
