/*
 * Lists the favourite stations. When the user picks one, it stores that station's short title and
 * number in the "Widget" preferences under keys made from the widget id, sets the result to OK and
 * starts UpdateWidgetService for that widget. The result is set to canceled first, so leaving
 * without a pick makes the launcher drop a newly added widget.
 */
package com.rennevio.velibco.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the favourite station that a widget shows. Opened by the launcher when the
 * widget is added (EXTRA_APPWIDGET_ID) and by the widget's settings area ("appId").
 */
public class AppWidgetConfigure extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "appId" takes priority over EXTRA_APPWIDGET_ID; if neither is present, the id is 0.
        final int appWidgetId = getIntent().getIntExtra("appId", getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The result stays canceled until a station is picked; pressing back or an empty
        // favourites list leaves it that way.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

        final List<StationItem> favoris = DataManager.getFavoris();

        // With no favourites, only a message is shown and the result stays canceled.
        if (favoris.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.noFavoris);
            setContentView(empty);
            return;
        }

        List<String> titles = new ArrayList<>();
        for (StationItem item : favoris) {
            titles.add(item.getTitleCourt(this));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            StationItem item = favoris.get(position);
            // For widget 12, the key "12" holds the short title and "12+Id" holds the station
            // number as text.
            getSharedPreferences("Widget", MODE_PRIVATE).edit()
                    .putString("" + appWidgetId, item.getTitleCourt(this))
                    .putString(appWidgetId + "+Id", item.getId())
                    .apply();

            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
            // Passes appId so that only this widget is refreshed straight away.
            startService(new Intent(this, UpdateWidgetService.class).putExtra("appId", appWidgetId));
            finish();
        });
        setContentView(list);
    }
}
