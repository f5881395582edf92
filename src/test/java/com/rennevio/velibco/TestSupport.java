/*
 * Prepares and tears down each test. start clears the managers' static fields through reflection
 * and resets isLoading. It then copies the stations file to a temporary file, serves that copy
 * with JcdecauxStub on a free port, and points jcdecaux.url at the server so ApiManager rewrites
 * its requests. Tests change the copy through setCounts or by writing to it directly, never the
 * source file; stop shuts the server down and deletes the copy.
 */
package com.rennevio.velibco;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennevio.velibco.manager.DataManager;
import com.rennevio.velibco.manager.LocManager;
import com.rennevio.velibco.manager.MenuManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jcdecaux.JcdecauxStub;
import org.json.JSONArray;

/** Starts the JCDecaux stand-in on a copy of its stations, and clears the managers' static state between tests. */
public class TestSupport
{
    /**
     * Public and static so that tests can reach the server and overwrite the file it serves.
     */
    public static HttpServer server;
    public static File stations;

    public static void start() throws Exception
    {
        clear(DataManager.class, "listStations");
        clear(DataManager.class, "listFavoris");
        clear(LocManager.class, "lastLocation");
        clear(MenuManager.class, "itemsMenu");
        DataManager.isLoading = false;
        stations = File.createTempFile("stations", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the file.
        Files.copy(new File("stubs/jcdecaux/stations.json").toPath(), stations.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port, which is read back below.
        server = JcdecauxStub.start(0, stations);
        System.setProperty("jcdecaux.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Drops a static field, as a new process would start without it. */
    public static void clear(Class<?> owner, String field) throws Exception
    {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // A null target sets a static field; all the fields cleared here hold references, so null
        // is allowed.
        f.set(null, null);
    }

    public static void stop()
    {
        server.stop(0);
        stations.delete();
    }

    /** Sets one station's counts in the stand-in's file. */
    public static void setCounts(int number, int bikes, int stands) throws Exception
    {
        // Every entry with the given number is updated and the whole file is rewritten; an unknown
        // number leaves the counts as they were.
        JSONArray all = new JSONArray(new String(Files.readAllBytes(stations.toPath()), "utf-8"));
        for (int i = 0; i < all.length(); i++)
        {
            if (all.getJSONObject(i).getInt("number") == number)
            {
                all.getJSONObject(i).put("available_bikes", bikes).put("available_bike_stands", stands);
            }
        }
        Files.write(stations.toPath(), all.toString().getBytes("utf-8"));
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Waits for at most 15 seconds, sleeping 5 ms between checks to leave time for the worker
        // threads.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
            // Runs the work queued on the main thread, such as task completions and broadcast
            // delivery, which would not run otherwise.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a deadline passed without the condition fails with
        // this message.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
