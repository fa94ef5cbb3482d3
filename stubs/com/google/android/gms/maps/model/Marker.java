// Stand-in for Google Maps' Marker (not the real library): a marker placed on the map, holding
// the position and snippet of the MarkerOptions it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }
}
