/*
 * All refresh work is done in UpdateWidgetService; this provider only decides whether the intent
 * carries a widget id.
 */
package com.rennevio.velibco.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Starts UpdateWidgetService for every widget on an update, and for one widget when its refresh
 * button sends "VelibcoClick" with its "appId".
 */
public class GlobalAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The appWidgetIds are not passed on; the intent carries no extra.
        context.startService(new Intent(context, UpdateWidgetService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("VelibcoClick".equals(intent.getAction())) {
            // A missing appId becomes 0.
            context.startService(new Intent(context, UpdateWidgetService.class).putExtra("appId", intent.getIntExtra("appId", 0)));
        } else {
            // Every other action goes to the base class, which dispatches it to onUpdate and the
            // other callbacks.
            super.onReceive(context, intent);
        }
    }
}
