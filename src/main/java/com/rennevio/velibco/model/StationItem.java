/*
 * Builds one station from a JSON object, throwing on any required field that is missing. Its
 * counts and short title feed the list rows. getJsonCache writes the same keys that the
 * constructor reads, so a station can be cached and rebuilt. Stations sort by a distance that is
 * set from outside, so sorting a list puts the nearest first only after setDistance has been
 * called on every item.
 */
package com.rennevio.velibco.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One station of the JCDecaux API. Plain fields only, so that it travels as an Intent extra.
 */
public class StationItem implements Serializable, Comparable<StationItem>
{
    private final int number;
    private final String name;
    private final String address;
    private final double lat;
    private final double lng;
    private final int bikeStands;
    private final int availableBikes;
    private final int availableBikeStands;
    private final long lastUpdate;
    /**
     * Not final and not read from JSON; it stays 0 until setDistance, so items without a distance
     * all compare as equal.
     */
    private float distance;

    /**
     * Throws on a null object or a missing field, so callers keep their previous data.
     */
    public StationItem(JSONObject json) throws JSONException
    {
        number = json.getInt("number");
        name = json.getString("name");
        // address and last_update are optional; every other field goes through get*, which throws
        // when the key is absent.
        address = json.optString("address", "");
        JSONObject position = json.getJSONObject("position");
        lat = position.getDouble("lat");
        lng = position.getDouble("lng");
        bikeStands = json.getInt("bike_stands");
        availableBikes = json.getInt("available_bikes");
        availableBikeStands = json.getInt("available_bike_stands");
        // Read as milliseconds by getDateStringOnly through new Date(long); a missing value gives
        // 0.
        lastUpdate = json.optLong("last_update", 0);
    }

    public String getId()
    {
        return String.valueOf(number);
    }

    /**
     * The name without its leading "number - ".
     */
    public String getTitleCourt(Context ctx)
    {
        // "901 - GARE NORD" gives "GARE NORD"; a name without such a prefix is returned unchanged.
        return name.replaceFirst("^\\d+\\s*-\\s*", "");
    }

    public int getNumberAvailableBikes()
    {
        return availableBikes;
    }

    public int getNumberAvailableBikesStands()
    {
        return availableBikeStands;
    }

    public String getDateStringOnly()
    {
        // Shows only the hours and minutes, in the device's time zone.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastUpdate));
    }

    public LatLng getLocation()
    {
        return new LatLng(lat, lng);
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public JSONObject getJsonCache() throws JSONException
    {
        // new StationItem(getJsonCache()) gives back the same field values; the tests build a
        // changed copy this way.
        return new JSONObject()
                .put("number", number)
                .put("name", name)
                .put("address", address)
                .put("position", new JSONObject().put("lat", lat).put("lng", lng))
                .put("bike_stands", bikeStands)
                .put("available_bikes", availableBikes)
                .put("available_bike_stands", availableBikeStands)
                .put("last_update", lastUpdate);
    }

    @Override
    public int compareTo(StationItem other)
    {
        // Ascending order, so the smallest distance comes first.
        return Float.compare(distance, other.distance);
    }
}
