package com.drarevan.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Remote image loader: keeps the context, the base URL images are fetched from and the image
 * shown while one loads or when it fails.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private Context context;
    private String baseUrl;
    private Drawable defaultImage;

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void setup(Context context, String baseUrl, Drawable defaultImage) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.defaultImage = defaultImage;
    }
}
