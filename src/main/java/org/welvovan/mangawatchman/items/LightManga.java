/*
 * Holds a lightweight manga record filled from a JSON object by fromJSON. Its helpers use
 * ParserClass to turn the relative link and cover into absolute URLs and to build a per-manga
 * directory from the link's page name. Status and rating arrive as strings, and each is parsed to
 * an integer on first request and then cached.
 */
package org.welvovan.mangawatchman.items;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.parser.ParserClass;

public class LightManga {
    public ParserClass parser;
    public String title;
    public String summary;
    public String author;
    public String cover;
    public String link;
    public String status;
	public String rating;
    public String hash;
	public BaseMangaItem manga;
    public String id;
    public boolean readingDir;
	public String metaId;
	public String imageS2;

    public ArrayList<BaseMangaItem.MangaGenre> genres=new ArrayList<BaseMangaItem.MangaGenre>();

    /**
     * Strips ':' and '?' from the page name so the result can serve as the folder name that
     * getDirectory appends.
     */
    public String getUniq() {
        return ParserClass.getPageName(link).replace(":", "").replace("?", "");
    }
    public String getCoverLink(String host){
        return ParserClass.getAbsolutLink(cover, host);
    }
    public void setGenres(String str){
        BaseMangaItem.setGenresListFromStr(genres, str);
    }

    public String getLink(){
        return ParserClass.getAbsolutLink(link, parser.hostDump);
    }

    public String getDirectory(String curDir){
        // Example: curDir "/sdcard" with uniq "abc" gives "/sdcard/abc/".
        if(!curDir.endsWith("/")) curDir+="/";
        return curDir+getUniq()+"/";
    }

	/**
	 * Once set, these caches are not refreshed if status or rating is reassigned later.
	 */
	Integer ratingInt, statusInt;
	public int getStatus(){
		if(statusInt!=null){
			return statusInt;
		}
		try {
			statusInt=Integer.parseInt(status);
		}catch(Exception e){
			statusInt=0;
		}
		return statusInt;
	}
	public int getRating(){
		if(ratingInt!=null){
			return ratingInt;
		}
		try {
			ratingInt=Integer.parseInt(rating);
		}catch(Exception e){
			ratingInt=0;
		}
		return ratingInt;
	}

    public LightManga(ParserClass parser){
        this.parser=parser;
    }

	public void fromJSON(JSONObject jdata) throws JSONException {

		title = jdata.getString("title");
		author= jdata.getString("author");
		link = jdata.getString("link");
		setGenres(jdata.getString("genres"));
		rating = jdata.getString("rating");
		status = jdata.getString("status");
		cover = jdata.getString("image");
		summary=jdata.getString("description");
		hash=jdata.getString("hash");

		// Keys read above throw JSONException when absent, while meta_id and image_s2 below are
		// optional.
		readingDir=jdata.getBoolean("reading_direction");

		if(jdata.has("meta_id")){
			metaId=jdata.getString("meta_id");
		}
		if(jdata.has("image_s2")){
			imageS2=jdata.getString("image_s2");
		}
	}
}
