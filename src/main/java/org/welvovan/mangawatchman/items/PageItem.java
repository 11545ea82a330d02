/*
 * Holds a page link split into a directory (through the last slash) and a file name with the query
 * dropped, plus a separate page link. getLink joins the two parts again.
 */
package org.welvovan.mangawatchman.items;

public class PageItem {
	public PageItem()
	{
		
	}
	
	public PageItem(String link, String pagelink)
	{
		setLink(link);
		LinkPage = pagelink;
	}
	
	public PageItem getClone()
	{
		// Copies the fields one by one. The strings are immutable, so sharing them is harmless.
		PageItem item = new PageItem();
		item.LinkPage = LinkPage;
		item.LinkDir = LinkDir;
		item.PageName = PageName;
		return item;
	}
	
	public String LinkPage = "";
	public String LinkDir = "";
	public String PageName = "";
	
	public String getLink()
	{
		return LinkDir + PageName;
	}
	
	public void setLink(String link)
	{
		int index = link.lastIndexOf("/"); 
		LinkDir = link.substring(0, index + 1);
		int lastIndex = link.indexOf('?', index + 1);
		if(lastIndex >= 0)
			PageName = link.substring(index + 1, lastIndex);//из-за доп параметров
		else
			PageName = link.substring(index+1, link.length());
	}
	
	public boolean IsEmpty( )
	{
		// True only when both LinkDir and PageName are empty.
		return getLink().length() == 0;
	}
}
