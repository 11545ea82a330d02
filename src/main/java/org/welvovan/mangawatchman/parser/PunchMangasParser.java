/*
 * Parses manga from the site at HOST using two requests. The line reader pass takes the title from
 * the first <h2> and the description from the resumo block, and it stores the link to a separate
 * chapters page in MangaChaptersLink. afterMangaComplete then fetches that page and clears the
 * field, so the two calls have to run in that order on the same instance. The chapters page is
 * read for the options of its chapter select. A chapter page yields its images from a script
 * Array(...) list.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class PunchMangasParser extends ParserClass
{
	public final static String HOST = "http://mangareader.com.br/";
	public final static String CATALOG = "assets://punchmangas.dump";
	public final static String DIRECTORY = AppDirectory + "punchmangas/";
	public final static long ID = 20736L;
	public final static String TAG = "PunchMangasParser";
	public final static String DIRECTORY_NAME = "punchmangas";
	public final static String TITLE = "MangaReader.com.br (PUNCH! Mang\u00e1s)";

	private final static String TitleToken1 = "<h2>";
	private final static String TitleToken2 = "</h2>";
	private final static String DescriptionUniq = "<div id=\"resumo\">";
	private final static String ChepterLinkToken1 = "<a href=\"";
	private final static String ChaptersUniq = "id=\"listagemCaps\"";
	private final static String ChaptersLinkLineBefore = "<select name=\"chapter\"";
	private final static String ChaptersLinkToken1 = "value=\"";
	private final static String ChaptersLinkToken2 = "\"";
	private final static String ChaptersTitleToken1 = ">";
	private final static String ChaptersTitleToken2 = "</option>";
	/**
	 * Holds the chapters page link between getMangaCompleteFromString and afterMangaComplete; null
	 * means none was found or it has already been used.
	 */
	private String MangaChaptersLink = null;

	public PunchMangasParser(int image_id)
	{
		// Turns off the parent's rating sort and YQL proxy flags for this source.
		super(TITLE, CATALOG, DIRECTORY, HOST,"http://mangareader.com.br/capas/", ID, image_id);
		useRatingSort = false;
		allowYQLProxy = false;
	}

    @Override
    public String getPublicCatalog() {
        return "http://mangareader.com.br/lista-de-mangas/";
    }

	@Override
	public String getLanguage()
	{
		return "POR";
	}

	@Override
	public String getDirectoryName() {
		return DIRECTORY_NAME;
	}




	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chapters)
	{
		try
		{
			String line;
			while((line = reader.readLine())!= null)
			{
				mangaComleteReadLine(mItem, line, reader);
				// Clearing needTitleSet lets only the first <h2> line set the title.
				if(needTitleSet && line.contains(TitleToken1))
				{
					mItem.setTitle(getLineValue(line, TitleToken1, TitleToken1, TitleToken2));
					needTitleSet = false;
				}
				if(line.contains(DescriptionUniq))
				{
					StringBuilder str = new StringBuilder();
					// Lines after the resumo marker are gathered up to and including the line
					// holding </div>, and <br /> tags are dropped from the result.
					do
					{
						line = reader.readLine();
						str.append(line+"\n");
					}
					while(line != null && !line.contains("</div>"));
					mItem.setDescription(str.toString().replace("<br />", "").trim());
				}
				if(line.indexOf(ChaptersUniq) >= 0)
				{
					// The chapters list link is six lines below the marker
					reader.readLine();
					reader.readLine();
					reader.readLine();
					reader.readLine();
					reader.readLine();
					// The break ends this pass here; nothing after the chapters marker is read.
					MangaChaptersLink = getLineValue(reader.readLine(), ChepterLinkToken1, ChepterLinkToken1, "\"");
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	@Override
	protected void afterMangaComplete(BaseMangaItem mItem)
	{
		// The field is cleared after the fetch, so a later call without a fresh link does nothing.
		if(MangaChaptersLink != null)
		{
			GetMangaChaptersComplete(mItem, MangaChaptersLink);
			MangaChaptersLink = null;
		}
	}
	public boolean GetMangaChaptersComplete(BaseMangaItem mItem, String link)
	{
		boolean result = false;
		try
		{
			// The link is encoded before opening, with saveURLPercentSymbol passed on to
			// encodeURLPath; a non-200 response or a null stream leaves the result false.
			URL url = new URL(GlobalLinksUtils.encodeURLPath(saveURLPercentSymbol, link));
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			setCookieContent(httpConnection);
			if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream in = getInputEncoding(httpConnection);
				if(in != null)
				{
					try
					{
						// The body is decoded as UTF-8, and the stream is closed in finally even
						// if parsing throws.
						result = GetMangaChaptersCompleteFromString(mItem, new BufferedReader(new InputStreamReader(in, "UTF-8")));
					}
					finally
					{
						in.close();
					}
				}
				else
					log(0, TAG, "ERROR Input Stream is null");
			}
			else
				log(0, TAG, "ERROR Response code not HTTP OK");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	protected boolean GetMangaChaptersCompleteFromString(BaseMangaItem mItem, BufferedReader reader)
	{
		String line, target, link;
		String uniq, title = null, dir;
		BaseChapterItem ch_item;
		long date = System.currentTimeMillis();
		ArrayList<BaseChapterItem> ch_adds = new ArrayList<BaseChapterItem>();
		try
		{
			while((line = reader.readLine())!= null)
			{
				//chapters
				if(line.indexOf(ChaptersLinkLineBefore) >= 0)
				{
					// Each following line is expected to hold one option; link and title come from
					// the same line, and the link's page name names the chapter's storage folder.
					do
					{
						line = reader.readLine();
						target = getLineValue(line, ChaptersLinkToken1, ChaptersLinkToken1, ChaptersLinkToken2);
						if(target != null)
						{
							link = target;
							uniq = getPageName(link);
							dir = mItem.Directory + uniq + '/';
							title = getLineValue(line, ChaptersTitleToken1, ChaptersTitleToken1, ChaptersTitleToken2);
							if(title != null)
							{
								if(mItem.getChapterBy(title, link, dir) == null)
								{
									ch_item = mItem.createChapterItem();
									ch_item.setTitle(title);
									ch_item.setLinkDir(link);
									ch_item.setStoreDir(dir);
									ch_adds.add(ch_item);
									mItem.Chapters.add(ch_item);
								}
							}
						}
					}
					while((target != null && title != null) || !line.contains("</select>"));
					break;
				} 
			}
			// New chapters get consecutive timestamps counting up from the last one found, so the
			// first listed option gets the highest.
			long i = 0;
			for (int x = ch_adds.size()-1; x >= 0; x--) 
			{
				ch_item = ch_adds.get(x);
				ch_item.setDate(i + date);
				i++;
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder str)
	{
		String line;
		boolean result = false;
		ArrayList<String> pages = new ArrayList<String>();

		// The image list is the text between Array( and ); in the page script.
		line = getLineValueSB(str, "Array(", "Array(", ");", 0);
		if(line != null)
		{
			// Quotes are stripped and the list is split on commas.
			Collections.addAll(pages, line.replace("\"","").split(","));
			String dir = GlobalLinksUtils.getDirName(chItem.linkDir);
			// Blank entries are skipped without using a number, so "a.jpg","","b.jpg" gives a.jpg
			// as #1 and b.jpg as #2; each page id is the chapter link's folder plus '#' and that
			// number.
			int i = 1;
			for (String link : pages)
			{
				if(link.trim().length() == 0 )
				{
					continue;
				}
				chItem.addPage(link, dir + '#' + i );
				i ++;
			}
			result = true;
		}
		// False only when no Array( list is found.
		return result;
	}

	@Override
	public void setCookieContent(HttpURLConnection httpConnection)
	{
		// The connection gets a fixed desktop browser User-Agent string.
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.13 (KHTML, like Gecko) Chrome/0.A.B.C Safari/525.13");
	}
}
