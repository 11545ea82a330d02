/*
 * Base for scrapers that download a page over HTTP and pass it, as a UTF-8 line reader, to a
 * subclass parser that returns manga items. A search fills the %s in SearchLink with the query and
 * fetches that URL. A non-200 response, a missing stream or an I/O error yields null instead of a
 * list.
 */
package org.belbero.android.parser.content;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.belbero.android.items.MangaItem;

public abstract class ParserContentClass 
{
	private static final String TAG = "ParserContentClass";

	public String Title;
	public String Host;
	protected String SearchLink;

	public ParserContentClass()
	{
		Title = "";
		Host = "";
		SearchLink = "";
	}
	
	public ArrayList<MangaItem> GetMangasFromLink(String uri)
	{
		ArrayList<MangaItem> mangaItems = null;

		try
		{
			URL MangaCompleteUri = new URL(uri);

			URLConnection urlConnection = MangaCompleteUri.openConnection();
			// The URL must use HTTP or HTTPS for this cast to hold.
			HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;

			// Subclass hook for adding headers; it runs before getResponseCode, which sends the
			// request, so header changes made afterwards would have no effect.
			setCookieContent(httpConnection);

			int responseCode = httpConnection.getResponseCode();
			
				
			if (responseCode == HttpURLConnection.HTTP_OK) 
			{
				InputStream in = httpConnection.getInputStream();
				
				if (in != null)
				{
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						mangaItems = GetMangaCompleteFromString(reader);
					}
					finally {
						// Closed in finally so the stream is released even if the subclass parser
						// throws.
						in.close();
					}
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mangaItems;
	}

	protected abstract ArrayList<MangaItem> GetMangaCompleteFromString(BufferedReader reader);

	public ArrayList<MangaItem> GetSearchMangas(String s){

		return GetMangasFromLink(String.format(SearchLink, s));
	}

	protected void setCookieContent(HttpURLConnection httpConnection) 
	{
	}
}
