/*
 * Binds each stack widget instance to a remote collection adapter and a click template, and lets
 * other code refresh every instance. For each widget id, onUpdate builds an adapter intent to
 * MangaWidgetService. It also builds a broadcast template back to this class with CLICK_ACTION,
 * which the host fills with each tile's extras when tapped. updateWidgets only tells the host that
 * the data changed, so the host asks the adapter for its items again.
 */
package org.belbero.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * The library tiles widget shown as a stack of covers. Clicks are handled as in MangaWidgetProvider.
 */
@TargetApi(11)
public class MangaStackWidgetProvider extends MangaWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MangaWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // one adapter per widget: intent equality ignores extras, so they go into the data
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_stack);
            rv.setRemoteAdapter(appWidgetId, R.id.widget_tiles, intent);
            rv.setEmptyView(R.id.widget_tiles, R.id.widget_empty);

            Intent onClickIntent = new Intent(context, MangaStackWidgetProvider.class);
            onClickIntent.setAction(CLICK_ACTION);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The click template needs the same treatment. PendingIntents match on data, not
            // extras, so with request code 0 and FLAG_UPDATE_CURRENT every widget would otherwise
            // share one PendingIntent carrying the last widget id.
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // FLAG_MUTABLE lets the host merge each tile's fill-in extras into this template on a
            // tap.
            rv.setPendingIntentTemplate(R.id.widget_tiles, PendingIntent.getBroadcast(context, 0, onClickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    public static void updateWidgets(Context context) {
        // Collection widgets and notifyAppWidgetViewDataChanged exist only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, MangaStackWidgetProvider.class);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.widget_tiles);
        }
    }
}
