/*
 * Refreshes every home-screen station widget, or just the one named by the "appId" extra, by
 * drawing each widget in a loading state and asking DataManager for fresh station data. Replies
 * come back as local broadcasts that the receiver hands to refreshView, which draws the counts and
 * bike figures. The pendingRequests counter ties the two halves together: onStart raises it once
 * per request sent, refreshView lowers it once per reply drawn, and the service stops itself when
 * it reaches zero. The service runs in the foreground for its whole life.
 */
package com.rennevio.velibco.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.utils.Utils;
import com.rennevio.velibco.view.GlobalActivity;
import com.rennevio.velibco.view.R;

public class UpdateWidgetService extends Service {

    /**
     * Action of the broadcast fired by the refresh button; the widget id travels in its "appId"
     * extra.
     */
    private static final String widgetCLICK = "VelibcoClick";

    // Station requests still waiting for their reply. The service stops once none is left.
    private int pendingRequests = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The notification channel is created first so that the foreground notification posted on
        // the next line has a channel to use.
        Utils.createNotifChannelIfNeeded(this.getApplicationContext());
        this.startForeground(1, Utils.getForegroundNotification(getApplicationContext()));

        IntentFilter filter = new IntentFilter(DataManager.NOTIF_STATION_OK);
        filter.addAction(DataManager.NOTIF_STATION_ERR);
        // The receiver is registered here, before any onStart runs, so replies to requests sent
        // from onStart are received.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            // receiver may already be unregistered
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
        // Every placed instance of the GlobalAppWidgetProvider widget is refreshed by default.
        int[] allwidgetId = appWidgetManager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), GlobalAppWidgetProvider.class));

        int appId = 0;
        if (null != intent) {
            appId = intent.getIntExtra("appId", 0);
        }
        // An appId of 0 (missing extra or null intent) keeps the full list; for example, an appId
        // of 42 narrows the list to {42}.
        if (appId != 0) {
            allwidgetId = new int[1];
            allwidgetId[0] = appId;
        }

        for (int appWidgetId : allwidgetId) {

            SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("Widget", Context.MODE_PRIVATE);
            // Each widget's station id is stored under "<widgetId>+Id", so widget 42 reads the key
            // "42+Id"; a widget with no stored id gets "".
            String stationId = prefs.getString(appWidgetId + "+Id", "");

            StationItem station = DataManager.getFavorisItem(stationId);

            // Widgets without a matching favourite are skipped, and no request is counted for
            // them.
            if (null != station) {
                RemoteViews widgetView = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.appwidget);
                widgetView.setTextViewText(R.id.nom, station.getTitleCourt(this.getApplicationContext()));

                // The loading indicator replaces the refresh button until the reply is drawn in
                // refreshView.
                widgetView.setViewVisibility(R.id.load, View.VISIBLE);
                widgetView.setViewVisibility(R.id.refresh, View.INVISIBLE);
                Intent globalIntent = new Intent();
                globalIntent.setClassName(this.getPackageName(), GlobalActivity.class.getName());
                globalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                globalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent settingsIntent = new Intent();
                settingsIntent.setClassName(this.getPackageName(), AppWidgetConfigure.class.getName());
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                settingsIntent.putExtra("appId", appWidgetId);

                // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so each
                // widget's settings screen gets the current appId. The header uses a request code
                // of appWidgetId*2, for example 10 for widget 5.
                widgetView.setOnClickPendingIntent(R.id.layoutPlace, PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                widgetView.setOnClickPendingIntent(R.id.header, PendingIntent.getActivity(this.getApplicationContext(), appWidgetId*2, globalIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // This first update shows the station name and the loading state before any data
                // arrives.
                appWidgetManager.updateAppWidget(appWidgetId, widgetView);

                // Each call raises pendingRequests once; refreshView lowers it once per reply.
                updateAppWidget(station, appWidgetId);
            }
        }

        // With no request sent, no reply would ever stop the service.
        if (pendingRequests == 0) {
            stopSelf();
        }

        super.onStart(intent, startId);
    }

    public void updateAppWidget(StationItem item, int appWidgetId) {
        // The count is raised before the request is launched, so the decrement in refreshView
        // always has a matching increment.
        pendingRequests++;
        DataManager.getInstance(this.getApplicationContext()).launchStationRequest(item, appWidgetId);
    }

    private void refreshView(int appWidgetId, StationItem item) {

        // A new RemoteViews is built and pushed in full, so it replaces the loading state drawn in
        // onStart.
        RemoteViews widgetView = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.appwidget);

        widgetView.setViewVisibility(R.id.load, View.INVISIBLE);
        widgetView.setViewVisibility(R.id.refresh, View.VISIBLE);

        if (null != item) {
            widgetView.setTextViewText(R.id.nom, item.getTitleCourt(this.getApplicationContext()));

            widgetView.setViewVisibility(R.id.layoutPlace, View.VISIBLE);

            // The text colour comes from DataManager.getTextColor applied to the count, the same
            // way as for bikes below.
            widgetView.setTextColor(R.id.numberPark, DataManager.getTextColor(item.getNumberAvailableBikesStands()));
            widgetView.setTextViewText(R.id.numberPark, item.getNumberAvailableBikesStands() + " " + getString(R.string.textPlace));

            widgetView.setTextColor(R.id.numberVelo, DataManager.getTextColor(item.getNumberAvailableBikes()));

            widgetView.setTextViewText(R.id.ilya, item.getDateStringOnly());

            widgetView.setTextViewText(R.id.numberVelo, item.getNumberAvailableBikes() + " " + getString(R.string.textVelo));
        } else {
            widgetView.setViewVisibility(R.id.layoutPlace, View.INVISIBLE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());

        Intent defineIntent = new Intent(widgetCLICK);
        defineIntent.putExtra("appId", appWidgetId);
        // Tapping refresh sends a widgetCLICK broadcast that carries this widget's id, with
        // appWidgetId as the request code.
        widgetView.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(this.getApplicationContext(), appWidgetId, defineIntent, 0));
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);

        // The service stops after the last pending response has been drawn.
        if (--pendingRequests <= 0) {
            stopSelf();
        }
    }

    /**
     * Both the success and the error replies carry the station and the widget id. A reply missing
     * either is dropped before refreshView runs, so refreshView only receives a non-null item from
     * here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            StationItem item = null;
            int idWidget = -1;

            if (intent.getAction().equals(DataManager.NOTIF_STATION_OK)) {
                item = (StationItem) intent.getSerializableExtra("item");
                idWidget = intent.getIntExtra("idWidget", -1);
                if (idWidget < 0 || null == item) {
                    return;
                }
            } else if (intent.getAction().equals(DataManager.NOTIF_STATION_ERR)) {
                item = (StationItem) intent.getSerializableExtra("item");
                idWidget = intent.getIntExtra("idWidget", -1);
                if (idWidget < 0 || null == item) {
                    return;
                }
            } else {
                return;
            }

            refreshView(idWidget, item);
        }
    };
}
