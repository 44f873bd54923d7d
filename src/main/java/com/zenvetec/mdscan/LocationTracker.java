/*
 * Holds a single process-wide cache of the device's last known location. refreshLocation asks the
 * fused location provider asynchronously and stores any non-null result. getLastLocation returns
 * whatever is cached, which can be null or older than the latest refresh.
 */
package com.zenvetec.mdscan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationTracker {

    private Location lastLocation = null;
    private FusedLocationProviderClient locationClient;

    private LocationTracker() {
    }

    private static final LocationTracker INSTANCE = new LocationTracker();

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void refreshLocation(final Activity activity) {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Either fine or coarse permission is enough; with neither, the cached value is left as it
        // was.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // When isUnsupportedFeature is false, the cache is cleared and no request is made.
        if (!SettingsPrefs.isUnsupportedFeature(activity)) {
            lastLocation = null;
            return;
        }


        // The listener is scoped to the activity, so no update arrives after the activity stops; a
        // null result keeps the previous location.
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            public void handleLocation(Location location) {
                if (location != null) {
                    lastLocation = location;
                }
            }
            @Override
            public void onSuccess(Location location) {
                handleLocation(location);
            }
        }
        );
        return;

    }

}
