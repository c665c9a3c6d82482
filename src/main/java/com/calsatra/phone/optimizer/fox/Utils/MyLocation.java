/*
 * Starts location updates on every enabled provider with one shared listener, which cancels them
 * all on the first fix and passes that fix to the caller's LocationResult. getLocation stores the
 * result and the manager in fields the listener later reads, so it must run before any callback,
 * and a second call replaces the result that a pending fix goes to.
 */
package com.calsatra.phone.optimizer.fox.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the enabled location providers (GPS, network) for a fix and hands the first one that
 * arrives to the LocationResult.
 */
public class MyLocation {

    private LocationManager lm;
    private LocationResult locationResult;

    /**
     * Returns false, and asks for nothing, when no provider is enabled.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            return false;
        }
        if (gps_enabled) {
            // Zero time and zero distance ask for updates as soon as the provider has them; the
            // location permission, which Permission.AccessLocation_Permission checks, must be
            // granted first.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        if (network_enabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        return true;
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing the one listener stops both providers at once, so normally only the first
            // fix that arrives is reported.
            lm.removeUpdates(this);
            locationResult.gotLocation(location);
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
    };

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
