package org.welvovan.mangawatchman.parser.test;

/**
 * What a parser's self-test expects of one manga page. Null or 0 fields are not checked; cover ""
 * asks for any cover, rating 1 for any rating.
 */
public class MangaTestTemplate {
	public String title;
	public String author;
	public String mangaLink;
	public boolean genres;
	public boolean summary;
	public String cover;
	public int rating;
	public int status;
	public boolean readRightToLeft = true;
	public int minChapters;
}
