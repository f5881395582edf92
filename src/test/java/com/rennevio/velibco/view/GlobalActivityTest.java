/*
 * Robolectric tests of GlobalActivity's station list and options menu, run against station data
 * from TestSupport, whose counts a test can change between requests with setCounts. setUp starts
 * TestSupport, builds the activity and waits until DataManager has finished loading and all six
 * stations are listed; tearDown stops TestSupport again. The helpers row and clickMenu read one
 * row's text and fire a menu item by its action name. DataManager and MenuManager are reached
 * through static members and getInstance, so favourites and menu items live outside the activity
 * object.
 */
package com.rennevio.velibco.view;

import static com.rennevio.velibco.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevio.velibco.TestSupport;
import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.MenuManager;
import com.rennevio.velibco.model.HideMenuItem;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GlobalActivityTest
{
    private GlobalActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.start();
        activity = Robolectric.buildActivity(GlobalActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        // Tests start only once loading has ended and the list holds six rows, so positions 0 to 5
        // stand for the same stations in every test.
        await(() -> !DataManager.isLoading && list.getCount() == 6);
    }

    @After
    public void tearDown()
    {
        TestSupport.stop();
    }

    private String row(int position, int id)
    {
        // A null convertView makes the adapter build a fresh row, so the text always reflects the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void clickMenu(String action)
    {
        // clickMenuItem takes a position, so this assumes the activity's menu lists its items in
        // the same order as getItemsMenu.
        List<HideMenuItem> items = MenuManager.getInstance(null).getItemsMenu();
        for (int i = 0; i < items.size(); i++)
        {
            // There is no break, so every item with a matching action is clicked.
            if (items.get(i).getAction().equals(action))
            {
                shadowOf(activity).clickMenuItem(i);
            }
        }
    }

    @Test
    public void listShowsStationsTapRefreshesAndLongPressMarksFavourite() throws Exception
    {
        assertEquals("GARE", row(0, R.id.nom));
        assertEquals("8 vélos", row(0, R.id.numberVelo));
        assertEquals("0 vélos", row(1, R.id.numberVelo));
        TextView stands = list.getAdapter().getView(2, null, list).findViewById(R.id.numberPark);
        assertEquals("0 places", stands.getText().toString());
        // Row 2 has no free stand, so its stands count is drawn in COLOR_ROUGE.
        assertEquals(DataManager.COLOR_ROUGE, stands.getCurrentTextColor());

        // The await below expects row 0 to read "2 vélos" after the tap, so this changes what the
        // next request reports for the first station.
        TestSupport.setCounts(1, 2, 18);
        // A tap asks for fresh counts for that station; the reply arrives asynchronously, hence
        // the await.
        list.performItemClick(null, 0, 0);
        await(() -> row(0, R.id.numberVelo).equals("2 vélos"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling the main looper runs the queued list update before the row is read; a favourite's
        // name gets the "★ " prefix.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("★ GARE", row(0, R.id.nom));
    }

    @Test
    public void nearestActionsSelectTheNearestFreeStation() throws Exception
    {
        // Beside station 2, which has no bike and 15 free stands.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.9311);
        here.setLongitude(4.8886);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Idling delivers the simulated fix to the activity's location listeners before the menu
        // is used.
        shadowOf(activity.getMainLooper()).idle();

        clickMenu("nearestVelo");
        // The progress view is shown while the search runs and hidden again when it ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Station 2 beside the user has no bike, so the nearest station with a bike, HOTEL DE
        // VILLE, is checked instead.
        assertEquals("HOTEL DE VILLE", row(list.getCheckedItemPosition(), R.id.nom));

        clickMenu("nearestPlace");
        // For free stands, station 2 at position 1 qualifies with its 15 stands, so it is chosen.
        await(() -> list.getCheckedItemPosition() == 1);
    }

    @Test
    public void nearestWithoutLocationTellsTheUser() throws Exception
    {
        // No location has been simulated here, so the search ends without a position and tells the
        // user through toastLocDesac.
        clickMenu("nearestVelo");
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.toastLocDesac), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parseMenuHidesItemsOutOfDatesOrVersionAndStoresIcons() throws Exception
    {
        new File(MenuManager.LOGO_OFF_DIRECTORY).mkdirs();
        // Deleting any earlier copy makes the length check below prove that this parse downloaded
        // the icon; "menu_save.png" is stored without its extension.
        new File(MenuManager.LOGO_OFF_DIRECTORY, "menu_save").delete();
        // Only the first item should survive: the second starts in the future, the third has
        // already ended, and the fourth asks for version 274, which the test expects the app to
        // lack while it meets 273.
        MenuManager.getInstance(activity).parseMenu(new JSONObject("{\"MENU\": ["
                + "{\"title\": \"shown\", \"icteloff\": \"menu_save.png\", \"date_fin\": \"2999-01-01\", \"version\": 273},"
                + "{\"title\": \"to come\", \"date_debut\": \"2999-01-01\"},"
                + "{\"title\": \"ended\", \"date_fin\": \"2001-01-01\"},"
                + "{\"title\": \"newer app\", \"version\": 274}]}"), true);

        List<HideMenuItem> items = MenuManager.getInstance(null).getItemsMenu();
        assertEquals(1, items.size());
        assertEquals("shown", items.get(0).getTitle());
        assertTrue(new File(MenuManager.LOGO_OFF_DIRECTORY, "menu_save").length() > 0);
    }

    @Test
    public void saveThenRestoreBringsFavouritesBack() throws Exception
    {
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        clickMenu("save");
        // A second long press on the same row removes the favourite again, so -1 below shows that
        // it is gone before restoring.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        assertEquals(-1, DataManager.getFavorisIndex("4"));

        clickMenu("restore");
        // Restore brings back the favourites written by save, so station "4" from position 3 is
        // again first in the list.
        assertEquals(0, DataManager.getFavorisIndex("4"));
        assertEquals(activity.getString(R.string.ToastRestaurationOk), ShadowToast.getTextOfLatestToast());
    }
}
