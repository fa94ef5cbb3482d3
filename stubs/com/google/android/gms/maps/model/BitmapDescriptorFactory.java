// Stand-in for Google Maps' BitmapDescriptorFactory (not the real library): creates default
// marker icons of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
