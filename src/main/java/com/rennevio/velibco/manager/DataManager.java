/*
 * Keeps the station list and the favourite stations in static state, filled from a remote API and
 * a local JSON cache and announced through local broadcasts. getInstance must first receive a
 * non-null Context, because preferences, toasts and every broadcast use the stored mContext.
 * launchMasterRequest serves stations from memory or cache and may start GeneralTask, which parses
 * the full list, replaces favourites that match by id, and stores the response and its time.
 * StationTask refreshes a single station. The nearest-station calls set a flag, refresh data older
 * than a minute, and nearestTreatment then picks the closest station with a free stand or bike.
 */
package com.rennevio.velibco.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.model.StationItem;
import com.rennevio.velibco.utils.Utils;
import com.rennevio.velibco.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager
{
    /**
     * Action strings of the local broadcasts sent here; receivers must register for exactly these
     * strings.
     */
    public static final String NOTIF_GENERAL_OK        = "valenbici-general-ok";
    public static final String NOTIF_GENERAL_ERR       = "valenbici-general-err";
    public static final String NOTIF_GENERAL_CACHE     = "valenbici-general-cache";
    public static final String NOTIF_STATION_OK        = "valenbici-station-ok";
    public static final String NOTIF_STATION_ERR       = "valenbici-station-err";
    public static final String NOTIF_REFRESH_FAV       = "valenbici-refresh-fav";

    //Numbers (green / orange / rouge)
    public static final int NUMBER_COLOR_GREEN        = 4;
    public static final int NUMBER_COLOR_ORANGE       = 1;

    //Numbers colors
    public static final int COLOR_GREEN    = -7555763;
    public static final int COLOR_ORANGE   = -282565;
    public static final int COLOR_ROUGE    = -898234;

    public static final String PREF_NAME = "PrefsName";

    //Singleton
    private static DataManager instance = null;

    /**
     * Last non-null Context given to getInstance, shared by static and instance methods alike.
     */
    private static Context mContext;

    //List
    private static HashMap<String, Typeface> listFont;
    /**
     * Replaced as a whole by parseListeStations; null until the cache or the API has been parsed.
     */
    private static List<StationItem> listStations;
    /**
     * Loaded lazily by getFavoris; entries are replaced in place by id when newer station data
     * arrives.
     */
    private static List<StationItem> listFavoris;
    /**
     * Pending nearest-bike and nearest-stand requests, cleared by nearestTreatment and checked by
     * GeneralTask.onPostExecute.
     */
    private boolean nearestVelo;
    private boolean nearestPlace;

    //Flag
    public static boolean isLoading = false;

    /**
     * Loads once from the "Favoris" cache, then returns that same list object, so callers that
     * change it change the shared list. Any failure while loading or parsing leaves an empty list
     * rather than null.
     */
    public static synchronized List<StationItem> getFavoris()
    {
        if (listFavoris != null)
        {
            return listFavoris;
        }

        try
        {
            //File cache exist ??
            List<StationItem> list = new ArrayList<>();
            JSONArray array = CacheManager.loadCacheArray("/Android/data/com.rennevio.valenbici.view", "Favoris");

            for (int i = 0; i < array.length(); i++)
            {
                list.add(new StationItem(array.optJSONObject(i)));
            }

            listFavoris = list;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            listFavoris = new ArrayList<>();
        }

        return listFavoris;
    }

    public static int getFavorisIndex(final String id)
    {
        List<StationItem> list = getFavoris();

        if (list == null)
        {
            return -1;
        }

        for (int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getId().equals(id))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the list's own element rather than the argument, so switchFavoris can remove it by
     * reference; null when no id matches.
     */
    public static StationItem getFavorisItem(final String id)
    {
        List<StationItem> list = getFavoris();

        for(int i = 0; i < list.size(); i++)
        {
            if (list.get(i).getId().equals(id))
            {
                return list.get(i);
            }
        }

        return null;
    }

    /**
     * A null ctx keeps the Context stored earlier, so the first call must pass one.
     */
    public static DataManager getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new DataManager();
        }

        //Init list font
        if (listFont == null)
        {
            listFont = new HashMap<>();
        }

        if (ctx != null)
        {
            mContext = ctx;
        }

        return instance;
    }

    /**
     * Thresholds come from the "SelectColor" preferences (defaults 0 and 3) and are each raised by
     * one. With the defaults, 4 or more is green, 1 to 3 orange, and 0 red; for example, 2 gives
     * orange. With saved left=1 and right=5, orange starts at 2 and green at 6.
     */
    public static int getTextColor(final int value)
    {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("SelectColor", Context.MODE_PRIVATE);

        int left = 0, right = 3;
        left = sharedpreferences.getInt("left", left);
        right = sharedpreferences.getInt("right", right);

        left++;
        right++;

        if (value >= right)
        {
            return COLOR_GREEN;
        }
        else if (value >= left)
        {
            return COLOR_ORANGE;
        }
        else
            return COLOR_ROUGE;
    }

    /**
     * Sorts a copy, so listStations keeps its order, but the copy holds the same StationItem
     * objects, so the distances set here show through listStations too. The stand search wins when
     * both flags are set. The flags are reset and "FindEnd" is broadcast in every case, even with
     * no list loaded.
     */
    private void nearestTreatment()
    {
        if (listStations != null)
        {
            List<StationItem> list = new ArrayList<>(listStations);
            Location loc = LocManager.getLocation();

            // A latitude or longitude of exactly 0 is treated as no position fix.
            if ((loc != null) && (loc.getLatitude() != 0) && (loc.getLongitude() != 0))
            {
                float distance[] = new float[1];

                for (int i = 0; i < list.size(); i++)
                {
                    Location.distanceBetween(list.get(i).getLocation().latitude, list.get(i).getLocation().longitude,
                                             loc.getLatitude(), loc.getLongitude(), distance);

                    list.get(i).setDistance(distance[0]);
                }

                // Uses StationItem's own ordering after each distance has been set; the first
                // match in the loops below is taken as the nearest.
                Collections.sort(list);

                boolean found = false;
                if (nearestPlace)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        if (list.get(i).getNumberAvailableBikesStands() > 0)
                        {
                            found = true;
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ShowStation").putExtra("id", list.get(i).getId()));
                            break;
                        }
                    }

                    if (!found)
                    {
                        Toast.makeText(mContext, R.string.toastSmartNotFound, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (nearestVelo)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        if (list.get(i).getNumberAvailableBikes() > 0)
                        {
                            found = true;
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("ShowStation").putExtra("id", list.get(i).getId()));
                            break;
                        }
                    }

                    if (!found)
                    {
                        Toast.makeText(mContext, R.string.toastSmartNotFound, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                Toast.makeText(mContext, R.string.toastLocDesac, Toast.LENGTH_SHORT).show();
            }
        }

        nearestPlace = false;
        nearestVelo = false;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("FindEnd"));
    }

    /**
     * The new list is assigned only after every element has parsed, so a bad element keeps the
     * previous listStations. Each station also passes through updateFavoris, which replaces a
     * favourite with the same id and broadcasts it.
     */
    private boolean parseListeStations(JSONArray array)
    {
        if (array == null)
        {
            return false;
        }

        try
        {
            List<StationItem> list = new ArrayList<>();

            // On an empty array getJSONObject(0) throws, so an empty response counts as a parse
            // failure.
            System.out.println("---DATA = " + array.getJSONObject(0));

            for (int i = 0; i < array.length(); i++)
            {
                StationItem station = new StationItem(array.getJSONObject(i));
                updateFavoris(station, true);
                list.add(station);
            }

            listStations = list;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Write errors are only logged, so the in-memory favourites and the cache can differ
     * afterwards.
     */
    public static void saveFavoris()
    {
        if (listFavoris == null)
        {
            return;
        }

        try
        {
            JSONArray final_array = new JSONArray();
            for (int i = 0; i < listFavoris.size(); i++)
            {
                final_array.put(listFavoris.get(i).getJsonCache());
            }

            CacheManager.createCache(final_array, "/Android/data/com.rennevio.valenbici.view", "Favoris");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts each favourite with ok false; used when the full list could not be parsed.
     */
    public static synchronized void sendFavorisErr()
    {
        List<StationItem> favoris = getFavoris();

        for(int i = 0; i < favoris.size(); i++)
        {
            updateFavoris(favoris.get(i), false);
        }
    }

    /**
     * Toggles membership by id: a stored entry is removed, otherwise the given item is appended.
     * The change is saved at once, and NOTIF_REFRESH_FAV lets views reload.
     */
    public static synchronized void switchFavoris(final StationItem data)
    {
        listFavoris = getFavoris();

        StationItem ref = getFavorisItem(data.getId());

        if (ref != null)
        {
            listFavoris.remove(ref);
        }
        else
            listFavoris.add(data);

        saveFavoris();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_REFRESH_FAV));
    }

    public static void updateFavoris(final StationItem data, final boolean ok)
    {
        updateFavorisAndSend(data, ok, false);
    }

    public static void updateFavorisAndSend(final StationItem data, final boolean ok, final boolean forceSend)
    {
        updateFavorisAndSend(data, ok, forceSend, null);
    }

    /**
     * Replacing in place keeps the favourites' order. A broadcast goes out only for a favourite or
     * when forceSend is set, which single-station refreshes use so that non-favourite screens and
     * widgets still get an answer. idWidget is added only when given.
     */
    public static synchronized void updateFavorisAndSend(final StationItem data, final boolean ok, final boolean forceSend, final Integer idWidget)
    {
        int index = getFavorisIndex(data.getId());
        Intent intent = null;

        if (index != -1)
        {
            listFavoris.set(index, data);
        }

        if ((index != -1) || forceSend)
        {
            if (ok)
            {
                intent = new Intent(NOTIF_STATION_OK);
            }
            else
            {
                intent = new Intent(NOTIF_STATION_OK);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_STATION_ERR).putExtra("item", data));
            }

            intent.putExtra("item", data);

            if (idWidget != null)
            {
                intent.putExtra("idWidget", idWidget);
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    public List<StationItem> getListStations()
    {
        return listStations == null ? new ArrayList<StationItem>() : listStations;
    }

    /**
     * The saved "date" defaults to 0, so before any successful fetch the gap is always at least
     * 60000 ms and a forced refresh starts; onPostExecute then sees nearestPlace and runs
     * nearestTreatment. If a load is already running, no new task starts, but that task's
     * onPostExecute still sees the flag.
     */
    public void getNearestPlace()
    {
        nearestPlace = true;

        SharedPreferences sharedpreferences = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        long date = sharedpreferences.getLong("date", 0);

        Date now = new Date();

        if ((now.getTime() - date) >= 60000)
        {
            //Lancer la requete MASTER
            launchMasterRequest(true);
        }
        else
            nearestTreatment();
    }

    public void getNearestVelo()
    {
        nearestVelo = true;

        SharedPreferences sharedpreferences = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
        long date = sharedpreferences.getLong("date", 0);

        Date now = new Date();

        if ((now.getTime() - date) >= 60000)
        {
            //Lancer la requete MASTER
            launchMasterRequest(true);
        }
        else
            nearestTreatment();
    }

    /**
     * With no stations in memory it tries the "General" cache; a usable cache is broadcast as
     * NOTIF_GENERAL_CACHE and ends the call unless force is set. A missing or unparsable cache
     * falls through to the network even when force is false. Stations already in memory are
     * announced the same way. isLoading prevents a second concurrent GeneralTask.
     */
    public void launchMasterRequest(final boolean force)
    {
        if ((listStations == null) || listStations.isEmpty())
        {
            JSONArray jcache = CacheManager.loadCacheArray("/Android/data/com.rennevio.valenbici.view", "General");

            if ((jcache != null) && (parseListeStations(jcache)))
            {
                //Notify
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_CACHE));

                if (!force)
                {
                    return;
                }
            }
        }
        else
        {
            //Notify
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_CACHE));

            if (!force)
            {
                return;
            }
        }

        if (!isLoading)
        {
            Utils.execute(new GeneralTask());
        }
    }

    public void launchStationRequest(final StationItem station)
    {
        launchStationRequest(station, null);
    }

    /**
     * Skipped while a full load runs unless the request is for a widget; the widget id, possibly
     * null, reaches StationTask as its second parameter.
     */
    public void launchStationRequest(final StationItem station, final Integer idWidget)
    {
        if (isLoading && (idWidget == null))
        {
            return;
        }

        Utils.execute(new StationTask(), new Object[]
        {
            station, idWidget
        });
    }

    /**
     * Only the first station with the same id is replaced; an unknown id leaves the list
     * unchanged.
     */
    public void replaceStationInGlobal(final StationItem station)
    {
        if (listStations == null)
        {
            return;
        }

        for (int i = 0; i < listStations.size(); i++)
        {
            if (listStations.get(i).getId().equals(station.getId()))
            {
                listStations.set(i, station);
                break;
            }
        }
    }

    /**
     * The bytes are parsed as a JSON array before the cache is written, so invalid data shows the
     * error toast and leaves the stored favourites untouched.
     */
    public boolean restaurationExterne(byte[] data)
    {
        try
        {
            CacheManager.createCache(new JSONArray(new String(data)), "/Android/data/com.rennevio.valenbici.view", "Favoris");

            //Reload favorites from the restored cache
            listFavoris = null;
            getFavoris();

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_REFRESH_FAV));
            Toast.makeText(mContext, R.string.ToastRestaurationOk, Toast.LENGTH_LONG).show();
            return true;
        }
        catch (JSONException e)
        {
            Toast.makeText(mContext, R.string.ToastRestaurationErr, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null on any failure, including a missing cache.
     */
    public byte[] sauvegardeExterne()
    {
        try
        {
            return CacheManager.loadCacheArray("/Android/data/com.rennevio.valenbici.view", "Favoris").toString().getBytes("utf-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so isLoading
     * stays true for the whole fetch.
     */
    private class GeneralTask extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            String url = MappingManager.URL_GLOBAL;
            System.out.println("---URL = " + url.replaceAll("apiKey=[^&]*", "apiKey=***"));
            JSONArray array = ApiManager.callAPIJsonArray(url);

            try
            {
                // On success the response becomes the new "General" cache, and its time goes to
                // "Global"/"date", which the nearest-station calls compare against. An exception
                // while caching returns false even though listStations was already replaced.
                if (parseListeStations(array))
                {
                    //Sauvegarde de la réponse sur le stockage local
                    CacheManager.createCache(array, "/Android/data/com.rennevio.valenbici.view", "General");

                    //Enregistrer la date dans les préférences
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
                    editor.putLong("date", Calendar.getInstance().getTimeInMillis());
                    editor.apply();

                    return true;
                }
                else
                {
                    sendFavorisErr();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            isLoading = false;

            if (result)
            {
                //Broadcast
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_OK));
            }
            else
            {
                //Broadcast
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NOTIF_GENERAL_ERR));
            }

            // Completes a pending nearest-station request with whatever list is in memory, after
            // either success or failure.
            if (nearestPlace || nearestVelo)
            {
                nearestTreatment();
            }
        }
    }

    /**
     * params[0] is the station to refresh; params[1] is an Integer widget id or null.
     */
    private class StationTask extends AsyncTask<Object, Object, Boolean>
    {
        private StationItem item = null;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            StationItem data = (StationItem)params[0];

            JSONObject json = ApiManager.callAPI(MappingManager.URL_STATION.replace("__ID_STATION__", data.getId()));

            try
            {
                //modif disponibilité
                item = new StationItem(json);
                // Replaced before the broadcast, so the receivers' redraw sees the new counts.
                replaceStationInGlobal(item);
                updateFavorisAndSend(item, true, true, (Integer)params[1]);
                return true;
            }
            catch (Exception e)
            {
                // On failure the previous station object is sent with ok false and forceSend, so
                // listeners still get a reply.
                item = data;
                updateFavorisAndSend(item, false, true, (Integer)params[1]);
                e.printStackTrace();
            }

            return false;
        }

    }
}
