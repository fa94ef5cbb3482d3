// Stand-in for Google Maps' CameraUpdate (not the real library): a camera move made by
// CameraUpdateFactory, holding the new target and, if given, the new zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom; // null: keep the current zoom

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
