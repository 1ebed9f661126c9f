/*
 * Finds the device location and reports the outcome through a single callback call. It first takes
 * the newest last-known fix among the enabled providers. Failing that, it asks the best enabled
 * provider for live updates on the main looper. The result is kept in mLastLocation for
 * getLastLocation.
 */
package com.dortefen.wmdalite.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Finds the device's location: the newest last known one of the enabled providers, or else a
 * fresh fix.
 */
public class LocationProvider {

    public interface LocationCallback {
        void onFinish(boolean success, String msg);
    }

    private final Context mContext;
    /**
     * The field is volatile because it is written from the main-looper listener and may be read
     * from other threads.
     */
    private volatile Location mLastLocation;

    public LocationProvider(Context context) {
        mContext = context;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Calls the callback once. With singleUpdate the provider stops listening after the first
     * fresh fix.
     */
    public void start(final boolean singleUpdate, final LocationCallback callback) {
        final LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Only fixes with a strictly later time replace the current one, so on a tie the
                // first provider's fix is kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                mLastLocation = newest;
                // In this case the callback runs synchronously, before start returns.
                finish(callback, true, "last known location");
                return;
            }
            // An empty Criteria with enabledOnly true picks any enabled provider, and null means
            // none is enabled.
            String provider = manager.getBestProvider(new android.location.Criteria(), true);
            if (provider == null) {
                finish(callback, false, "no location provider");
                return;
            }
            // A minimum time of 0 and distance of 0 deliver every update.
            manager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
                // This flag limits the callback to one call even when updates keep arriving
                // without singleUpdate. mLastLocation still tracks each new fix.
                private boolean finished;

                @Override
                public void onLocationChanged(Location location) {
                    mLastLocation = location;
                    if (singleUpdate) {
                        manager.removeUpdates(this);
                    }
                    if (!finished) {
                        finished = true;
                        finish(callback, true, "location from " + location.getProvider());
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // A missing location permission throws SecurityException from the lookups or the
            // update request, and is reported as a failure.
            finish(callback, false, "permission denied");
        }
    }

    private static void finish(LocationCallback callback, boolean success, String msg) {
        if (callback != null) {
            callback.onFinish(success, msg);
        }
    }
}
