/*
 * Holds one character record loaded from a SQL result row, with two string lists that are stored
 * as bracketed, comma-joined lines. load reads fixed column positions and turns nulls into empty
 * strings for the text fields it normalizes. getListLine and setListLine convert between the list
 * and line forms, and the per-list getters and setters delegate to them. getCharacterByLink does a
 * linear search by link.
 */
package org.welvovan.mangawatchman.items;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class CharacterItem
{
	public static final String KEY_ID = "id";
	public static final String KEY_META_ID = "meta_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_COVER = "cover";
	public static final String KEY_COVER_FILE = "file";
	public static final String KEY_LINK = "link";
	public static final String KEY_MAIN_LIST = "manga_list";
	public static final String KEY_SECOND_LIST = "second_list";
	public static final String KEY_SHORT="short";

	public long id=Long.MAX_VALUE;
	public String metaId;
	public String name;
	public String mangaId;
	public String summary;
	public String shortSummary;
	public String cover;
	public String file;
	public String link;
	public ArrayList<String> mainList=new ArrayList<String>();
	public ArrayList<String> secondList=new ArrayList<String>();

	public String getMainListLine()
	{
		return getListLine(mainList);
	}
	public String getSecondListLine()
	{
		return getListLine(secondList);
	}
	public void setMainListLine(String line)
	{
		setListLine(mainList, line);
	}
	public void setSecondListLine(String line)
	{
		setListLine(secondList, line);
	}

	/**
	 * Columns are read by position: id, name, summary, cover, link, then the main list line;
	 * metaId, mangaId, shortSummary, file and the second list are not loaded here.
	 */
	public void load(ResultSet rs) throws SQLException
	{
		this.id = rs.getLong(1);
		this.name = rs.getString(2);
		this.summary = rs.getString(3);
		this.cover = rs.getString(4);
		this.link = rs.getString(5);
		setMainListLine(rs.getString(6));

		this.name= (this.name == null) ? "" : this.name.trim();
		this.summary= (this.summary == null) ? "" :  this.summary.trim();
		this.cover= (this.cover == null) ? "" :  this.cover;
	}

	public static CharacterItem getCharacterByLink(ArrayList<CharacterItem> list, String link)
	{
		for (CharacterItem item : list)
			if (item.link.equals(link))
				return item;
		return null;
	}

	public static String getListLine(ArrayList<String> manga_list)
	{
		String strList="";
		for (String s : manga_list)
		{
			if (strList.length()!=0)
				strList+=",";
			// Each entry is lowercased and wrapped in brackets, e.g. ["A","b"] becomes "[a],[b]".
			strList+="["+s.toLowerCase()+"]";
		}
		return strList;
	}

	public static void setListLine(ArrayList<String> manga_list, String line)
	{
		manga_list.clear();
		if (line == null || line.equals(""))
			return;

		// Drops the first and last character, which are the outer brackets, then splits on "],[",
		// e.g. "[a],[b]" yields a and b.
		line= line.substring(1, line.length()-1).replace("],[", "~~~");
		String[] parts= line.split("~~~");
		for (String s : parts)
			manga_list.add(s);
	}
}
