/*
 * Feeds the collection widget's tiles from its own copy of the app's manga list. The host calls
 * onDataSetChanged to refresh that copy, then calls getCount, getViewAt and getItemId, which all
 * read the copy. Positions therefore stay consistent between refreshes even if the app's list
 * changes meanwhile.
 */
package org.belbero.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import org.belbero.android.items.MangaItem;

/**
 * One tile (cover and title) per library manga for the collection widgets. A tap sends the
 * widget's click template filled with manga_id and title.
 */
@TargetApi(11)
public class TilesRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final ArrayList<MangaItem> mangas = new ArrayList<MangaItem>();

    /**
     * The intent is not read, so every widget instance shows the same list.
     */
    public TilesRemoteViewsFactory(Context appContext, Intent intent) {
        context = appContext;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();
        mangas.clear();
        mangas.addAll(app.globalData.mangas);
    }

    @Override
    public void onDestroy() {
        mangas.clear();
    }

    @Override
    public int getCount() {
        return mangas.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        MangaItem manga = mangas.get(position);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_cover);
        rv.setViewVisibility(R.id.empty_view, View.GONE);
        rv.setTextViewText(R.id.tile_title, manga.Title);
        // The launcher cannot open the app's files by path, so the cover goes through
        // FilesProvider. FilesProvider opens it read-only, and only when it is an image inside a
        // storage folder.
        rv.setImageViewUri(R.id.tile_image, FilesProvider.getContentUri(manga.getImageFile()));

        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("manga_id", manga.id);
        fillInIntent.putExtra("title", manga.Title);
        rv.setOnClickFillInIntent(R.id.tile_layout, fillInIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return mangas.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
