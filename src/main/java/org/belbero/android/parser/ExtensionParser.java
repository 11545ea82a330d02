/*
 * Adapts an installed extension app, reached through its content provider, to ParserClass.
 * newExtensionParser queries provider.<package>/info to build the parser. Its contentUri then
 * prefixes every query: /mangas for the catalog, /mangas/get for a manga's description and
 * chapters, /chapters/get for page links, and /page/get for an image link. Rows are copied out of
 * the cursors into proto or item objects, and each cursor is closed in a finally block. Logos come
 * from the provider's assets or by download, and are cached in memory and in the covers directory.
 */
package org.belbero.android.parser;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.belbero.android.ApplicationEx;
import org.belbero.android.db.DBAdapter;
import org.belbero.android.helpers.StorageHelper;
import org.welvovan.common.GlobalFilesUtils;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.common.android.BitmapHackFactory;
import org.welvovan.common.android.ImageDownloader;
import org.welvovan.mangawatchman.items.BaseChapterItem;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ExtensionParser extends ParserClass {
    public static final String ACTION_CHECK_EXTENSIONS = "belbero.extension.CHECK_EXTENTIONS";
    public static final String ACTION_CONFIRM = "org.welvovan.mangawatchman.CONFIRM";
    public static final String EXTENSION_URI = "extension_uri";

    public static final String CONTENT = "content://";
    public static final String ASSET = "asset://";


    public static final String KEY_TITLE = "title";
    public static final String KEY_FOLDER = "folder";
    public static final String KEY_CATALOG = "catalog";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_IS_MATURE = "is_mature";
    public static final String KEY_URI = "uri";
    public static final String KEY_PREFS = "prefs";
    public static final String KEY_CONF_LINK = "config_link";
    public static final String KEY_DUMP_LINK = "dump_link";
    public static final String KEY_EMAIL = "email";

    /**
     * Floor for extension parser ids; getNewParserIdForExtention returns one more than the largest
     * extension id found, or BASE_ID + 1.
     */
    static long BASE_ID = 0x9000;
    public long id = Long.MAX_VALUE;

    public String contentUri;
    public String logo;
    public String language;
    public String folderName;
    /**
     * Logo kept after the first load so later loadLogo calls show it without loading again.
     */
    Bitmap logoBitmap;
    private final ApplicationEx app;

    public String email;
    /**
     * Raw string from column 1 of the provider's info row.
     */
    public String prefs;

    public ExtensionParser(ApplicationEx app, String uri, String title, String catalog, String folder, String logo, String lang, long parserId) {
        // The base link is only the host of the catalog URL, while the full catalog URL is kept in
        // publicCatalog.
        super(title, folder, GlobalLinksUtils.getUrlHost(catalog), parserId, 0);
        this.app = app;
        this.contentUri = uri;
        this.folderName = folder;
        this.logo = logo;
        this.language = lang;
        publicCatalog = catalog;
    }

    public String getDirectoryName(){
        return folderName;
    }

    public String getParserUri(){
        return contentUri;
    }

    /**
     * Returns null when the cursor is null or empty or when any exception is thrown; otherwise it
     * returns one proto per row.
     */
    public ArrayList<MangaProtos.ProtoManga> getLightMangaList(boolean resetLoaded) {
        ArrayList<MangaProtos.ProtoManga> protoMangaArrayList = null;
        Cursor mangasCursor = null;
        try {
            mangasCursor = app.getContentResolver().query(Uri.parse(CONTENT + contentUri + "/mangas"), null, null, null, null);
            if (mangasCursor != null && mangasCursor.moveToFirst()) {
                protoMangaArrayList = new ArrayList<>();
                // One builder is reused for every row; loadLightManga clears it first, and build()
                // takes a separate message each time.
                MangaProtos.ProtoManga.Builder builder = MangaProtos.ProtoManga.newBuilder();
                do {
                    loadLightManga(mangasCursor, builder);
                    protoMangaArrayList.add(builder.build());
                } while(mangasCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBAdapter.closeCursor(mangasCursor);
        }
        return protoMangaArrayList;
    }


    public boolean getMangaComplete(BaseMangaItem mItem, ArrayList<BaseChapterItem> removed) {
        long time = System.currentTimeMillis();
        Cursor chaptersCursor = null;
        try {
            // The manga link is URL-encoded as the link query parameter.
            chaptersCursor = app.getContentResolver().query(Uri.parse(CONTENT + contentUri + "/mangas/get?link=" + URLEncoder.encode(mItem.getMangaLink(), "UTF-8")), null, null, null, null);
            // With no rows the method returns false and leaves the item unchanged.
            if (chaptersCursor == null || !chaptersCursor.moveToFirst()) {
                return false;
            }
            // the first row carries the description, the chapters follow it
            mItem.setDescription(chaptersCursor.getString(1));

            int i = 0;
            // Each row after the first holds the chapter title in column 0 and the link in column
            // 1. A chapter already found by title, link and directory is skipped, so repeated
            // loads add only new chapters.
            while (chaptersCursor.moveToNext()) {
                String title = chaptersCursor.getString(0);
                String link = chaptersCursor.getString(1);
                String dir = mItem.Directory + GlobalFilesUtils.createValidFileName(title);
                if(mItem.getChapterBy(title, link, dir) == null) {
                    BaseChapterItem chItem = mItem.createChapterItem();
                    chItem.setTitle(title);
                    chItem.setLinkDir(link);
                    chItem.setStoreDir(dir);
                    mItem.Chapters.add(chItem);
                    // New chapters get dates time, time+1, time+2 and so on in the provider's
                    // order; for example, three new chapters at time T get T, T+1 and T+2, so each
                    // date is distinct.
                    chItem.setDate(i++ + time);
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            DBAdapter.closeCursor(chaptersCursor);
        }
        // A StartDate of 0 marks a manga that has never been loaded. Then every chapter, including
        // any added earlier, is marked as oldest.
        if (mItem.StartDate == 0) {
            mItem.setStartDate(time);
            for (BaseChapterItem chItem : mItem.Chapters) {
                chItem.isOldest = true;
            }
        }
        mItem.setLastUpdate(time);
        mItem.sortChapters();
        return true;
    }

    public boolean getChapterComplete(BaseChapterItem chItem, String mangaLink) {
        Cursor pagesCursor = null;
        try {
            pagesCursor = app.getContentResolver().query(Uri.parse(CONTENT + contentUri + "/chapters/get?link=" + URLEncoder.encode(chItem.linkDir, "UTF-8")), null, null, null, null);
            // Pages are cleared before the result is checked, so a null or empty cursor leaves the
            // chapter with no pages and the method returns false.
            chItem.pages.clear();
            if (pagesCursor != null && pagesCursor.moveToFirst()) {
                do {
                    String linkToPage = pagesCursor.getString(0);
                    String linkToImage = pagesCursor.getString(1);
                    // addPage takes the image link first and the page link second, which is the
                    // reverse of the column order.
                    chItem.addPage(linkToImage, linkToPage);
                } while (pagesCursor.moveToNext());
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            DBAdapter.closeCursor(pagesCursor);
        }
        return false;
    }

    /**
     * Returns column 0 of the first row, or null when there are no rows or the encoding fails.
     */
    public String getChapterPageImage(String link) {
        String s = null;
        Cursor imageCursor = null;
        try {
            imageCursor = app.getContentResolver().query(Uri.parse(CONTENT + contentUri + "/page/get?link=" + URLEncoder.encode(link, "UTF-8")), null, null, null, null);
            if (imageCursor != null && imageCursor.moveToFirst()) {
                s = imageCursor.getString(0);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            DBAdapter.closeCursor(imageCursor);
        }
        return s;
    }


    protected Boolean getMangaCompleteFromString(BaseMangaItem mItem, BufferedReader reader, ArrayList<String> chLinks){
        return null;
    }

    @Override
    public String getLanguage() {
        return language;
    }


    public void loadLogo(final ImageView image) {
        // The tag records which logo this view is waiting for, so the async callback fills only a
        // view that still wants it, such as a list row that has not been reused.
        image.setTag(logo);
        // A cached bitmap shows at once; when there is none this clears the view until loading
        // finishes.
        image.setImageBitmap(logoBitmap);
        if (logoBitmap == null) {
            // The loaded logo is stored as CoversDir + folderName + ".jpg".
            String saveLogo = StorageHelper.CoversDir + folderName + ".jpg";
            BitmapHackFactory.OnBitmapDecodeListener decoder = null;
            if (logo.startsWith(ASSET)) {
                decoder = new BitmapHackFactory.OnBitmapDecodeListener(){
                    @Override
                    public Bitmap getDecodeBitmap(String logo, String file) {
                        Bitmap bitmap = null;
                        try {
                            AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(Uri.parse(CONTENT + contentUri + "/" + ExtensionParser.this.logo.replace(ASSET, "")), null);
                            if(fd != null) {
                                try {
                                    bitmap = BitmapFactory.decodeStream(fd.createInputStream());
                                } finally {
                                    fd.close();
                                }
                            }
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        return bitmap;
                    }
                };
            }
            BitmapHackFactory.loadBitmapAsync(logo, saveLogo, decoder, new ImageDownloader.OnImageLoadedListener() {
                @Override
                public void imageLoaded(String uri, String file, Bitmap imageBitmap) {
                    if (uri.equals(image.getTag())) {
                        logoBitmap = imageBitmap;
                        image.setImageBitmap(imageBitmap);
                    }
                }
            });
        }
    }

    /**
     * Column order: 0 link, 1 title, 2 author, 3 comma-separated genre numbers, 4 cover, 5 rating,
     * 6 status. The uniq key is the page name of the link. Genre entries below zero, or falling
     * back to the -1 default, are skipped. Rating and status default to 0.
     */
    static void loadLightManga(Cursor c, MangaProtos.ProtoManga.Builder mangaItem) {
        mangaItem.clear();
        mangaItem.setLink(c.getString(0));
        mangaItem.setTitle(c.getString(1));
        mangaItem.setUniq(GlobalLinksUtils.getPageName(c.getString(0), true));
        mangaItem.setAuthor(c.getString(2));
        // Example: "3,x,-2,7" adds genres 3 and 7, because "x" falls back to -1 and -2 is below
        // zero.
        String [] ss = c.getString(3).split(",");
        for(String s : ss) {
            int g = GlobalTypeUtils.getIntDef(s, -1);
            if(g >= 0) {
                mangaItem.addGenres(g);
            }
        }
        mangaItem.setCover(c.getString(4));
        mangaItem.setRating(GlobalTypeUtils.getIntDef(c.getString(5), 0));
        mangaItem.setStatus(GlobalTypeUtils.getIntDef(c.getString(6), 0));
    }

    /**
     * Info columns: 0 uri, 1 prefs, 2 title, 3 public link, 4 language, 5 icon, 6 mature flag, 7
     * folder, 8 email. A new parser is built from the first row only.
     */
    public static void newExtensionParser(Activity context, ResolveInfo info, ArrayList<ExtensionParser> providers) {
        Uri uriInfo = Uri.parse(CONTENT + "provider." + info.activityInfo.packageName + "/info");
        Cursor infoCursor = null;
        try {
            infoCursor = context.getContentResolver().query(uriInfo, null, null, null, null);
            if (infoCursor != null) {
                ApplicationEx app = (ApplicationEx) context.getApplication();
                if (infoCursor.moveToFirst()) {
                    String uri = infoCursor.getString(0);
                    String title = infoCursor.getString(2);
                    String publicLink = infoCursor.getString(3);
                    String language = infoCursor.getString(4);
                    String icon = infoCursor.getString(5);
                    String folder = infoCursor.getString(7);
                    // The id is computed from app.Parsers, not from the providers list being
                    // filled.
                    ExtensionParser parser = new ExtensionParser(app, uri, title, publicLink, folder, icon, language, getNewParserIdForExtention(app.Parsers));
                    parser.prefs = infoCursor.getString(1);
                    parser.email = infoCursor.getString(8);
                    parser.isAdultContent = GlobalTypeUtils.getBoolDef(infoCursor.getString(6), false);
                    providers.add(parser);
                }
                while (infoCursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            DBAdapter.closeCursor(infoCursor);
        }
    }


    /**
     * Example: with extension ids 0x9001 and 0x9003 the result is 0x9004; with no extensions it is
     * 0x9001. Ids below BASE_ID never lower the result.
     */
    public static long getNewParserIdForExtention(ArrayList<ParserClass> parsers) {
        long result = BASE_ID;
        for(ParserClass p : parsers) {
            if(p instanceof ExtensionParser) {
                result = Math.max(result, p.parserId);
            }
        }
        return result + 1;
    }
}
