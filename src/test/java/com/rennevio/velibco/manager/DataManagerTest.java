/*
 * Tests DataManager against JcdecauxStub. setUp starts the server, gets DataManager for the
 * application and records every broadcast of its six actions. Each test starts a request, waits
 * with await on isLoading or on a recorded action, then checks the broadcasts and the state.
 * Clearing a static field with TestSupport.clear acts like a fresh process, so the next read must
 * come from the file caches.
 */
package com.rennevio.velibco.manager;

import static com.rennevio.velibco.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.TestSupport;
import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.view.R;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended while await runs the main looper; tests clear the list before a step
     * to check only what that step sent.
     */
    private final List<Intent> received = new ArrayList<>();
    private DataManager data;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.start();
        data = DataManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {DataManager.NOTIF_GENERAL_OK, DataManager.NOTIF_GENERAL_ERR, DataManager.NOTIF_GENERAL_CACHE,
                DataManager.NOTIF_STATION_OK, DataManager.NOTIF_STATION_ERR, DataManager.NOTIF_REFRESH_FAV})
        {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        TestSupport.stop();
    }

    private boolean got(String action)
    {
        // Matches on action alone, in any order and any number of times.
        return received.stream().anyMatch(i -> i.getAction().equals(action));
    }

    private void load() throws Exception
    {
        data.launchMasterRequest(true);
        // isLoading returns to false whether the request succeeded or failed.
        await(() -> !DataManager.isLoading);
    }

    @Test
    public void masterRequestLoadsThenServesCacheAndKeepsListOnError() throws Exception
    {
        load();
        assertTrue(got(DataManager.NOTIF_GENERAL_OK));
        assertEquals(6, data.getListStations().size());
        assertEquals("GARE", data.getListStations().get(0).getTitleCourt(app));

        // A new start reads the General cache without asking the API.
        TestSupport.clear(DataManager.class, "listStations");
        received.clear();
        // false with an empty list reads the cache without calling the API: NOTIF_GENERAL_CACHE
        // arrives and isLoading stays false.
        data.launchMasterRequest(false);
        await(() -> got(DataManager.NOTIF_GENERAL_CACHE));
        assertFalse(DataManager.isLoading);
        assertEquals(6, data.getListStations().size());

        // With invalid JSON in the served file, the next master request fails to parse, so
        // NOTIF_GENERAL_ERR is sent and the six stations already loaded are kept.
        Files.write(TestSupport.stations.toPath(), "not json".getBytes());
        load();
        assertTrue(got(DataManager.NOTIF_GENERAL_ERR));
        assertEquals(6, data.getListStations().size());
    }

    @Test
    public void unknownStationResendsOldItemAsFailed() throws Exception
    {
        load();
        // A copy of the first station made through the getJsonCache round trip, with number 99,
        // which the served file does not contain.
        StationItem unknown = new StationItem(data.getListStations().get(0).getJsonCache().put("number", 99));
        received.clear();
        data.launchStationRequest(unknown);
        await(() -> got(DataManager.NOTIF_STATION_ERR));
        // Local broadcasts pass the Intent within the process, so the extra is the very object
        // that was sent, checked here with ==.
        assertTrue(received.get(0).getSerializableExtra("item") == unknown);
    }

    @Test
    public void favouritesSwitchAndReloadFromCache() throws Exception
    {
        load();
        // Index 2 is station "3", as the next assertion shows.
        StationItem station = data.getListStations().get(2);
        DataManager.switchFavoris(station);
        assertEquals(0, DataManager.getFavorisIndex("3"));

        // After the in-memory list is cleared, getFavoris reloads it from its cache: one item with
        // 18 bikes shows the favourite was saved along with its counts.
        TestSupport.clear(DataManager.class, "listFavoris");
        assertEquals(1, DataManager.getFavoris().size());
        assertEquals(18, DataManager.getFavorisItem("3").getNumberAvailableBikes());

        // A second switch on the same station removes it and sends NOTIF_REFRESH_FAV.
        DataManager.switchFavoris(station);
        await(() -> got(DataManager.NOTIF_REFRESH_FAV));
        assertTrue(DataManager.getFavoris().isEmpty());
    }

    @Test
    public void invalidBackupKeepsFavourites() throws Exception
    {
        load();
        DataManager.switchFavoris(data.getListStations().get(0));

        // Broken JSON returns false and shows the error toast; clearing the list and reloading
        // still finds station "1" at index 0, so the saved favourites were not overwritten.
        assertFalse(data.restaurationExterne("{broken".getBytes()));
        assertEquals(app.getString(R.string.ToastRestaurationErr), ShadowToast.getTextOfLatestToast());
        TestSupport.clear(DataManager.class, "listFavoris");
        assertEquals(0, DataManager.getFavorisIndex("1"));
    }

    @Test
    public void textColorFollowsThresholds()
    {
        // Default thresholds: 0 is red, 1 to 3 are orange, 4 and above are green.
        assertEquals(DataManager.COLOR_ROUGE, DataManager.getTextColor(0));
        assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(1));
        assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(3));
        assertEquals(DataManager.COLOR_GREEN, DataManager.getTextColor(4));

        // commit writes synchronously, so getTextColor sees the new limits at once: with left 2
        // and right 5, up to 2 is red, 3 to 5 orange, and above 5 green.
        app.getSharedPreferences("SelectColor", Context.MODE_PRIVATE).edit().putInt("left", 2).putInt("right", 5).commit();
        assertEquals(DataManager.COLOR_ROUGE, DataManager.getTextColor(2));
        assertEquals(DataManager.COLOR_ORANGE, DataManager.getTextColor(5));
        assertEquals(DataManager.COLOR_GREEN, DataManager.getTextColor(6));
    }
}
