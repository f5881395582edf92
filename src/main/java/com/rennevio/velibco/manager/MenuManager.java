/*
 * Builds the visible menu items from a JSON object holding a "MENU" array, read from a bundled raw
 * resource at startup or passed to parseMenu. Each item's on and off icons are stored as PNG files
 * under external storage. getInstance must run first with a non-null Context, since it creates the
 * icon directories and stores the Context used for resources and package info. Items whose start
 * date is ahead, whose end date has passed, or whose required version exceeds the installed
 * version code are left out.
 */
package com.rennevio.velibco.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rennevio.velibco.model.HideMenuItem;
import com.rennevio.velibco.view.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager
{
    /**
     * The trailing slashes matter: storeImage appends file names directly, and dirChecker drops
     * the last character.
     */
    private static final String STORAGE_DIRECTORY     = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.rennevio.valenbici.view/menus-img/";
    private static final String LOGO_ON_DIRECTORY     = STORAGE_DIRECTORY + "on/";
    public static final String LOGO_OFF_DIRECTORY     = STORAGE_DIRECTORY + "off/";

    //Singleton
    private static MenuManager instance = null;
    private static Context mContext;

    public static final String NOTIF_MENU_INIT = "valenbici-menuinit";

    //List des menus
    private static List<HideMenuItem> itemsMenu;

    //Flag for update
    private static int currentVersion;

    private MenuManager()
    {
        //Nothing
    }

    /**
     * Accepts null and ignores close failures.
     */
    private static void closeStream(Closeable c)
    {
        if (null != c)
        {
            try
            {
                c.close();
            }
            catch (IOException ignored)
            {
                //Ignore
            }
        }
    }

    /**
     * Expects a path ending in a single separator, which is stripped before any missing
     * directories are created.
     */
    private static void dirChecker(String dir)
    {
        File f = new File(dir.substring(0, dir.length() - 1));

        if (!f.isDirectory())
        {
            f.mkdirs();
        }
    }

    /**
     * Each call builds its own client with 10-second connect and read timeouts and shuts its
     * connection manager down in finally, including after an early return. A status other than
     * 200, a missing body, an exception or undecodable data all give null.
     */
    private static Bitmap downloadBitmap(String url)
    {
        final int timeOut = 10000;
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut);

        final HttpClient client = new DefaultHttpClient(httpParams);

        final HttpRequestBase request = new HttpGet(url);

        InputStream inputStream = null;
        Bitmap bitmap = null;

        try
        {
            final HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() != 200)
            {
                return null;
            }

            final HttpEntity entity = response.getEntity();

            if (null != entity)
            {
                try
                {
                    inputStream = entity.getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                finally
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }

            return bitmap;
        }
        catch (Exception e)
        {
            //On stoppe la sequence
            request.abort();
            e.printStackTrace();
        }
        finally
        {
            //Fermeture de la connection
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * The first call resets currentVersion, creates an empty item list and the icon directories;
     * later calls only swap the Context when given a non-null one.
     */
    public static MenuManager getInstance(Context ctx)
    {
        if (ctx != null)
        {
            mContext = ctx;
        }

        if (instance == null)
        {
            currentVersion = 0;
            instance = new MenuManager();
            itemsMenu = new ArrayList<>();

            dirChecker(LOGO_ON_DIRECTORY);
            dirChecker(LOGO_OFF_DIRECTORY);
        }

        return instance;
    }

    /**
     * An existing file is kept unless overwrite is set. When fromRessources is true, the file name
     * itself is looked up as a drawable and url is ignored. Nothing is written if no bitmap was
     * obtained.
     */
    private void storeImage(final String path, final String file, final String url, final boolean overwrite, final boolean fromRessources)
    {
        File image = new File(path + file);

        if (image.exists() && !overwrite)
        {
            return;
        }

        //Download && store
        Bitmap bm = fromRessources ? getImageFromRessources(file) : downloadBitmap(url);
        ByteArrayOutputStream boas = new ByteArrayOutputStream();

        if (bm == null)
        {
            return;
        }

        bm.compress(Bitmap.CompressFormat.PNG, 100, boas);

        try
        {
            image.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(image))
            {
                fos.write(boas.toByteArray());
            }
        }
        catch (Exception e)
        {
            // A partial file would be taken as stored and never written again.
            image.delete();
            e.printStackTrace();
        }
    }

    /**
     * Reads the int field of R.drawable with this name by reflection; an unknown name returns
     * null.
     */
    public Bitmap getImageFromRessources(final String name)
    {
        int id;
        Bitmap bm = null;

        try
        {
            id = R.drawable.class.getField(name).getInt(null);
            bm = BitmapFactory.decodeResource(mContext.getResources(), id);
        }
        catch (Exception ignored)
        {
            //Ignore
        }

        return bm;
    }

    public List<HideMenuItem> getItemsMenu()
    {
        return itemsMenu == null ? new ArrayList<HideMenuItem>() : itemsMenu;
    }

    /**
     * Runs only while no items are loaded. The whole resource is read, MENU_VERSION (0 if absent)
     * is kept, and parsing uses req false so existing icon files stay as they are.
     */
    public void initMenu()
    {
        //VERIFICATION INIT OK ???
        if ((itemsMenu == null) || (itemsMenu.size() == 0))
        {
            //Loading default menu
            InputStream inputStream = mContext.getResources().openRawResource(R.raw.menuconfigandroid);
            try
            {
                byte inputBuffer[] = new byte[inputStream.available()];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bufferLength = 0;

                while ((bufferLength = inputStream.read(inputBuffer)) != -1)
                {
                    out.write(inputBuffer, 0, bufferLength);
                }

                inputBuffer = out.toByteArray();

                JSONObject json = new JSONObject(new String(inputBuffer));
                currentVersion = json.optInt("MENU_VERSION", 0);

                parseMenu(json, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                closeStream(inputStream);
            }
        }
    }

    //req = refresh ressources
    public synchronized void parseMenu(final JSONObject object, final boolean req)
    {
        // A null object leaves the items unchanged. The new list is assigned only at the end, so a
        // JSON error part-way through keeps the previous items.
        if (object == null)
        {
            return;
        }

        List<HideMenuItem> items = new ArrayList<>();

        try
        {
            JSONArray s_items = object.getJSONArray("MENU");
            HideMenuItem item;
            JSONObject json;
            int size = s_items.length();
            Calendar today = Calendar.getInstance();
            int versionCode = 0;

            //Récupération de la version de l'application
            try
            {
                // If the lookup fails, versionCode stays 0 and every item requiring a version
                // above 0 is hidden.
                versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            for (int i = 0; i < size; i++)
            {
                json = s_items.getJSONObject(i);
                item = new HideMenuItem(json);

                //Download & store (ECRASEMENT SEULEMENT SI REQ = TRUE)
                if (!"".equals(item.getIcteloff()))
                {
                    // Icons are stored before the date and version checks, so currently hidden
                    // items already have their images; a source without "http" is treated as a
                    // drawable name.
                    storeImage(LOGO_OFF_DIRECTORY, item.getImgNameOff(), item.getIcteloff(), req, !item.getIcteloff().contains("http"));
                }
                if (!"".equals(item.getIctelon()))
                {
                    storeImage(LOGO_ON_DIRECTORY, item.getImgNameOn(), item.getIctelon(), req, !item.getIctelon().contains("http"));
                }

                //Le menu ne doit pas encore être visible
                if (item.getDate_debut().after(today.getTime()))
                {
                    continue;
                }

                //La date de fin est dépassée
                if ((item.getDate_fin().getTime() != 0) && !(item.getDate_fin().after(today.getTime())))
                {
                    // Reached when an end time is set (not 0) and is not after now; an end equal
                    // to now counts as passed because after() is strict. For example, an item with
                    // start yesterday, end 0 and version 5 is shown on installed version 7.
                    continue;
                }

                //Min version of APK pas atteinte
                if (item.getVersion() > versionCode)
                {
                    continue;
                }

                items.add(item);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        //Maj des listes
        itemsMenu = items;
    }

}
