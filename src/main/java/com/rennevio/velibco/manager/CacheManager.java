/*
 * Stores and reads JSON arrays as UTF-8 files at the external storage root followed by dir and
 * name. createCache writes a file and loadCacheArray reads the whole file back; both build the
 * path with getFile, so the same dir and name always reach the same file.
 */
package com.rennevio.velibco.manager;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

import org.json.JSONArray;

/**
 * Keeps JSON arrays in files under the external storage root, beside MenuManager's images.
 */
public class CacheManager
{
    private static File getFile(final String dir, final String name)
    {
        // dir is appended with no separator, so it must begin with "/" to name a subfolder;
        // otherwise it is glued onto the root's own name.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir + "/" + name);
    }

    /**
     * Write errors are only logged.
     */
    public static void createCache(final JSONArray array, final String dir, final String name)
    {
        File file = getFile(dir, name);
        // Creates any missing folders first so that opening the stream can succeed on a new dir;
        // if this fails, the failure shows up as a write error below.
        file.getParentFile().mkdirs();

        try (FileOutputStream fos = new FileOutputStream(file))
        {
            fos.write(array.toString().getBytes("utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or can't be read as a JSON array.
     */
    public static JSONArray loadCacheArray(final String dir, final String name)
    {
        try (Scanner scanner = new Scanner(getFile(dir, name), "utf-8"))
        {
            // The "\A" delimiter matches only at the start of the input, so next() returns the
            // whole file as one token; an empty file makes next() throw, which also gives null.
            return new JSONArray(scanner.useDelimiter("\\A").next());
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
