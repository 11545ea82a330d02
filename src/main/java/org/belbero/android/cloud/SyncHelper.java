/*
 * Static helpers that merge cloud data into local manga, chapter, category and category-link
 * records and save them to the local database. Manga details are fetched from the sync client by a
 * hash of the manga link and merged into a local MangaItem. The manga's parser fills in chapters
 * when the cloud gave none and downloads the cover. Category and link merging compare local
 * removed flags, sync ids and timestamps with the cloud record to decide whether to add the record
 * locally, send a removal to the cloud, revive the local record, or update it. Callers pass in the
 * local lists, and these are changed in place.
 */
package org.belbero.android.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.graphics.Palette;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.welvovan.mangawatchman.items.JSON;
import org.belbero.android.helpers.MangaCoverLoaderAsyncTask;
import org.belbero.android.helpers.SortHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.ChapterItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.items.MangaItem;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.parser.ParserClass;

public class SyncHelper {
    
    /**
     * Does nothing when no parser matches manga.parserId. The cloud's image link, description and
     * chapters replace the local ones, and the parser fetches chapters only when the list is still
     * empty afterwards.
     */
    public static void prepareMangaItemFromCloud(MangaItem manga, ApplicationEx app) {
        ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
        if(parser !=null) {
            // Must run before the chapter loop, because each chapter's store directory is built
            // from manga.Directory.
            app.storageHelper.setMangaDir(parser, manga, true);

            MangaItem cloudManga = getMangaCompleteFromCloud(app, manga.getMangaLink());
            if (cloudManga != null) {
                manga.ImageLink = cloudManga.ImageLink;
                manga.Description = cloudManga.Description;
                // The list starts empty, so the binary-search inserts below keep it sorted by
                // comparatorChaptersByCHash.
                manga.Chapters.clear();

                for (BaseChapterItem ch : cloudManga.Chapters) {
                    ch.isOldest = true;
                    ch.setStoreDir(manga.Directory + GlobalFilesUtils.createValidFileName(ch.title));
                    int res = Collections.binarySearch(manga.Chapters, ch, ChapterItem.comparatorChaptersByCHash);
                    // A negative result encodes the insert point, for example -3 gives index 2. A
                    // result of zero or more means a chapter with the same chash is already there,
                    // so that one is dropped.
                    if (res < 0)
                        manga.Chapters.add(-res - 1, ch);
                }
            }

            // The list is empty here either when the cloud chapters were empty or when the cloud
            // returned no manga and the local list was already empty.
            if (manga.Chapters.size() == 0) {
                parser.getMangaComplete(manga, null);
            }

            downloadCoverIfNeed(parser, manga);
            manga.calc();
        }
    }

    /**
     * Returns null when the server returned nothing. A missing required field throws after
     * the manga is created, and the exception is caught. The caller then gets null as well,
     * never a partly filled manga.
     */
    public static MangaItem getMangaCompleteFromCloudByMHash(ApplicationEx app, String mhash){
        MangaItem manga = null;
        try {
            JSONObject data = app.mw7sync.client.getSiteMangaByMHash(mhash);
            if(data!=null) {
                manga = new MangaItem();
                manga.parserId = data.getLong("parser_id");
                manga.setTitle(data.getString("title"));
                manga.setAuthor(data.getString("author"));
                manga.setMangaLink(data.getString("link"));
                manga.setUniq(data.getString("uniq"));
                manga.Description = data.getString("description");
                // With ihash present, the image link is a fixed base URL plus the hash. Otherwise
                // it is the optional image field, or null when that is missing.
                if(data.has("ihash"))
                    manga.ImageLink = "http://s3.comicsync.example/images/mangas/200/" + data.getString("ihash");
                else
                    manga.ImageLink = JSON.getStringSafe(data, "image", null);
                manga.setGenreLine(data.getString("genres"));
                manga.ReadIsRightToLeft = data.getBoolean("reading_direction");
                manga.Status = data.getInt("status");


                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject d = items.getJSONObject(i);
                    ChapterItem cd = (ChapterItem) manga.createChapterItem();
                    cd.date = d.getLong("date");
                    cd.setTitle(d.getString("title"));
                    cd.setLinkDir(d.getString("link"));
                    // is_read is optional; the other chapter fields are required and throw when
                    // missing.
                    if (d.has("is_read"))
                        cd.isRead = d.getBoolean("is_read");
                    manga.Chapters.add(cd);
                }
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
            manga = null;
        }

        return manga;
    }

    public static MangaItem getMangaCompleteFromCloud(ApplicationEx app, String link){
        // The cloud is looked up by the hash that HashHelper.getMHash2 gives for the manga link,
        // not by the link itself.
        String mhash2 = HashHelper.getMHash2(link);
        return getMangaCompleteFromCloudByMHash(app, mhash2);
    }
    

    /**
     * Only sets the manga directory. It passes false where prepareMangaItemFromCloud passes true,
     * and it fetches nothing.
     */
    public static void importMangaItemFromCloud(MangaItem manga, ApplicationEx app) {
        ParserClass parser = app.Parsers.getParserByLocalId(manga.parserId);
        if(parser !=null) {
            app.storageHelper.setMangaDir(parser, manga, false);
        }
    }

    /**
     * Skipped when the image link is empty. After the cover is downloaded, its vibrant palette
     * color becomes the accent color, and the current accent color is used when no vibrant color
     * is found.
     */
    public static void downloadCoverIfNeed(ParserClass parser, MangaItem manga){
        if(GlobalStringUtils.isNotEmpty(manga.ImageLink)){
            String cover = MangaCoverLoaderAsyncTask.downloadCoverIfNeed(parser, manga, manga.ImageLink, manga.getImageFile());
            if(cover != null){
                Bitmap bmp = BitmapFactory.decodeFile(cover);
                if(bmp != null) {
                    Palette p = Palette.generate(bmp);
                    if (p != null) {
                        manga.setAccentColor(p.getVibrantColor(manga.accentColor));
                    }
                }
            }
        }
    }

    
    public static long setReadedItems(ApplicationEx app, org.json.JSONArray readed, ArrayList<ChapterItem> chaptersCache)
            throws UnsupportedEncodingException, JSONException {
        // A positive date from the server is stamped on every cached chapter, which are then
        // saved. Zero or a negative value leaves the cache and database alone. The date is
        // returned either way.
        long dateLong = app.mw7sync.client.arrayReaded(readed);
        if (dateLong > 0) {
            for (ChapterItem ch : chaptersCache) {
                ch.setDateLong(dateLong);
            }
            app.DBAdapter.insertChapters(chaptersCache, Long.MAX_VALUE);
        }
        return dateLong;
    }


    /**
     * When tmpLink or tmpManga is given, it is overwritten and reused as a search key, so links
     * and mangas must be sorted by the matching comparators. Otherwise the lookup is done by sync
     * ids. Returns false only when the manga or category is missing or on JSONException.
     */
    public static boolean syncLinkMangaWithCategory(ApplicationEx app, List<MangaItem> mangas, List<CategoryItem> categories, List<LinkCategory> links, BelbeRoSync.MangaCategoryLink cloudLink, LinkCategory tmpLink, MangaItem tmpManga) {
        try {
            LinkCategory link;
            if(tmpLink!=null) {
                tmpLink.mangaSync = cloudLink.mangaSyncId;
                tmpLink.categorySync = cloudLink.categorySyncId;
                link = SortHelper.findItemFromSortList(tmpLink, links, SortHelper.comparatorLinks);
            }else {
                String mangaSyncId = cloudLink.mangaSyncId;
                int categorySyncId = cloudLink.categorySyncId;
                link = LinkCategory.getBySync(mangaSyncId, categorySyncId, links);
            }
            // No local link: one is built from the manga and category found by their sync ids,
            // given the cloud date, and saved.
            if (link == null) {
                MangaItem manga;
                if (tmpManga!=null){
                    tmpManga.syncId = cloudLink.mangaSyncId;
                    manga = SortHelper.findItemFromSortList(tmpManga, mangas, SortHelper.comparatorBySyncId);
                }else
                    manga = MangaItem.getMangaBySyncId(cloudLink.mangaSyncId, mangas);
                if (manga == null)
                    return false;
                CategoryItem category = CategoryItem.getBySyncId(cloudLink.categorySyncId, categories);
                if (category == null)
                    return false;
                link = new LinkCategory(manga, category);
                if (tmpLink != null) {
                    // Inserting at the binary-search position keeps links sorted for later lookups
                    // with tmpLink.
                    int pos = Collections.binarySearch(links, tmpLink, SortHelper.comparatorLinks);
                    links.add(pos < 0 ? -pos - 1 : pos, link);
                } else
                    links.add(link);
                link.dateLong = cloudLink.dateLong;
                app.DBAdapter.insertLinkToCategories(link);
            } else if (link.removed) {
                if (link.dateLong > 0) {
                    try {
                        app.mw7sync.client.removeLinkMangaWithCategory(link);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    MangaItem manga;
                    if (tmpManga!=null){
                        tmpManga.syncId = cloudLink.mangaSyncId;
                        manga = SortHelper.findItemFromSortList(tmpManga, mangas, SortHelper.comparatorBySyncId);
                    }else
                        manga = MangaItem.getMangaBySyncId(cloudLink.mangaSyncId, mangas);
                    // The manga and category are looked up here only to check that both still
                    // exist; the existing link object is reused.
                    if (manga == null)
                        return false;
                    CategoryItem category = CategoryItem.getBySyncId(cloudLink.categorySyncId, categories);
                    if (category == null)
                        return false;

                    link.removed = false;
                    link.dateLong = cloudLink.dateLong;
                    app.DBAdapter.insertLinkToCategories(link);
                }
            } else {
                // Equal dates still rewrite the link, so the cloud date wins ties.
                if(link.dateLong <= cloudLink.dateLong){
                    link.dateLong = cloudLink.dateLong;
                    app.DBAdapter.insertLinkToCategories(link);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Finds the local category from the cloud title and sync id. Returns the category's Modify
     * flag as it stands before saving, and the category is written to the database on every path.
     */
    public static boolean mergeCategoryAndJSONObject(ApplicationEx app, BelbeRoSync.MangaCategory categoryObj, ArrayList<CategoryItem> localCategories) {
        CategoryItem localCategory = CategoryItem.getBy(categoryObj.title, categoryObj.syncId, localCategories);
        if (localCategory == null) {
            localCategory = new CategoryItem(categoryObj.title);
            localCategory.syncId = categoryObj.syncId;
            localCategory.Modify = true;
            localCategories.add(localCategory);
        } else if (localCategory.removed) {
            // A removed category with a sync id of zero or more has its removal sent to the cloud.
            // One with a negative id is revived from the cloud copy.
            if (localCategory.syncId >= 0) {
                try {
                    app.mw7sync.client.removeCategory(localCategory.Title, localCategory.syncId);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                localCategory.removed = false;
                localCategory.Modify = true;
            }
        } else if (localCategory.syncId < 0) {
            // A negative sync id takes the cloud's id, which links the local category to the cloud
            // one.
            localCategory.syncId = categoryObj.syncId;
            localCategory.Modify = true;
        } else if(!localCategory.Title.equalsIgnoreCase(categoryObj.title)){
            localCategory.setTitle(categoryObj.title);
        }

        boolean r = localCategory.Modify;
        app.DBAdapter.insertCategory(localCategory);

        return r;
    }

    /**
     * Merges each cloud category in turn and returns true when at least one merge left its
     * category marked as modified.
     */
    public static boolean syncCategoriesAndJSONArray(ApplicationEx app, ArrayList<CategoryItem> localCategories, List<BelbeRoSync.MangaCategory> cloudCategories) throws JSONException {

        int count = 0;
        for(BelbeRoSync.MangaCategory categoryObj : cloudCategories){
            if(mergeCategoryAndJSONObject(app, categoryObj, localCategories))
                count++;
        }

        return count > 0;
    }

}
