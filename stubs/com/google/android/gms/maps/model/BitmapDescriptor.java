// Stand-in for Google Maps' BitmapDescriptor (not the real library): describes a marker icon.
// Only default markers exist here, so it holds the hue (0-360) of the marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
