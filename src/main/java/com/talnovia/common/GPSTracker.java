/*
 * Reads a position once, at construction, from the last fix cached by the GPS provider, falling
 * back to the network provider. It does not request fresh location updates.
 */
package com.talnovia.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position; 0.0 when there is none or location is not permitted.
 */
public class GPSTracker {

    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
