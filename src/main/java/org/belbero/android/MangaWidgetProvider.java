/*
 * Drives a home-screen widget whose tile collection is filled by MangaWidgetService and reloaded
 * when manga data changes. onUpdate binds each widget to that service and wires click and home
 * broadcasts back to this receiver, and onReceive turns those broadcasts into opening a manga or
 * the main screen. A static worker Handler, created by the first instance, carries a static
 * ContentObserver on the mangas URI, so one observer serves all widgets and asks the
 * AppWidgetManager to reload the tiles. A REFRESH broadcast re-registers that observer on the
 * worker thread and then forces a reload.
 */
package org.belbero.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import org.belbero.android.activity.MainActivity;
import org.belbero.android.activity.MangaHostActivity;

@TargetApi(11)
public class MangaWidgetProvider extends AppWidgetProvider {

    /**
     * Action strings for broadcasts this receiver sends to itself; onReceive matches them with
     * equals, so each value must stay distinct.
     */
    public static String CLICK_ACTION = "org.welvovan.mangawatchman.full.CLICK";
    public static String HOME_ACTION = "org.welvovan.mangawatchman.full.HOME";
    public static String REFRESH_ACTION = "org.welvovan.mangawatchman.full.REFRESH";
    public static String UPDATE_ACTION = "org.welvovan.mangawatchman.full.UPDATE";
    /**
     * Shared by every provider instance. The first construction creates it, and observers keep the
     * Handler they were built with.
     */
    private static Handler sWorkerQueue;
    /**
     * Built by onEnabled or by a REFRESH broadcast when still null, then registered on the mangas
     * URI.
     */
    private static MangaDataProviderObserver sDataObserver;

    public MangaWidgetProvider() {
        // The first provider instance starts the shared worker thread.
        if (sWorkerQueue == null) {
            HandlerThread sWorkerThread = new HandlerThread("MangaWidgetProvider-worker");
            sWorkerThread.start();
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onEnabled(Context context) {
        final ContentResolver r = context.getContentResolver();
        // Registers only when no observer exists yet, so enabling again does not stack observers;
        // sWorkerQueue is already set because this instance's constructor ran, and true also
        // matches descendant URIs.
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, MangaWidgetProvider.class);
            sDataObserver = new MangaDataProviderObserver(mgr, cn, sWorkerQueue);
            r.registerContentObserver(MangaProvider.CONTENT_MANGAS_URI, true, sDataObserver);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(REFRESH_ACTION)) {
            // Clears queued messages with what 0 from the worker queue, then posts the
            // re-registration so it runs on the worker thread rather than the broadcast thread.
            sWorkerQueue.removeMessages(0);
            sWorkerQueue.post(new Runnable() {
                @Override
                public void run() {
                    final ContentResolver r = context.getContentResolver();
                    final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    final ComponentName cn = new ComponentName(context, MangaWidgetProvider.class);

                    // Unregistering first keeps the existing observer from being registered twice;
                    // if none exists yet, one is built with the shared worker Handler.
                    if (sDataObserver != null) {
                        r.unregisterContentObserver(sDataObserver);
                    } else {
                        sDataObserver = new MangaDataProviderObserver(mgr, cn, sWorkerQueue);
                    }
                    r.registerContentObserver(MangaProvider.CONTENT_MANGAS_URI, true, sDataObserver);

                    // Asks every widget of this provider to reload its tiles collection, whether
                    // or not the data changed.
                    mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widget_tiles);
                }
            });
        } else if (action.equals(CLICK_ACTION)) {
            // manga_id falls back to Long.MAX_VALUE when the broadcast carries no such extra.
            MangaHostActivity.openMangaFromService(context, intent.getLongExtra("manga_id", Long.MAX_VALUE), intent.getStringExtra("title"));
        } else if (action.equals(HOME_ACTION)) {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // reuses a running MainActivity by closing activities above it.
            Intent i = new Intent(context.getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
        // Passes the broadcast on so the standard widget actions still reach onEnabled, onUpdate
        // and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Builds and pushes a fresh RemoteViews for each widget id; an empty array changes
        // nothing.
        for (int i = 0; i < appWidgetIds.length; i++) {
            Intent intent = new Intent(context, MangaWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent equality ignores extras, so encoding the whole intent, widget id included,
            // into its data URI makes each widget's adapter intent distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setRemoteAdapter(appWidgetIds[i], R.id.widget_tiles, intent);
            // widget_empty is shown in place of the tiles while the service reports no items.
            rv.setEmptyView(R.id.widget_tiles, R.id.widget_empty);

            Intent onClickIntent = new Intent(context, MangaWidgetProvider.class);
            onClickIntent.setAction(CLICK_ACTION);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // The data URI again separates each widget's click intent; tile fill-in intents merge
            // their extras, such as manga_id and title, into this template.
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead
            // of keeping the old ones.
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.widget_tiles, onClickPendingIntent);

            Intent homeIntent = new Intent(context, MangaWidgetProvider.class);
            homeIntent.setAction(HOME_ACTION);
            // Shares request code 0 with the click intent but has another action, so the two
            // PendingIntents stay separate.
            PendingIntent homePendingIntent = PendingIntent.getBroadcast(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widget_home, homePendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidgets(Context context) {
        // notifyAppWidgetViewDataChanged exists only from API 11, so older devices skip the
        // reload.
        if (Build.VERSION.SDK_INT >= 11) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, MangaWidgetProvider.class);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(componentName), R.id.widget_tiles);
        }
    }

    /**
     * Runs onChange on the Handler it was given, here the shared worker thread, and reloads the
     * tiles of every widget of the stored component.
     */
    static class MangaDataProviderObserver extends ContentObserver {

        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;

        MangaDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
        }

        @Override
        public void onChange(boolean selfChange) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.widget_tiles);
        }
    }
}
