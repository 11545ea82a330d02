/*
 * Wraps a manga record taken from a protobuf message together with the parser it belongs to, and
 * turns it into a full MangaItem. Both constructors resolve the genres and look up an already
 * stored manga by link. They differ only in whether the parser is passed in or found through the
 * application by the message's parser id. createMangaItem then copies the message fields into a
 * new item.
 */
package org.belbero.android.items;

import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.ParserClass;

public class LightManga
{
	public ParserClass parser;
	public MangaProtos.ProtoManga proto;
	public ArrayList<BaseMangaItem.MangaGenre> genres = new ArrayList<BaseMangaItem.MangaGenre>();
	public MangaItem manga;

	public LightManga(MangaProtos.ProtoManga proto, ParserClass parser, ApplicationEx ex)
	{
		this.proto = proto;
		this.parser = parser;		
		// Null when no stored manga has this link; createMangaItem checks for that.
		manga = (MangaItem) ex.globalData.getMangaByLink(proto.getLink());
		for (Integer g : proto.getGenresList())
		{
			// Genres arrive as enum ordinals, so each number indexes MangaGenre.values(); a number
			// outside that range throws.
			genres.add(BaseMangaItem.MangaGenre.values()[g]);
		}
	}

	public LightManga(MangaProtos.ProtoManga proto, ApplicationEx ex)
	{
		this.proto = proto;
		this.parser = ex.Parsers.getParserByLocalId(proto.getParserId());
		this.manga = (MangaItem) ex.globalData.getMangaByLink(proto.getLink());
		for (Integer g : proto.getGenresList())
		{
			genres.add(BaseMangaItem.MangaGenre.values()[g]);
		}
	}

	public String getDirectory(String storage)
	{
		// Adds a trailing slash only if it is missing, so "/data/app" and "/data/app/" both give
		// "/data/app/<uniq>/".
		String folder = storage.endsWith("/") ? storage : storage + "/";
		String dir = folder + proto.getUniq() + "/";
		return dir;
	}


	public MangaItem createMangaItem()
	{
		MangaItem mangaItem = MangaItem.CreateMangaItem();
		mangaItem.parserId = parser.parserId;
		mangaItem.parserUri = parser.getParserUri();
		mangaItem.ParserTitle = parser.title;
		mangaItem.Title = proto.getTitle();
		mangaItem.Author = proto.getAuthor();
		for (BaseMangaItem.MangaGenre g : genres)
			mangaItem.GenreList.add(g);
		mangaItem.Uniq = proto.getUniq();
		mangaItem.Directory = getDirectory(StorageHelper.getAppDir());
		mangaItem.setMangaLink(proto.getLink());
		mangaItem.ImageLink = proto.getCover();
		mangaItem.Status = proto.getStatus();
		// Carries over the id of the stored manga with the same link, when there is one.
		if (manga != null)
			mangaItem.id = manga.id;
		return mangaItem;
	}
}
