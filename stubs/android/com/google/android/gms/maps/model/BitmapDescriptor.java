// Stand-in for Google Maps' BitmapDescriptor (a map renderer that can't be had here): a marker
// image, given as a bitmap or as an app drawable that is decoded when first drawn.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The image, decoded through the app's resources; null when the drawable can't be had. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resourceId != 0) {
            Resources resources = context.getApplicationContext().getResources();
            try {
                bitmap = BitmapFactory.decodeResource(resources, resourceId);
                if (bitmap == null) {
                    Drawable drawable = resources.getDrawable(resourceId, null);
                    int width = Math.max(1, drawable.getIntrinsicWidth());
                    int height = Math.max(1, drawable.getIntrinsicHeight());
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(new Canvas(bitmap));
                }
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return bitmap;
    }
}
