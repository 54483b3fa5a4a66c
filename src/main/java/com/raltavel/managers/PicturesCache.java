package com.raltavel.managers;

import android.graphics.Bitmap;

/**
 * Profile pictures kept by user name.
 */
public class PicturesCache {

    public boolean inStorage(String username) {
        return false;
    }

    public Bitmap readPic(String username) {
        return null;
    }

    public void savePic(String username, Bitmap bitmap) {
    }

    public void clearCache() {
    }
}
