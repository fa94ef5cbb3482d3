// Stand-in for Google Maps' SupportMapFragment (not the real library): a support Fragment that
// owns its GoogleMap from construction, so getMap() is never null, even right after
// setContentView. Its view is a plain surface with no tiles and no gestures: the markers are
// drawn as dots in their hue on a Web Mercator projection centred on the camera target, the open
// info window sits above its marker, and a tap goes to GoogleMap.clickInfoWindow, clickMarker or
// clickMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(inflater.getContext(), map);
    }

    @Override
    public void onDestroyView() {
        map.setOnChange(null);
        super.onDestroyView();
    }

    /** Draws the map's markers and info window; redrawn whenever the map reports a change. */
    private static final class MapSurface extends FrameLayout implements Runnable {

        private static final float WORLD_DP = 256f; // width of the whole world at zoom 0
        private static final double MAX_LAT = 85.0511; // Mercator limit, for drawing only

        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;
        private View shownInfoWindow;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            radius = 8 * context.getResources().getDisplayMetrics().density;
            setBackgroundColor(0xFFE5E3DF);
            setWillNotDraw(false);
            map.setOnChange(this);
            run();
        }

        /** The map changed: swap the info window child if needed, then lay out and redraw. */
        @Override
        public void run() {
            View window = map.getInfoWindowView();
            if (window != shownInfoWindow) {
                if (shownInfoWindow != null) {
                    removeView(shownInfoWindow);
                }
                if (window != null) {
                    if (window.getParent() instanceof ViewGroup) {
                        ((ViewGroup) window.getParent()).removeView(window);
                    }
                    addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                shownInfoWindow = window;
            }
            requestLayout();
            invalidate();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            Marker marker = map.getInfoWindowMarker();
            if (shownInfoWindow != null && marker != null) {
                float[] point = toScreen(marker.getPosition());
                int width = shownInfoWindow.getMeasuredWidth();
                int height = shownInfoWindow.getMeasuredHeight();
                int windowLeft = Math.round(point[0] - width / 2f);
                int windowTop = Math.round(point[1] - 2 * radius - height);
                shownInfoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Marker marker : map.getMarkers()) {
                float[] point = toScreen(marker.getPosition());
                float hue = marker.getIcon() != null ? marker.getIcon().getHue() : 0;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
                canvas.drawCircle(point[0], point[1] - radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(point[0], point[1] - radius, radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return super.onTouchEvent(event);
            }
            float x = event.getX();
            float y = event.getY();
            View window = shownInfoWindow;
            if (window != null && x >= window.getLeft() && x < window.getRight()
                    && y >= window.getTop() && y < window.getBottom()) {
                map.clickInfoWindow();
            } else {
                Marker marker = markerAt(x, y);
                if (marker != null) {
                    map.clickMarker(marker);
                } else {
                    map.clickMap(fromScreen(x, y));
                }
            }
            performClick();
            return true;
        }

        /** The topmost marker whose dot is within twice its radius of the point, or null. */
        private Marker markerAt(float x, float y) {
            List<Marker> markers = map.getMarkers();
            for (int i = markers.size() - 1; i >= 0; i--) {
                float[] point = toScreen(markers.get(i).getPosition());
                if (Math.hypot(x - point[0], y - (point[1] - radius)) <= 2 * radius) {
                    return markers.get(i);
                }
            }
            return null;
        }

        private double worldSize() {
            return WORLD_DP * getResources().getDisplayMetrics().density
                    * Math.pow(2, map.getCameraPosition().zoom);
        }

        private float[] toScreen(LatLng point) {
            LatLng target = map.getCameraPosition().target;
            double world = worldSize();
            double x = (worldX(point.longitude) - worldX(target.longitude)) * world + getWidth() / 2.0;
            double y = (worldY(point.latitude) - worldY(target.latitude)) * world + getHeight() / 2.0;
            return new float[]{(float) x, (float) y};
        }

        private LatLng fromScreen(float x, float y) {
            LatLng target = map.getCameraPosition().target;
            double world = worldSize();
            double wx = worldX(target.longitude) + (x - getWidth() / 2.0) / world;
            double wy = worldY(target.latitude) + (y - getHeight() / 2.0) / world;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
            return new LatLng(latitude, wx * 360 - 180);
        }

        /** Longitude as a fraction of the world's width, 0 at 180 W. */
        private static double worldX(double longitude) {
            return (longitude + 180) / 360;
        }

        /** Latitude as a fraction of the world's height on the Mercator projection, 0 at the top. */
        private static double worldY(double latitude) {
            double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
    }
}
