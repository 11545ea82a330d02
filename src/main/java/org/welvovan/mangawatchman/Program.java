/*
 * Sets up working and catalog directories that depend on the host OS, plus a factory that yields
 * simple manga items, all in a static initializer that runs before main. main only passes the
 * working directory to the parser layer as its static root. The test helpers drive a parser
 * through a fixed sequence: fetch the whole manga, then fetch one chapter's page list, then
 * resolve and print each page's image links.
 */
package org.welvovan.mangawatchman;

import java.io.IOException;

import org.welvovan.common.helpers.JavaHelper;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.PageItem;
import org.welvovan.mangawatchman.parser.ParserClass;
import org.welvovan.mangawatchman.parser.YandexDiskParser;

public class Program
{
	/**
	 * Minimal concrete manga item whose chapter factory passes the manga's own hash on to every
	 * chapter it creates.
	 */
	public static class SimpleMangaItem extends BaseMangaItem
	{

		@Override
		public BaseChapterItem createChapterItem()
		{
			return new SimpleChapterItem(mhash);
		}
	}

	public static class SimpleChapterItem extends BaseChapterItem
	{

		public SimpleChapterItem(String mhash)
		{
			super(mhash);
		}
	}

	/**
	 * Factory for parsers that need fresh manga objects; the static block below sets it so that it
	 * always returns a SimpleMangaItem.
	 */
	public static ParserClass.MangaItemCreator mangaCreator;
	static final String STATE_FILE = "state.json";

	public static String AppDir;
	public static String CatalogDir;
	/**
	 * Windows and macOS get their own paths; any other OS falls through to the last branch.
	 */
	static
	{
		if (JavaHelper.isWindows())
		{
			AppDir= "d:\\Garbage\\test\\";
			CatalogDir= "d:\\Work\\java\\manga-watcher2\\manga-watcher-android\\assets\\";
		}
		else if (JavaHelper.isMac())
		{
			AppDir= "/tmp/";
			CatalogDir= "/Users/user/Work/java/manga-watcher2/manga-watcher-android/assets/";
		}
		else
		{
			AppDir= "/tmp/";
			CatalogDir= "/tmp/assest/";
		}
		mangaCreator= new ParserClass.MangaItemCreator()
		{
			@Override
			public BaseMangaItem createMangaItem(ParserClass parser)
			{
				return new SimpleMangaItem();
			}
		};
	}

	public static void main(String[] args) throws IOException
	{
		// main's only step is to publish the OS-specific working directory as the parser layer's
		// root.
		ParserClass.RootDirectory= AppDir;
	}

	static void testYandex()
	{
		YandexDiskParser yap = new YandexDiskParser(0);

		yap.yandexDiskApi.setCredentials("sample.user", "PASSWORD");

		BaseMangaItem m = new SimpleMangaItem();
		m.setMangaLink("/garbage/Test/");
		// Output happens only when the parser reports success; the item's title, image link and
		// Chapters list are read only after that.
		if (yap.getMangaComplete(m, null))
		{
			System.out.println(m.Title + " - " + m.ImageLink);
			for (BaseChapterItem ch : m.Chapters)
			{
				System.out.println("  " + ch.title+"("+ch.pages.size()+") "+ch.linkDir);

				// i is the zero-based page number and is printed straight before the page link
				// with no separator.
				int i=0;
				for (PageItem img : ch.pages)
				{
					System.out.println("    "+i+img.LinkPage);
					i++;
				}
			}
		}
	}

	static void test() throws IOException
	{
	}

	private static void testOnePiece(ParserClass parser, BaseMangaItem m)
	{
		System.out.println("*******BEGIN TEST "+m.Title+"********");

		if (parser.getMangaComplete(m, null))
		{
			// Uses the last entry of Chapters, so an empty chapter list after a successful fetch
			// throws IndexOutOfBoundsException here.
			BaseChapterItem chItem= m.Chapters.get(m.Chapters.size()-1);

			String linkToImage1, linkToImage2, linkToPage;
			System.out.println("*************************");
			System.out.print("Test first chapter: "+chItem.title);

			// The manga link is passed as context for resolving the chapter; on failure the method
			// returns before printing the END banner.
			boolean fl= parser.getChapterComplete(chItem, m.getMangaLink());
			System.out.print(" --> "+fl);
			if (fl == false)
				return;

			for (PageItem pItem : chItem.pages)
			{
				linkToPage= pItem.LinkPage;
				linkToImage1= parser.getChapterPageImage(linkToPage);
				// Only parsers that split pages into two halves derive a second image from the
				// first image link; for all others it is empty.
				if (parser.useTwoHalfePage)
					linkToImage2= parser.getPageItemSecondHalf(linkToImage1);
				else linkToImage2= "";

				System.out.println("***************");
				System.out.println("Link to page: "+linkToPage);
				System.out.println("Link to image1: "+linkToImage1);
				System.out.println("Link to image2: "+linkToImage2);
			}
		}

		System.out.println("*******END TEST "+m.Title+"********");
	}
}
