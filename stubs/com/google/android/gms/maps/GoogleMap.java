// Stand-in for Google Maps' GoogleMap (not the real library): keeps the markers, the listeners,
// the camera and the open info window; no map tiles exist. A user's taps come in through
// clickMarker, clickInfoWindow and clickMap; getMarkers, getCameraPosition, getInfoWindowMarker and
// getInfoWindowView tell what the map holds. SupportMapFragment's view shows the open info window.
//
// Camera: moveCamera and animateCamera both set the camera at once (there is no animation) and
// then call the OnCameraChangeListener exactly once, as the real map reports every camera change.
// Customer_Map_View's mapFlag handshake works with this: its marker-click listener clears mapFlag,
// then animateCamera delivers the single callback that keeps the popup open and sets mapFlag
// back, so any later camera change hides the popup. Its moveCamera calls run in Markers() before
// the listener is set, so they report to nobody.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private Runnable onChange; // set by the fragment's view, to show the info window

    public GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        setCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * A tap on a marker. The marker-click listener gets it first; if there is none or it returns
     * false, the camera centres on the marker and its info window opens through the adapter:
     * getInfoWindow, then getInfoContents if that returned null. With no adapter, or null from
     * both, no window opens (the markers here have no title for a default window).
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = view != null ? marker : null;
        infoWindowView = view;
        changed();
    }

    /** A tap on the open info window; does nothing if no window is open. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    /** A tap on the map away from any marker: closes the info window, then reports the point. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        changed();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private void setCamera(CameraUpdate update) {
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        cameraPosition = new CameraPosition(update.target, zoom);
        changed();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
