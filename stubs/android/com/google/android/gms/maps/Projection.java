// Stand-in for Google Maps' Projection (a map renderer that can't be had here): Web Mercator
// between coordinates and the map view's pixels for one camera. The world is 256 dp wide at zoom 0
// and doubles with each zoom level; the camera target is the view's centre; no tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;
    /** Pixels per world width at the camera's zoom. */
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        this.scale = 256 * density * Math.pow(2, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLngBounds bounds;
        if (width >= scale) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, 180));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** The pixel in the view where the point lies, taking the copy of the world nearest the centre. */
    PointF toScreen(LatLng point) {
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (width / 2.0 + dx * scale), (float) (height / 2.0 + dy * scale));
    }

    LatLng fromScreen(double x, double y) {
        double wx = worldX(camera.target.longitude) + (x - width / 2.0) / scale;
        double wy = worldY(camera.target.latitude) + (y - height / 2.0) / scale;
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, wy))), wx * 360 - 180);
    }

    /** The camera that shows the bounds as large as they fit inside the view less the padding. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        double span = bounds.northeast.longitude - bounds.southwest.longitude;
        if (span < 0) {
            span += 360;
        }
        double top = worldY(bounds.northeast.latitude);
        double bottom = worldY(bounds.southwest.latitude);
        double unit = 256 * density;
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / (span / 360 * unit)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / ((bottom - top) * unit)) / Math.log(2);
        LatLng center = new LatLng(latitudeOf((top + bottom) / 2), bounds.southwest.longitude + span / 2);
        return CameraPosition.fromLatLngZoom(center, (float) Math.min(zoomX, zoomY));
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
