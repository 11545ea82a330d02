/*
 * Scrapes MyAnimeList HTML line by line into manga items. A fetched page is first sorted into one
 * of two kinds. On a search-result list page, each entry's link is fetched in turn through
 * GetMangasFromLink, which re-enters this parser for the linked page. Any other page is read as
 * one manga's details. Detail parsing matches fixed markers to fill title, genres, author, cover
 * image, type, status and description, and stops at the description.
 */
package org.belbero.android.parser.content;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.belbero.android.items.MangaItem;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ParserContentMyAnimeList extends ParserContentClass
{
	private static final String TAG = "ParserContentMyAnimeList";

	/**
	 * The %s takes the raw search text through String.format in GetSearchMangas.
	 */
	private final static String SEARCH_LINK = "http://myanimelist.net/manga.php?q=%s"; 

	static final String MangaDescriptionUniq =  "<h2>Synopsis</h2>";

	static final String MangaStatusUniq =  "Status:";
	static final String MangaAuthorLineBefore = "Authors:";
	static final String MangaAuthorToken1 ="\">";
	static final String MangaAuthorToken2 ="</a>";
	static final String MangaGenreLineBefore = "Genres:";
	static final String MangaGenreToken1 ="\">";
	static final String MangaGenreToken2 ="</";

	static final String MangaImageLinkUniq ="id=\"favOutput\"";
	static final String MangaImageLinkToken1 = "<img src=\"";
	static final String MangaImageLinkToken2 ="\"";

	static final String MangaTitleUniq = "<h1><div style=\"";
	static final String MangaTitleToken1 = "</div>";
	static final String MangaTitleToken2 = "<";
	
	static final String MangaTypeUniq = "Type:";

	static final String MangaListUniq = "<title>Manga - MyAnimeList.net</title>";
	static final String MangaListLineBefore = "class=\"hoverinfo\"";
	static final String MangaLinkTitleToken1 = "<strong>";
	static final String MangaLinkTitleToken2 = "</strong>";
	static final String MangaLinkToken1 = "<a href=\"";
	static final String MangaLinkToken2 = "\"";

	public ParserContentMyAnimeList()
	{
		SearchLink = SEARCH_LINK;
	}

	@Override
	protected ArrayList<MangaItem> GetMangaCompleteFromString(BufferedReader reader) 
	{
		ArrayList<MangaItem> result = null;
		String s;
		try {
			// the fifth line tells a list page from a single manga page
			reader.readLine();
			reader.readLine();
			reader.readLine();
			reader.readLine();
			s = reader.readLine();
			if (s == null)
				; // пусто
			else {
				if (s.indexOf(MangaListUniq) >=0)
					result = GetMangaListCompleteFromString(reader);
				else  {
					result = new ArrayList<>();
					result.add(GetMangaItemCompleteFromString(reader));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}


	/**
	 * Scans for each entry marker, reads the link and title from the line four below it, and
	 * appends every item fetched from that link. Entries where either value is null are skipped. A
	 * failed fetch is retried once and then skipped with a log entry. Returns an empty list when
	 * no entries are found, or null on an I/O error.
	 */
	protected ArrayList<MangaItem> GetMangaListCompleteFromString(BufferedReader reader) 
	{
		ArrayList<MangaItem> result = null;
		String s;

		try {
			result = new ArrayList<>();
			do {
				s = reader.readLine();
				if (s == null)
					break;
					if (s.indexOf(MangaListLineBefore) < 0)
						continue;
					// the link line comes four lines after the marker
					reader.readLine();
					reader.readLine();
					reader.readLine();
					s = reader.readLine();

					String link = ParserClass.getLineValue(s, MangaLinkToken1, MangaLinkToken1, MangaLinkToken2);
					String title = ParserClass.getLineValue(s, MangaLinkTitleToken1, MangaLinkTitleToken1, MangaLinkTitleToken2);

					if (link != null && title != null){
						ArrayList<MangaItem> mangaItems = GetMangasFromLink(link);
						if (mangaItems == null)
						{
							Log.e(TAG, "*** GetMangasFromLink return NULL ***");

							mangaItems = GetMangasFromLink(link);
						}
						if (mangaItems != null)
							result.addAll(mangaItems);
						else
							Log.e(TAG, "*** AGAIN! GetMangasFromLink return NULL ***");
					}


			}while (true);
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}


	/**
	 * Reads lines until the description marker or the end of input, filling a new item from
	 * whichever marker each line holds. Returns the item even when no marker was found, or null on
	 * an I/O error.
	 */
	protected MangaItem GetMangaItemCompleteFromString(BufferedReader reader)  
	{
		MangaItem m_item = null;
		m_item = MangaItem.CreateMangaItem();
		
			try {
				
				String s;
				boolean isOneShot = false; 
				do {
					s = reader.readLine();
					if (s==null)
						break;

					if (s.indexOf(MangaTitleUniq) >= 0){
						// Any closing span tag left inside the extracted title is removed.
						m_item.setTitle(ParserClass.getLineValue(s, MangaTitleUniq, MangaTitleToken1, MangaTitleToken2).replace("</span>", ""));
						continue;
					}

					// Genres sit on the line after the marker, and each value lies between a "\">"
					// and the next "</". For <a href="x">Action</a>, <a href="y">Drama</a> the
					// loop yields Action, then searches again from that "</" and yields Drama. A
					// value equal to "Authors:" is skipped.
					if (s.indexOf(MangaGenreLineBefore) >=0 ) {
						String genreIdString;
						s = reader.readLine();
						int start = s.indexOf(MangaGenreToken1);
						while (start >= 0)
						{
							int end = s.indexOf(MangaGenreToken2, start += MangaGenreToken1.length());
							if (end < 0)
								break;
							genreIdString = s.substring(start, end);
							if (!genreIdString.equals(MangaAuthorLineBefore))
								m_item.addGenre(MangaItem.getMangaGenreFromString(genreIdString));
							start = s.indexOf(MangaGenreToken1, end);
						}
					} 
					
					// The genre block has no continue, so the genre line itself is still tested
					// here and by the checks below.
					if (s.indexOf(MangaAuthorLineBefore) >= 0){
						s = reader.readLine();
						m_item.setAuthor(ParserClass.getLineValue(s, MangaAuthorToken1, MangaAuthorToken1, MangaAuthorToken2));
						continue;
					}

					if (s.indexOf(MangaImageLinkUniq) >= 0){
						String imageLink = ParserClass.getLineValue(s, MangaImageLinkUniq, MangaImageLinkToken1, MangaImageLinkToken2);
						// A null result keeps whatever ImageLink the new item already had.
						if (imageLink != null)
							m_item.ImageLink = imageLink;
						continue;
					}

					// The type line must come before the status line for a one-shot to be
					// recognised.
					if (s.indexOf(MangaTypeUniq) >= 0){
						isOneShot = s.contains("One Shot");
						continue;
					}

					// Only the first status line counts, since Status is no longer 0 once set.
					// One-shots get 3, text containing Publishing gets 1, and anything else gets
					// 2.
					if (m_item.Status == 0 && s.indexOf(MangaStatusUniq) >= 0){
						if (isOneShot){
							m_item.Status = 3;
						} else {
							m_item.Status = (s.contains("Publishing")) ? 1 : 2;
						}

						continue;
					}

					if(s.indexOf(MangaDescriptionUniq) >=0){
						String desc = "";
						// The description runs from after "</h2>" to the line holding "</td>", with "<br
						// />" turned into newlines. Parsing stops after it, so any fields that
						// follow are never read.
						s = s.substring(s.indexOf("</h2>") + "</h2>".length());
						while (s != null && !s.contains("</td>")) {
							desc += s;
							s = reader.readLine();
						}
						if (s != null)
							desc += s.replace("</td>", "");

						m_item.setDescription(desc.replace("<br />", "\n"));
						break; // all parsed
					}

				} while(true);

			} catch (IOException e) {
				e.printStackTrace();
				m_item = null;
			}
		
		return m_item;
	}
}
