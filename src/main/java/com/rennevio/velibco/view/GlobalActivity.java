/*
 * The main screen: a list of stations fed by DataManager. onCreate sets up the adapter and click
 * handlers, starts location and the menu, and registers one local receiver for DataManager's
 * broadcasts plus "ShowStation" and "FindEnd". It then asks for permissions and starts the master
 * request. Results come back only as broadcasts: most of them rebuild the list from
 * getListStations, "FindEnd" hides the spinner shown by the nearest-station items, and
 * "ShowStation" selects a row. Menu entries come from MenuManager's item list, with each entry's
 * id equal to its index, which onOptionsItemSelected uses to look up the entry's action.
 */
package com.rennevio.velibco.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.LocManager;
import com.rennevio.velibco.manager.MenuManager;
import com.rennevio.velibco.model.HideMenuItem;
import com.rennevio.velibco.model.StationItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The station list: a tap refreshes a station, a long press switches it in the favourites, and
 * the bundled menu's items run in the action bar.
 */
public class GlobalActivity extends Activity
{
    private ListView listView;
    private ProgressBar progress;
    private ArrayAdapter<StationItem> adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy. Every action without its own branch
     * (NOTIF_GENERAL_OK, NOTIF_GENERAL_CACHE, NOTIF_STATION_OK, NOTIF_REFRESH_FAV) falls to
     * refreshList, so a new action added to the filter also rebuilds the list unless it gets its
     * own branch here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (DataManager.NOTIF_GENERAL_ERR.equals(action))
            {
                Toast.makeText(GlobalActivity.this, R.string.toastGeneralErr, Toast.LENGTH_SHORT).show();
            }
            else if ("FindEnd".equals(action))
            {
                progress.setVisibility(View.GONE);
            }
            else if ("ShowStation".equals(action))
            {
                // The id is matched against StationItem.getId, which is the station number as
                // text.
                showStation(intent.getStringExtra("id"));
            }
            else
            {
                refreshList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global);
        progress = findViewById(R.id.progress);
        listView = findViewById(R.id.list);

        adapter = new ArrayAdapter<StationItem>(this, R.layout.row_station)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.row_station, parent, false);
                // The title gets a "★ " prefix when getFavorisIndex finds the id; it is read each
                // time a row is drawn, so the star changes only when the row is redrawn.
                StationItem item = getItem(position);

                ((TextView) row.findViewById(R.id.nom)).setText((DataManager.getFavorisIndex(item.getId()) != -1 ? "★ " : "") + item.getTitleCourt(GlobalActivity.this));
                // Each count is coloured by DataManager.getTextColor's thresholds.
                setCount(row.findViewById(R.id.numberVelo), item.getNumberAvailableBikes(), R.string.textVelo);
                setCount(row.findViewById(R.id.numberPark), item.getNumberAvailableBikesStands(), R.string.textPlace);
                return row;
            }
        };
        listView.setAdapter(adapter);
        // A tap only starts a request for that one station; the list changes when a broadcast
        // arrives.
        listView.setOnItemClickListener((parent, view, position, id) -> DataManager.getInstance(this).launchStationRequest(adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) ->
        {
            // Returning true consumes the long press, so no click follows it.
            DataManager.switchFavoris(adapter.getItem(position));
            return true;
        });

        // If the permission is already granted, this starts location updates; if not, the
        // SecurityException is caught and onRequestPermissionsResult tries again.
        LocManager.getInstance(this);
        MenuManager.getInstance(this).initMenu();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {DataManager.NOTIF_GENERAL_OK, DataManager.NOTIF_GENERAL_CACHE, DataManager.NOTIF_GENERAL_ERR,
                DataManager.NOTIF_STATION_OK, DataManager.NOTIF_REFRESH_FAV, "ShowStation", "FindEnd"})
        {
            filter.addAction(action);
        }
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // From API 23 these permissions are asked for at run time; on older versions they are
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // The request code is not checked in onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // With true the request goes to the API; in the tests, false with an empty list is served
        // from the cache instead.
        DataManager.getInstance(this).launchMasterRequest(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Runs whatever the user chose: getInstance requests updates again, and if the permission
        // is still denied its catch leaves the location null.
        LocManager.getInstance(this);
    }

    @Override
    protected void onDestroy()
    {
        // Without this, the destroyed activity would keep receiving broadcasts and touching its
        // old views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void setCount(TextView view, int value, int text)
    {
        // Shows the count, a space, then the resource text, for example 5 followed by the textVelo
        // string.
        view.setText(value + " " + getString(text));
        view.setTextColor(DataManager.getTextColor(value));
    }

    private void refreshList()
    {
        // Both adapter calls notify the ListView, so the rows redraw with the new list.
        adapter.clear();
        adapter.addAll(DataManager.getInstance(this).getListStations());
    }

    private void showStation(String id)
    {
        // Every row with the id is checked and scrolled to; if no row matches, nothing changes.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).getId().equals(id))
            {
                listView.setItemChecked(i, true);
                listView.setSelection(i);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        List<HideMenuItem> items = MenuManager.getInstance(this).getItemsMenu();

        // The index is used as both id and order, so item i of getItemsMenu is menu id i.
        for (int i = 0; i < items.size(); i++)
        {
            // The icon path is LOGO_OFF_DIRECTORY plus getImgNameOff, the file name without its
            // extension.
            menu.add(Menu.NONE, i, i, items.get(i).getTitle())
                    .setIcon(Drawable.createFromPath(MenuManager.LOGO_OFF_DIRECTORY + items.get(i).getImgNameOff()))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        DataManager data = DataManager.getInstance(this);
        // Save and restore use this same fixed file in the public Downloads folder.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "velibco-favoris.json");

        // The menu id is an index into getItemsMenu, so that list must be the same as when
        // onCreateOptionsMenu built the menu.
        switch (MenuManager.getInstance(this).getItemsMenu().get(menuItem.getItemId()).getAction())
        {
            case "refresh":
                data.launchMasterRequest(true);
                break;
            case "nearestPlace":
                // The spinner stays visible until the receiver gets "FindEnd".
                progress.setVisibility(View.VISIBLE);
                data.getNearestPlace();
                break;
            case "nearestVelo":
                progress.setVisibility(View.VISIBLE);
                data.getNearestVelo();
                break;
            case "save":
                byte[] bytes = data.sauvegardeExterne();
                // null from sauvegardeExterne means no backup; an error is shown and the file is
                // not touched.
                if (bytes == null)
                {
                    Toast.makeText(this, R.string.ToastSauvegardeErr, Toast.LENGTH_LONG).show();
                    break;
                }
                // Creates Downloads if needed, so the stream can open.
                backup.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(backup))
                {
                    out.write(bytes);
                    Toast.makeText(this, R.string.ToastSauvegardeOk, Toast.LENGTH_LONG).show();
                }
                catch (IOException e)
                {
                    Toast.makeText(this, R.string.ToastSauvegardeErr, Toast.LENGTH_LONG).show();
                }
                break;
            case "restore":
                // The buffer is sized from the file's length and readFully fills it exactly; a
                // missing file makes the stream's constructor throw, which shows the error toast.
                byte[] read = new byte[(int) backup.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(backup)))
                {
                    in.readFully(read);
                    // The boolean result is ignored here; the tests show that restaurationExterne
                    // itself shows the error toast when the content is invalid.
                    data.restaurationExterne(read);
                }
                catch (IOException e)
                {
                    Toast.makeText(this, R.string.ToastRestaurationErr, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Any other action is left to the base class.
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }
}
