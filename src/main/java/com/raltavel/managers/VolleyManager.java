/*
 * Holds one Volley RequestQueue and one ImageLoader for the process, both created on the first
 * getInstance call from the application context, so no Activity is kept alive. The loader's
 * in-memory cache sits over that queue and keeps bitmaps by URL, dropping the least recently used.
 */
package com.raltavel.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and one image loader for the whole app.
 */
public class VolleyManager {

    private static VolleyManager instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleyManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so 20 counts entries: twenty bitmaps, whatever their byte
            // size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized so that two first callers on different threads cannot build two queues; the
     * context is used only on the first call and ignored afterwards.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
