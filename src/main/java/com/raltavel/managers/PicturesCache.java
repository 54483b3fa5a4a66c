/*
 * Reads and writes user pictures as files in the app's private storage, each named by the username
 * plus ".jpg", through the application context from MyApp. savePic records each username it wrote
 * in saved, and clearCache deletes only those files, so pictures this instance did not write stay
 * on disk and inStorage and readPic still find them.
 */
package com.raltavel.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raltavel.around.MyApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Profile pictures kept by user name in the app's storage, as <username>.jpg (the scheme of the
 * chat screens). clearCache removes the ones this cache saved.
 */
public class PicturesCache {

    /**
     * Usernames this instance wrote, each at most once; clearCache deletes these files and no
     * others.
     */
    ArrayList<String> saved = new ArrayList<String>();

    public boolean inStorage(String username) {
        return MyApp.getContext().getFileStreamPath(username + ".jpg").exists();
    }

    public Bitmap readPic(String username) {
        Bitmap b = null;
        // Returns null when the file is missing or cannot be decoded; the exception is logged and
        // not thrown.
        try {
            FileInputStream fis = MyApp.getContext().openFileInput(username + ".jpg");
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            Log.d("PicturesCache", "Could not read " + username);
        }
        return b;
    }

    public void savePic(String username, Bitmap bitmap) {
        try {
            FileOutputStream fos = MyApp.getContext().openFileOutput(username + ".jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            // Recorded only after the stream closed without an exception, so a write that failed
            // is not listed for deletion.
            if (!saved.contains(username))
                saved.add(username);
        } catch (Exception e) {
            Log.d("PicturesCache", "Could not save " + username);
        }
    }

    public void clearCache() {
        for (String username : saved)
            MyApp.getContext().deleteFile(username + ".jpg");
        saved.clear();
    }
}
