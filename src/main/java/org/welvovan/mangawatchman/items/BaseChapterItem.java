/*
 * Holds one chapter's state: title, source link, local store directory, read progress and page
 * list. Every setter raises a modify flag, so callers can detect changed chapters and then reset
 * the flag with setNoModify. The chapter hash chash is derived from the manga hash mhash and
 * linkDir through makeHahs, and it is recomputed when setLinkDir changes the link. Pages
 * round-trip through a comma-joined "image~page" string via getPages and setPages. Download state
 * is read from the file system, and for the SD-card parser a zip or cbz link counts as the chapter
 * itself.
 */
package org.welvovan.mangawatchman.items;

import java.io.File;
import java.util.ArrayList;

import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.HtmlUtils;
import org.welvovan.mangawatchman.parser.ParserSDCard;

public abstract class BaseChapterItem
{

	public static final String TAG= "ChapterItem";
	public static long LastReadDt= 0;

	protected Boolean modify= false;

	public Long id= Long.MAX_VALUE;
	public Long mangaId= Long.MAX_VALUE;
	public String title= "";
	public Long date= (long) 0;
	public String storeDir= "";
	public String linkDir= "";
	public boolean isRead= false;
	public Boolean isOldest= false;
	public Integer pageIndex= 0;
	public int pagesCount= 0;
	public ArrayList<PageItem> pages= new ArrayList<>();
	public String mangaTitle= "";
	public boolean isDownloaded= false;
	public String mhash, chash;
	public String tags;

	public BaseChapterItem(String mhash)
	{
		this.mhash= mhash;
	}

	/**
	 * The copy is built through the manga's factory so its subclass matches the manga, and pages
	 * are copied into new PageItem objects; mangaId, mangaTitle, pagesCount and tags are not
	 * copied.
	 */
	public BaseChapterItem getClone(BaseMangaItem manga)
	{
		BaseChapterItem ret= manga.createChapterItem();
		ret.id= id;
		ret.modify= modify;
		ret.title= title;
		ret.date= date;
		ret.storeDir= storeDir;
		ret.linkDir= linkDir;
		ret.isRead= isRead;
		ret.isOldest= isOldest;
		ret.pageIndex= pageIndex;
		ret.mhash= mhash;
		ret.chash= chash;
		ret.isDownloaded= isDownloaded;
		for (PageItem pi : pages)
			ret.pages.add(new PageItem(pi.getLink(), pi.LinkPage));
		return ret;
	}

	public void makeHahs(boolean force)
	{
		// Without force, a hash is computed only once and only when mhash is known; an existing
		// chash is left alone.
		if (force || (this.chash == null && this.mhash != null))
			this.chash= HashHelper.getCHash2(this.mhash, this.linkDir);
	}

	public Boolean getModify()
	{
		return modify;
	}

	public void setNoModify() { this.modify= false; }

	protected String getFromHtml(String s)
	{
		return "" + HtmlUtils.unescape(GlobalStringUtils.fromHtmlToString(s)).trim();
	}

	public void setTitle(String title)
	{
		if (title != null)
		{
			// Runs of whitespace left after HTML conversion collapse to single spaces, e.g. "Ch.\n
			// 5" becomes "Ch. 5".
			this.title= getFromHtml(title).replaceAll("\\s+", " ");
			modify= true;
		}
	}
	public void setDate(Long date)
	{
		modify= true;
		this.date= date;
	}
	public void setStoreDir(String storeDir)
	{
		modify= true;
		this.storeDir= GlobalLinksUtils.addPathSlash(escapeFileName(storeDir));
	}

	public static String escapeFileName(String fileName)
	{
		return fileName.replace('ä','a').replace('ö','o').replace('ü','u');
	}

	public void setLinkDir(String linkDir)
	{
		modify= true;
		// The flag is computed before linkDir is overwritten: a forced rehash happens only when a
		// hash exists and the link really differs; otherwise makeHahs fills in a missing hash if
		// mhash is known.
		boolean flHash= this.chash != null && !this.linkDir.equals(linkDir);
		this.linkDir= linkDir;
		makeHahs(flHash);
	}
	public void setRead(Boolean read)
	{
		// Unboxes read to compare with the primitive field; only a real change sets modify, and
		// LastReadDt is stamped only when a chapter becomes read.
		if (read != isRead)
		{
			modify= true;
			if (read)
				BaseChapterItem.LastReadDt= System.currentTimeMillis();
		}
		if (isRead && !read)	// marked unread again: restart from the first page
			pageIndex= 0;
		isRead= read;
	}
	public void setOldest(Boolean oldest)
	{
		modify= true;
		isOldest= oldest;
	}
	public void setPageIndex(Integer pageIndex)
	{
		modify= true;
		this.pageIndex= pageIndex;
	}
	/**
	 * Each page is written as image~page and the entries are joined by commas, e.g.
	 * "a.jpg~p1,b.jpg~p2"; setPages parses this form back.
	 */
	public String getPages()
	{
		StringBuilder strPages= new StringBuilder();
		for (PageItem img : this.pages)
		{
			if (strPages.length() > 0)
				strPages.append(",");
			strPages.append(img.getLink());
			strPages.append("~");
			strPages.append(img.LinkPage);
		}
		return strPages.toString();
	}
	public void setPages(String pages)
	{
		modify= true;
		this.pages.clear();

		if (pages!= null && pages.length() > 0)
		{
			// An entry without "~" gets an empty page link, and any pieces after the second are
			// dropped, e.g. "a.jpg,b.jpg~p2" yields two pages, the first with no page link.
			String[] parts= pages.split(",");
			for (String s : parts)
			{
				String[] pp= s.split("~");
				if (pp.length == 1)
					this.pages.add(new PageItem(pp[0], ""));
				else if (pp.length >= 2)
					this.pages.add(new PageItem(pp[0], pp[1]));
			}
		}
		this.pagesCount= this.pages.size();
	}
	public void clearPages()
	{
		modify= true;

		this.pages.clear();
		this.pagesCount= 0;
	}

	public void addPage(String linkImage, String linkMangaPage)
	{
		modify= true;
		this.pages.add(new PageItem(linkImage, linkMangaPage));
	}
	public boolean checkDownload(long parserId)
	{
		// For an SD-card archive, the file at linkDir is the chapter; in every other case storeDir
		// must exist and hold at least one entry.
		if (parserId == ParserSDCard.ID && isZip())
		{
			File dir= new File(linkDir);
			this.isDownloaded= dir.exists();
		}
		else
		{
			File dir= new File(storeDir);
			this.isDownloaded= dir.exists();
			if (this.isDownloaded)
			{
				String[] ll= dir.list();
				this.isDownloaded= ll!=null && ll.length > 0;
			}
		}
		return this.isDownloaded;
	}
	public void remove(long parserId)
	{
		// The store directory is always removed; for SD-card archives the archive file at linkDir
		// is deleted as well.
		GlobalFilesUtils.deleteDirectory(new File(this.storeDir));
		if (parserId == ParserSDCard.ID && isZip())
			new File(this.linkDir).delete();
		this.clearPages();
		this.modify= true;
		this.isDownloaded= false;
	}
	public boolean isZip()
	{
		String s= this.linkDir.toLowerCase();
		return s.endsWith(".zip") || s.endsWith(".cbz");
	}

	public static String makeHash(String mhash, String uri)
	{
		String ret;
		String host;
		String path;

		if (mhash.length() > 5)
			mhash= mhash.substring(0, 5);

		//md5 uri
		int n= uri.indexOf("://");
		if (n < 0)
		{
			host= "";
			ret= mhash + "_" + GlobalStringUtils.md5Hex(uri);
		}
		else
		{
			int n2= uri.indexOf('/', n+3);
			if (n2 < 0)
			{
				host= "";
				ret= mhash + "_" +GlobalStringUtils.md5Hex(uri);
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
				ret= mhash + "_" + GlobalStringUtils.md5Hex(host+path);
			}
		}

		return ret;
	}

}
