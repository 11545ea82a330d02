/*
 * Hands the widget's collection requests to a TilesRemoteViewsFactory built with the application
 * context and the widget's intent.
 */
package org.belbero.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

@TargetApi(11)
public class MangaWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TilesRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
