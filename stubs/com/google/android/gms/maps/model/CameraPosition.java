// Stand-in for Google Maps' CameraPosition (not the real library): the point the camera is
// centred on and its zoom level, as handed to GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
