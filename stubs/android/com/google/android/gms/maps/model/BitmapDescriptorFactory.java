// Stand-in for Google Maps' BitmapDescriptorFactory (a map renderer that can't be had here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapDescriptorFactory {

    private static BitmapDescriptor defaultMarker;

    private BitmapDescriptorFactory() {
    }

    /** Decoded from the app's drawables when the marker is first drawn. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }

    /** A plain red pin, for markers given no icon. */
    public static synchronized BitmapDescriptor defaultMarker() {
        if (defaultMarker == null) {
            Bitmap pin = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
            pin.eraseColor(Color.RED);
            defaultMarker = new BitmapDescriptor(0, pin);
        }
        return defaultMarker;
    }
}
