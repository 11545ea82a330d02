/*
 * Base for one manga entry holding metadata, genres and an ordered chapter list, with setters that
 * raise a modify flag the same way the chapter class does. Subclasses supply createChapterItem,
 * which chapter cloning relies on. Genres are persisted as comma-joined enum ordinals and parsed
 * back by ordinal. Previous and next chapter lookups go by list position, so results depend on the
 * current order, e.g. after sortChapters. setMangaLink keeps mhash in step with the link, and
 * chapters derive their own hashes from it.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.welvovan.common.AlphanumComparator;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public abstract class BaseMangaItem
{

	public static final int MANGA_STATUS_COMPLETE= 2;
	public static final int MANGA_STATUS_EMPTY= 5;
	public static final int MANGA_STATUS_LICENSED= 4;
	public static final int MANGA_STATUS_ONGOING= 1;
	public static final int MANGA_STATUS_SINGLE= 3;
	public static final int MANGA_STATUS_UNKNOWN= 0;

	public static String TAG="MangaItem";

	/**
	 * Orders chapters ascending by date; both dates are unboxed, so a null date throws
	 * NullPointerException.
	 */
	public static final Comparator<BaseChapterItem> chaptersComparatorByDate= new Comparator<BaseChapterItem>()
			{
				@Override
				public int compare(BaseChapterItem o1, BaseChapterItem o2)
				{
					Long d1= o1.date;
					Long d2= o2.date;
					return d1.compareTo(d2);
				}
			};

	/**
	 * Orders chapters by title through AlphanumComparator; sortChapters uses the date comparator
	 * instead.
	 */
	public static final Comparator<BaseChapterItem> chaptersComparatorByNature= new Comparator<BaseChapterItem>()
			{
				@Override
				public int compare(BaseChapterItem o1, BaseChapterItem o2)
				{
					return AlphanumComparator.compareStrings(o1.title, o2.title);
				}
			};

	protected boolean modify= false;

	public long id= Long.MAX_VALUE;
	public String ParserTitle= "";
	public String Tag="";
	public String Title= "";
	public String Author= "";
	public String Description= "";
	public String Directory= "";
	public String ImageLink="";
	/**
	 * Protected so that changes go through setMangaLink, which keeps mhash in step; assign copies
	 * the link directly together with its mhash.
	 */
	protected String MangaLink= "";
	public String Uniq= "";
	public long StartDate= 0;
	public long LastUpdate= 0;
	public int Mature= 0;
	public int Rating= 0;
	public int Status= 0;
	public boolean ReadIsRightToLeft= true;
	public ArrayList<MangaGenre> GenreList= new ArrayList<>();
	public ArrayList<BaseChapterItem> Chapters= new ArrayList<>();
	public int newChapterCount= 0;
	public String mhash;
	public String dependentLink;

	public long parserId;
	public String parserUri;

	public Boolean getModify()
	{
		return modify;
	}
	public void setNoModify()
	{
		this.modify= false;
	}

	abstract public BaseChapterItem createChapterItem();

	protected String getFromHtml(String s)
	{
		return ParserClass.htmlToText(s);
	}
	public void setTitle(String title)
	{
		if (title != null)
		{
			this.Title= getFromHtml(title);
			modify= true;
		}
	}
	public void setAuthor(String author)
	{
		if (author != null)
		{
			this.Author= getFromHtml(author);
			// The parenthesis check looks at the raw argument, not at the converted text it then
			// strips.
			if (author.contains("("))
				this.Author= GlobalStringUtils.removeBraces(this.Author, true).trim(); // strip text in parentheses
			modify= true;
		}
	}
	public void setDescription(String description)
	{
		if (description != null)
		{
			this.Description= getFromHtml(description);
			modify= true;
		}
	}
	public void setDirectory(String dir)
	{
		this.Directory= dir;
		modify= true;
	}
	public void setImageLink(String link)
	{
		this.ImageLink= link;
		modify= true;
	}
	public String getImageFile()
	{
		// An SD-card manga with a non-empty, non-http image link uses that link as a local file;
		// otherwise the cover is Directory plus "logo.jpg", so Directory needs a trailing
		// separator, e.g. "manga/" gives "manga/logo.jpg".
		if (this.parserId == ParserSDCard.ID && !GlobalStringUtils.isEmpty(this.ImageLink) && !this.ImageLink.startsWith("http"))
			return this.ImageLink;
		else return this.Directory+"logo.jpg";
	}
	public String getMangaLink()
	{
		return MangaLink;
	}
	public void setMangaLink(String mangaLink)
	{
		// mhash is recomputed on first use or when the link changes, so setting the same link
		// again keeps the existing hash.
		if (this.mhash == null || !this.MangaLink.equals(mangaLink))
			this.mhash= HashHelper.getMHash2(mangaLink);
		this.MangaLink= mangaLink;
		modify= true;
	}
	public void setUniq(String uniq)
	{
		this.Uniq= uniq;
		modify= true;
	}
	public void setStartDate(Long date)
	{
		this.StartDate= date;
		modify= true;
	}
	public void setLastUpdate(Long date)
	{
		this.LastUpdate= date;
		modify= true;
	}
	public void setMature(Integer mature)
	{
		this.Mature= mature;
		modify= true;
	}
	public void setRating(Integer rating)
	{
		this.Rating= rating;
		modify= true;
	}
	public void setStatus(Integer status)
	{
		this.Status= status;
		modify= true;
	}
	public void setReadingIsRightToLeft(Boolean isRight)
	{
		this.ReadIsRightToLeft= isRight;
		modify= true;
	}
	public String getGenreLine()
	{
		return getGenreStringFromList(this.GenreList);
	}
	public void setGenreLine(String lineGenre)
	{
		setGenresListFromStr(this.GenreList, lineGenre);
		modify= true;
	}
	/**
	 * Genres are written as ordinals, e.g. Action and Comedy become "0,3".
	 */
	static public String getGenreStringFromList(ArrayList<BaseMangaItem.MangaGenre> genreList)
	{
		StringBuilder genreStr= new StringBuilder();
		for (BaseMangaItem.MangaGenre genre : genreList)
		{
			if (genreStr.length() > 0) genreStr.append(",");
			genreStr.append(String.valueOf(genre.ordinal()));
		}
		return genreStr.toString();
	}
	/**
	 * Unknown, non-numeric and out-of-range entries are skipped and duplicates are dropped, e.g.
	 * "3,x,3,99" yields only Comedy; a null line throws.
	 */
	static public void setGenresListFromStr(ArrayList<BaseMangaItem.MangaGenre> genreList, String lineGenre)
	{
		genreList.clear();
		for (String sg : lineGenre.split(","))
		{
			MangaGenre g= getMangaGenreFromString(sg);
			if (g == null || genreList.contains(g))
				continue;
			genreList.add(g);
		}
	}
	public void clearGenreList()
	{
		this.GenreList.clear();
		modify= true;
	}
	public void addGenre(BaseMangaItem.MangaGenre s)
	{
		if (s != null && GenreList.indexOf(s) < 0)
		{
			this.GenreList.add(s);
			modify= true;
		}
	}
	public BaseMangaItem.MangaGenre getGenreItem(int index)
	{
		return this.GenreList.get(index);
	}
	public boolean containGenre(BaseMangaItem.MangaGenre genre)
	{
		return this.GenreList.indexOf(genre) >= 0;
	}

	/**
	 * Ordinals are the stored form, so inserting or reordering constants would change the meaning
	 * of saved genre lines.
	 */
	public enum MangaGenre
	{
		Action,
		Adult,
		Adventure,
		Comedy,
		Doujinshi,
		Drama,
		Ecchi,
		Fantasy,
		GenderBender,
		Harem,
		Historical,
		Horror,
		Josei,
		Magic,
		MartialArts,
		Mecha,
		Mystery,
		OneShot,
		Psychological,
		Romance,
		SchoolLife,
		SciFi,
		Seinen,
		Shoujo,
		ShoujoAi,
		Shounen,
		ShounenAi,
		SliceOfLife,
		Sports,
		Supernatural,
		Tragedy,
		Yaoi,
		Yuri
	}
	//Chapters
	public BaseChapterItem getChapterById(long chapterId)
	{
		for (BaseChapterItem chi : Chapters)
			if (chi.id == chapterId)
				return chi;
		return null;
	}
	public int NewChapterCount()
	{
		return this.newChapterCount;
	}

	/**
	 * Copies fields directly, so modify stays unchanged; Chapters, newChapterCount, ParserTitle,
	 * Tag and dependentLink are not copied, and a null argument does nothing.
	 */
	public void assign(BaseMangaItem mi)
	{
		if (mi != null)
		{
			this.id= mi.id;
			this.parserId= mi.parserId;
			this.parserUri= mi.parserUri;
			this.Title= mi.Title;
			this.Author= mi.Author;
			this.Description= mi.Description;
			this.Directory= mi.Directory;
			this.MangaLink= mi.MangaLink;
			this.StartDate= mi.StartDate;
			this.LastUpdate= mi.LastUpdate;
			this.Mature= mi.Mature;
			this.Rating= mi.Rating;
			this.Status= mi.Status;
			this.Uniq= mi.Uniq;
			this.ImageLink= mi.ImageLink;
			this.mhash= mi.mhash;
			this.ReadIsRightToLeft= mi.ReadIsRightToLeft;

			this.GenreList.clear();
			this.GenreList.addAll(mi.GenreList);
		}
	}
	public void Remove()
	{
		GlobalFilesUtils.deleteDirectory(new File(this.Directory));
	}
	public boolean HasChapter(String chapterTitle)
	{
		for (BaseChapterItem ci : this.Chapters)
			if (ci.title.equals(chapterTitle))
				return true;
		return false;
	}
	/**
	 * chapterTitle is not used in the lookup; matching is done by link or by store directory.
	 */
	public BaseChapterItem getChapterBy(String chapterTitle, String chapterLink, String chapterDir)
	{
		return getChapterFromList(this.Chapters, chapterLink, chapterDir);
	}
	private int getChapterIndex(long chapterId)
	{
		for (int i= 0; i < this.Chapters.size(); i++)
		{
			BaseChapterItem chapterItem= this.Chapters.get(i);
			if (chapterItem.id == chapterId)
				return i;
		}
		return -1;
	}
	public BaseChapterItem getPrevChapter(long chapterId)
	{
		int n= getChapterIndex(chapterId);
		// n <= 0 covers both a chapter that is not found (-1) and the first chapter, which has no
		// predecessor.
		if (n <= 0)
			return null;
		return this.Chapters.get(n-1);
	}
	public BaseChapterItem getNextChapter(long chapterId)
	{
		int n= getChapterIndex(chapterId);
		if (n < 0 || n+1 >= this.Chapters.size())
			return null;
		return this.Chapters.get(n+1);
	}

	public void sortChapters()
	{
		Collections.sort(this.Chapters, chaptersComparatorByDate);
	}

	public static MangaGenre getMangaGenreFromString(String genre)
	{
		int i;
		MangaGenre ret= null;

		genre= genre.toLowerCase().trim();

		try
		{
			// Only numeric ordinals are accepted, e.g. " 3 " gives Comedy; a name such as "comedy"
			// fails parseInt and yields null.
			i= Integer.parseInt(genre);
			if (i >= 0 && i < MangaGenre.values().length)
				ret= MangaGenre.values()[i];
		}
		catch (NumberFormatException ex)
		{
		}

		return ret;
	}

	public static BaseChapterItem getChapterFromList(ArrayList<BaseChapterItem> chapters, String chapterLink, String chapterDir)
	{
		// The directory gets a trailing slash because setStoreDir always stores storeDir that way;
		// the first chapter matching either the link or the directory wins.
		String dir= GlobalLinksUtils.addPathSlash(chapterDir);
		for (BaseChapterItem ci : chapters)
			if (ci.linkDir.equals(chapterLink) || ci.storeDir.equals(dir))
				return ci;
		return null;
	}

	public static BaseChapterItem getChapterWithChangedUri(ArrayList<BaseChapterItem> list, String uri, String chapterName)
	{
		// Returns the first chapter whose title matches but whose link differs from uri.
		for (BaseChapterItem ci : list)
			if (ci.title.equals(chapterName) && !ci.linkDir.equals(uri))
				return ci;
		return null;
	}
	public static String makeHash(String uri)
	{
		String ret;
		String host;
		String path;
		//md5 uri
		int n= uri.indexOf("://");
		if (n < 0)
		{
			host= "";
			ret= GlobalStringUtils.md5Hex(uri);
		}
		else
		{
			int n2= uri.indexOf('/', n+3);
			if (n2 < 0)
			{
				host= "";
				ret= GlobalStringUtils.md5Hex(uri);
			}
			else
			{
				int n3= uri.lastIndexOf('.', n2);
				if (n3 > n+3)
					host= uri.substring(n + 3, n3);
				else host= "";
				path= uri.substring(n2);
				if (path.contains("//"))
					path= path.replace("//", "/");
				ret= GlobalStringUtils.md5Hex(host+path);
			}
		}

		return ret;
	}
}
