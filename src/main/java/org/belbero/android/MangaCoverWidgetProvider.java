/*
 * Draws home-screen cover widgets. onUpdate calls updateCoverWidget for every widget id. That
 * method loads the manga tied to the widget id and shows an empty view when there is none.
 * Otherwise it shows the title, the cover image through a FilesProvider content uri, and a click
 * that opens the manga's uri.
 */
package org.belbero.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.belbero.android.activity.CoverWidgetConfigActivity;
import org.belbero.android.items.MangaItem;
import org.belbero.android.sys.UriHelper;

public class MangaCoverWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "MangaCoverWidgetProvider";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ApplicationEx app = (ApplicationEx) context.getApplicationContext();

        for (int i = 0; i < appWidgetIds.length; i++) {
            updateCoverWidget(app, appWidgetManager, appWidgetIds[i]);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Public and static, so one widget can be redrawn by id without a broadcast to the provider.
     */
    public static void updateCoverWidget(ApplicationEx app, AppWidgetManager appWidgetManager, int appWidgetId) {
        MangaItem manga = CoverWidgetConfigActivity.loadMangaByWidgetId(app, appWidgetId);

        // A new RemoteViews is built every time, and updateAppWidget replaces the widget's whole
        // view with it.
        RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_cover);

        // No saved manga for this id shows empty_view and hides the tile.
        if (manga == null) {
            rv.setViewVisibility(R.id.empty_view, View.VISIBLE);
            rv.setViewVisibility(R.id.tile_layout, View.INVISIBLE);
        } else {
            Log.d(TAG, "Cover widget: " + manga.Title + ", id: " + manga.id);
            rv.setViewVisibility(R.id.empty_view, View.INVISIBLE);
            rv.setViewVisibility(R.id.tile_layout, View.VISIBLE);

            rv.setTextViewText(R.id.tile_title, manga.Title);

            rv.setImageViewUri(R.id.tile_image, FilesProvider.getContentUri(manga.getImageFile()));

            Uri uri = UriHelper.makeShowMangaUri(manga.id, manga.Title);

            // the click opens the manga uri directly
            Intent clickIntent = new Intent(Intent.ACTION_VIEW, uri);
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.putExtra("manga_id", manga.id);
            clickIntent.putExtra("title", manga.Title);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // PendingIntents are matched by action and data, not by extras, and the data uri
            // differs per manga. Two widgets showing the same manga therefore share one
            // PendingIntent, and FLAG_UPDATE_CURRENT makes the latest widget id in the extras win.
            PendingIntent pIntent  = PendingIntent.getActivity(app.getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.tile_layout, pIntent);
        }

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
