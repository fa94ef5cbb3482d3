// Stand-in for Google Maps' SupportMapFragment (not the real library): a support Fragment that
// owns its GoogleMap from construction, so getMap() is never null, even right after
// setContentView. Its view is a plain surface with no tiles: it only shows the open info window.
// Taps on markers, the info window and the map go through GoogleMap.clickMarker, clickInfoWindow
// and clickMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(0xFFE5E3DF);
        map.setOnChange(new Runnable() {
            @Override
            public void run() {
                View window = map.getInfoWindowView();
                if (window != null && window.getParent() == surface) {
                    return;
                }
                surface.removeAllViews();
                if (window != null) {
                    if (window.getParent() instanceof ViewGroup) {
                        ((ViewGroup) window.getParent()).removeView(window);
                    }
                    surface.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
                }
            }
        });
        return surface;
    }

    @Override
    public void onDestroyView() {
        map.setOnChange(null);
        super.onDestroyView();
    }
}
