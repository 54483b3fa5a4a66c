// Stand-in for Google Maps' GoogleMap (a map renderer that can't be had here): keeps the markers,
// camera, settings and listeners, and draws no tiles. Each visible marker that falls inside the
// view is shown as an ImageView of its icon (content description = its title), with the icon's
// bottom centre on the marker's position; clicking it calls the OnMarkerClickListener (when none
// consumes the click, the camera centres on the marker). A camera update takes effect at once; the
// OnCameraChangeListener and the callback's onFinish follow on the main thread.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** The view size used while the map's view is not laid out. */
    private static final int DEFAULT_WIDTH_DP = 360;
    private static final int DEFAULT_HEIGHT_DP = 640;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int nextMarkerId;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private boolean myLocationEnabled;
    private FrameLayout view;
    private boolean drawPending;

    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private final Runnable draw = new Runnable() {
        @Override
        public void run() {
            drawPending = false;
            drawMarkers();
        }
    };

    GoogleMap() {
    }

    void setView(FrameLayout view) {
        this.view = view;
        invalidate();
    }

    /** Redraws the markers once the main thread is free. */
    void invalidate() {
        if (!drawPending) {
            drawPending = true;
            mainHandler.post(draw);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Marker position is not set");
        }
        Marker marker = new Marker("m" + nextMarkerId++, options, markers, changed);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * durationMs is ignored here. The real map animates over that many milliseconds and calls
     * onFinish when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * Every camera change, animated or not, takes effect at once in this stub. The real map
     * animates animateCamera moves and calls the callback's onCancel when an animation is
     * interrupted; this stub never calls onCancel.
     */
    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition moved = update.apply(camera, getProjection());
        camera = CameraPosition.fromLatLngZoom(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
        invalidate();
        final CameraPosition reached = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(reached);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public Projection getProjection() {
        float density = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return new Projection(camera, Math.round(DEFAULT_WIDTH_DP * density),
                    Math.round(DEFAULT_HEIGHT_DP * density), density);
        }
        return new Projection(camera, view.getWidth(), view.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This stub only stores the flag and draws nothing. The real map shows the device's location
     * layer once this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    private void drawMarkers() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        Projection projection = getProjection();
        for (final Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = iconOf(marker);
            PointF point = projection.toScreen(marker.getPosition());
            int left = Math.round(point.x - icon.getWidth() / 2f);
            int top = Math.round(point.y - icon.getHeight());
            if (left + icon.getWidth() < 0 || top + icon.getHeight() < 0
                    || left > view.getWidth() || top > view.getHeight()) {
                continue;
            }
            ImageView pin = new ImageView(view.getContext());
            pin.setImageBitmap(icon);
            pin.setContentDescription(marker.getTitle());
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no listener consumes the click, this stub only centres the camera on
                    // the marker. The real map also opens the marker's info window when the marker
                    // has one.
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(icon.getWidth(), icon.getHeight());
            params.gravity = Gravity.TOP | Gravity.START;
            params.leftMargin = left;
            params.topMargin = top;
            view.addView(pin, params);
        }
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        Bitmap icon = descriptor != null ? descriptor.getBitmap(view.getContext()) : null;
        return icon != null ? icon : BitmapDescriptorFactory.defaultMarker().getBitmap(view.getContext());
    }
}
