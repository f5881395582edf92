/*
 * Tracks the newest known device position in a static field, updated by the single listener
 * instance. getInstance seeds that field from each enabled provider's last known fix, keeping the
 * newest by timestamp, and registers the instance for updates. onLocationChanged then overwrites
 * the field with every fix, and getLocation reads it; it stays null until some fix is known.
 */
package com.rennevio.velibco.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the last location given by the enabled providers.
 */
public class LocManager implements LocationListener
{
    private static LocManager instance = null;
    /**
     * Static, so getLocation can read it without an instance; it is written both by the seeding
     * loop and by onLocationChanged.
     */
    private static Location lastLocation;

    /**
     * Asks again for updates on every call, so a call after the location permission is granted
     * starts them.
     */
    public static LocManager getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new LocManager();
        }

        LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        try
        {
            for (String provider : manager.getProviders(true))
            {
                Location known = manager.getLastKnownLocation(provider);

                // The newest fix wins: a fix with time 1000 replaces a stored one with time 900,
                // but not one with time 1200.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime()))
                {
                    lastLocation = known;
                }

                // Asks this provider for updates no more often than every 30000 ms or every 10
                // metres of movement.
                manager.requestLocationUpdates(provider, 30000, 10, instance);
            }
        }
        catch (SecurityException e)
        {
            // No location permission yet: getLocation stays null.
            e.printStackTrace();
        }

        return instance;
    }

    public static Location getLocation()
    {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Each update replaces the stored fix without comparing times, unlike the seeding loop in
        // getInstance.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
