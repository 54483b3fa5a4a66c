// Stand-in for Google Maps' LatLng (a map renderer that can't be had here): a point in degrees,
// latitude clamped to [-90, 90], longitude outside [-180, 180] wrapped into [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        if (-180 <= longitude && longitude <= 180) {
            this.longitude = longitude;
        } else {
            double wrapped = (longitude + 180) % 360;
            this.longitude = (wrapped < 0 ? wrapped + 360 : wrapped) - 180;
        }
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
