/*
 * Robolectric tests of the home-screen widget path: GlobalAppWidgetProvider creates widgets,
 * AppWidgetConfigure ties a widget to a favourite station, and UpdateWidgetService fetches counts
 * and draws them. setUp starts TestSupport, loads the station list through DataManager, waits for
 * the load to end and makes the first station a favourite. Robolectric only records startService
 * calls, so tests run the recorded service themselves and read what it drew through
 * ShadowAppWidgetManager. The station of each widget is kept in the "Widget" preferences under
 * "<widgetId>+Id", and the service replies with local "valenbici-station-ok" broadcasts that carry
 * an idWidget extra.
 */
package com.rennevio.velibco.widget;

import static com.rennevio.velibco.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.TestSupport;
import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and returns the views last applied to them, which the text helper
     * reads.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception
    {
        TestSupport.start();
        DataManager data = DataManager.getInstance(app);
        data.launchMasterRequest(true);
        await(() -> !DataManager.isLoading);
        // The configure list in the first test picks this favourite at position 0.
        DataManager.switchFavoris(data.getListStations().get(0));
    }

    @After
    public void tearDown()
    {
        TestSupport.stop();
    }

    /** Runs the service that the app last started, as the system would. */
    private void runStartedService()
    {
        Intent started = shadowOf(app).getNextStartedService();
        // One start command with start id 1 matches a single system start of the service.
        Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);
    }

    private String text(int widgetId, int viewId)
    {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void configuredWidgetShowsCountsAndRefreshButtonRedraws() throws Exception
    {
        int id = widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
        // Creating the widget can record a service start; clearing it lets runStartedService below
        // run the start made after configuring.
        shadowOf(app).clearStartedServices();

        // The widget id travels in EXTRA_APPWIDGET_ID, as the system passes it to a configure
        // activity.
        Activity configure = Robolectric.buildActivity(AppWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = (ListView) shadowOf(configure).getContentView();
        list.performItemClick(null, 0, 0);
        // Choosing a station finishes the configure activity with RESULT_OK, which confirms the
        // widget to the system.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        runStartedService();
        await(() -> text(id, R.id.numberVelo).equals("8 vélos"));
        assertEquals("GARE", text(id, R.id.nom));
        assertEquals("12 places", text(id, R.id.numberPark));
        // GARE reports 8 bikes and 12 free stands; 8 bikes are drawn in COLOR_GREEN.
        assertEquals(DataManager.COLOR_GREEN, ((TextView) widgets.getViewFor(id).findViewById(R.id.numberVelo)).getCurrentTextColor());

        // The next request reports 1 bike and 19 stands for the first station, and a single bike
        // is drawn in COLOR_ORANGE below.
        TestSupport.setCounts(1, 1, 19);
        widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
        // The refresh click sends the widget's pending intent; idling the main looper delivers it
        // so the provider starts the service again.
        shadowOf(app.getMainLooper()).idle();
        runStartedService();
        await(() -> text(id, R.id.numberVelo).equals("1 vélos"));
        assertEquals(DataManager.COLOR_ORANGE, ((TextView) widgets.getViewFor(id).findViewById(R.id.numberVelo)).getCurrentTextColor());
    }

    @Test
    public void widgetWithoutFavouriteIsSkipped() throws Exception
    {
        int id = widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
        // This widget has no station entry in the preferences, and the service is started without
        // any intent.
        UpdateWidgetService service = Robolectric.buildService(UpdateWidgetService.class).create().startCommand(0, 1).get();

        assertEquals("", text(id, R.id.nom));
        // The load indicator stays visible and the name empty, since nothing was fetched for this
        // widget.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.load).getVisibility());
        assertEquals("velibco-widget", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The service still ran in the foreground on the "velibco-widget" channel and stopped
        // itself once there was nothing left to draw.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnlyOnceEveryWidgetIsDrawn() throws Exception
    {
        DataManager data = DataManager.getInstance(app);
        // Station 1 also becomes a favourite, so both widgets below point at favourite stations.
        DataManager.switchFavoris(data.getListStations().get(1));
        int first = widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
        int second = widgets.createWidget(GlobalAppWidgetProvider.class, R.layout.appwidget);
        // commit writes synchronously, so both entries are visible before the service starts.
        app.getSharedPreferences("Widget", 0).edit().putString(first + "+Id", data.getListStations().get(0).getId())
                .putString(second + "+Id", data.getListStations().get(1).getId()).commit();

        ServiceController<UpdateWidgetService> service = Robolectric.buildService(UpdateWidgetService.class).create();
        // Registered after the service's receiver, so it sees each reply just after the service has drawn it.
        List<Boolean> stoppedAfterReply = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.hasExtra("idWidget"))
                {
                    // The flag is sampled right after the service has handled the same reply.
                    stoppedAfterReply.add(shadowOf(service.get()).isStoppedBySelf());
                }
            }
        }, new IntentFilter("valenbici-station-ok"));
        service.startCommand(0, 1);

        await(() -> stoppedAfterReply.size() == 2);
        // After the first reply one widget is still waiting, so the service keeps running; after
        // the second it has stopped itself.
        assertEquals(Arrays.asList(false, true), stoppedAfterReply);
        // The second widget shows station 2's 15 free stands.
        assertEquals("15 places", text(second, R.id.numberPark));
    }
}
