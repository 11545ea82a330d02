/*
 * Reads a Portuguese site through its JSON endpoints rather than HTML. getMangaURL points the
 * manga request at the chapter-list API, whose reply gives the description and one chapter per
 * entry. Chapter links carry a release id in their query string. For pages, getChapterURL returns
 * the fixed page-list address, and setCookieContentForChapter turns the request into a POST whose
 * body is that query string, so the reply lists the image paths.
 */
package org.welvovan.mangawatchman.parser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;

public class MangasProjectParser extends ParserClass {
	public MangasProjectParser(int image_id) {
		super(TITLE, CATALOG, DIRECTORY, HOST, COVER_HOST, ID, image_id);
		useRatingSort = false;
	}
	public static final String ApiMangasLink = "http://mangas.aliancaproject.com//includes/getSeriesList.php";
	public static final String ApiChaptersLink = "http://mangas.aliancaproject.com/includes/getChaptersList.php?series=";
	public static final String  ApiPagesLink = "http://mangas.aliancaproject.com/leitor/listPages.php?rel=";
	public String getPublicCatalog() { return "http://mangas.aliancaproject.com/Mangas/"; }
	public static final String TITLE = "Mangas Project";
	public static final String CATALOG = "assets://mangasproject.dump";
	public static final String DIRECTORY_NAME = "mangasproject";
	public static final String DIRECTORY = AppDirectory + DIRECTORY_NAME + "/";
	public static final String HOST = "http://mangas.xpg.uol.com.br/";
	static final String COVER_HOST = "http://mangas.aliancaproject.com/images/icons/";

	public static final long ID = 20816;
	public String getLanguage() { return "POR"; }
	public String getDirectoryName() { return DIRECTORY_NAME; }
		
	static final String CoverUniq = "<img src=\"/images/icons/";	
	static final String CoverToken1 = "<img src=\"";
	static final String CoverToken2 = "\"";
	
	static final String SummaryLineBefore = "<div class=\"text\">";
	static final String SummaryToken1 = SummaryLineBefore;
	static final String SummaryToken2 = SummaryLineBefore;

	@Override
	public URL getMangaURL(BaseMangaItem manga) throws MalformedURLException {
		// manga.Uniq is appended directly to the "series=" parameter.
		return new URL(ApiChaptersLink + manga.Uniq);
	}
	
	@Override
	protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> genres) {
		long time = System.currentTimeMillis();
		JSONParser parser = new JSONParser();
		
		try {
		    JSONObject obj = (JSONObject) parser.parse(reader);
		    
		    if (obj == null)
		    	return false;
		    
		    JSONObject info = (JSONObject) obj.get("info");
		    mItem.Description = info.get("seriesDesc").toString();
		    
		    // Chapters sit under the key "1", and each chapter's first release, key "0", supplies
		    // the id used for its link and store directory.
		    JSONArray chapters = (JSONArray) obj.get("1");
		    JSONObject chapter;
		    JSONObject Rels;
		    JSONObject Rel;
		    String name, num, volume;
		    // Every entry is appended without looking up existing chapters.
		    for (int i = 0; i < chapters.size(); ++i) {
		    	chapter = (JSONObject) chapters.get(i);
		    	Rels = (JSONObject) chapter.get("releases");
		    	Rel = (JSONObject) Rels.get("0");

		    	String uniq = Rel.get("releaseId").toString();
		    	
	    		BaseChapterItem chItem = mItem.createChapterItem();

		    	name = chapter.get("chapName").toString();
		    	num = chapter.get("chapValue").toString();
		    	volume = chapter.get("volumeName").toString();

		    	// Volume, number and name are joined by single spaces, skipping empty parts:
		    	// volume "", number "12", name "Fim" give "12 Fim"; volume "Vol 2" alone gives
		    	// "Vol 2".
		    	StringBuilder str = new StringBuilder(volume);
		    	if (str.length() > 0 && num.length() > 0)
		    		str.append(" ");
		    	str.append(num);
		    	if (str.length() > 0 && name.length() > 0)
		    		str.append(" ");
		    	str.append(name);
		    	
				chItem.title = str.toString();
				chItem.setLinkDir("http://mangas.aliancaproject.com/reader/?rel=" + uniq);
				chItem.setStoreDir(mItem.Directory + uniq + "/");
				// Dates fall by one millisecond per entry, so the first chapter in the array gets
				// the largest date.
				chItem.setDate(time--);
				mItem.Chapters.add(chItem);
		    }
		    
		    return true;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	@Override
	public URL getChapterURL(BaseChapterItem chapter) throws MalformedURLException {
		// No release id is added here; it travels in the POST body set up by
		// setCookieContentForChapter.
		return new URL(ApiPagesLink);
	}
		
	@Override
	protected boolean getChapterCompleteFromString(BaseChapterItem chItem, StringBuilder content) {
		boolean _isFound = false;

		JSONParser parser = new JSONParser();
		
		try {
		    JSONObject obj = (JSONObject) parser.parse(content.toString());
		    if (obj != null) {
		    	String path = obj.get("path").toString();
		    	JSONObject pages = (JSONObject) obj.get("pages");
		    	// pages is an object keyed "0", "1", … plus "length"; the count is read through
		    	// getIntDef with 0 as its default.
		    	int pages_count = GlobalTypeUtils.getIntDef(String.valueOf(pages.get("length")), 0);
	    		JSONObject pp;
	    		Object ppath;
		    	for (int i = 0; i < pages_count; ++i) {
	    			pp = (JSONObject) pages.get(String.valueOf(i));
	    			ppath = pp.get("path");
	    			// Each page address is the shared "path" prefix plus the page's own path, e.g.
	    			// "/img/" and "01.jpg" give "/img/01.jpg"; entries without a path are skipped.
	    			if (ppath != null)
	    				chItem.addPage(path + ppath.toString(), "");
		    	}
		    	// True once a JSON object was parsed, even if it held no pages.
		    	_isFound = true;
		    }
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return _isFound;
	}
	
	// The chapter's query string is posted as the request body
	@Override
	public void setCookieContentForChapter(HttpURLConnection httpConnection, BaseChapterItem chapter) {
		// For a link ending "?rel=123" the body is "rel=123"; with no '?' indexOf gives -1 and the
		// whole link is sent.
		String urlParameters = chapter.linkDir.substring(chapter.linkDir.indexOf('?') + 1);
		try {
			// The method, the headers and setDoOutput must all be set before getOutputStream opens
			// the connection.
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("charset", "utf-8");
			httpConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			httpConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	static final SimpleDateFormat sdf = new SimpleDateFormat("dd/mm/yyyy");

}
