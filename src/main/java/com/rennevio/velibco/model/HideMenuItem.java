/*
 * Reads one menu entry from a JSON object into immutable fields. Missing strings become empty,
 * missing or unreadable dates become the epoch through parseDate, and a missing version becomes 0.
 * getImgNameOn and getImgNameOff turn the icon values into bare file names, which are used to find
 * the downloaded images.
 */
package com.rennevio.velibco.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One item of the menu config: its title and action, its icons (a URL or a drawable's file name),
 * the dates between which it shows ("yyyy-MM-dd") and the minimum versionCode it needs.
 */
public class HideMenuItem
{
    private final String title;
    private final String action;
    private final String ictelon;
    private final String icteloff;
    private final Date date_debut;
    private final Date date_fin;
    private final int version;

    public HideMenuItem(JSONObject json)
    {
        title = json.optString("title");
        action = json.optString("action");
        ictelon = json.optString("ictelon");
        icteloff = json.optString("icteloff");
        date_debut = parseDate(json.optString("date_debut"));
        date_fin = parseDate(json.optString("date_fin"));
        // A missing version gives 0.
        version = json.optInt("version", 0);
    }

    /**
     * A missing or unreadable date gives new Date(0).
     */
    private static Date parseDate(final String value)
    {
        try
        {
            // Locale.US keeps the parsing independent of the device's locale; an empty string
            // throws here and falls to the catch.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        }
        catch (Exception e)
        {
            // The epoch, so a missing start date lies before any real date.
            return new Date(0);
        }
    }

    /**
     * The file name of a URL or a resource name, without its extension.
     */
    private static String getImgName(final String value)
    {
        // The text after the last "/" is kept: "a/b/velo_on.png" gives "velo_on.png"; with no
        // slash, lastIndexOf returns -1 and the whole value is kept.
        String name = value.substring(value.lastIndexOf('/') + 1);
        // Only the last extension is removed: "icon.v2.png" gives "icon.v2", and a name with no
        // dot is returned unchanged.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAction()
    {
        return action;
    }

    public String getIctelon()
    {
        return ictelon;
    }

    public String getIcteloff()
    {
        return icteloff;
    }

    public String getImgNameOn()
    {
        return getImgName(ictelon);
    }

    public String getImgNameOff()
    {
        return getImgName(icteloff);
    }

    public Date getDate_debut()
    {
        return date_debut;
    }

    public Date getDate_fin()
    {
        return date_fin;
    }

    public int getVersion()
    {
        return version;
    }
}
