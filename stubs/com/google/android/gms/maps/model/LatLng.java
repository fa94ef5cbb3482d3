// Stand-in for Google Maps' LatLng (not the real library): an immutable coordinate pair.
// The values are kept exactly as given (no clamping or wrapping), because the app compares
// them with == against values parsed from the same strings.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
