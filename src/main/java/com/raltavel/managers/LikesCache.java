/*
 * Each instance reads the preference once when built and rewrites the whole array on every change,
 * so two instances don't see each other's changes until one is rebuilt.
 */
package com.raltavel.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavel.around.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed items the user liked, as a JSONArray of {"feed_id": id} objects mirrored to the
 * "userLikes" preference (the pattern of RsvpCache).
 */
public class LikesCache {
    private static final String PREF_NAME = "com.raltavel.around";

    private JSONArray theArray;

    public LikesCache() {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            // A missing preference reads as "", which isn't valid JSON and, like a corrupt value,
            // starts an empty list.
            theArray = new JSONArray(sharedPref.getString("userLikes", ""));
        } catch (JSONException e) {
            theArray = new JSONArray();
        }
    }

    public boolean wasLiked(String feed_id) {
        for (int i = 0; i < theArray.length(); i++) {
            // A linear scan; entries that are not objects never match.
            JSONObject jO = theArray.optJSONObject(i);
            if (jO != null && jO.optString("feed_id").equals(feed_id)) {
                return true;
            }
        }
        return false;
    }

    public void addLike(String feed_id) {
        // No duplicates: an id already present is neither added again nor saved.
        if (!wasLiked(feed_id)) {
            try {
                theArray.put(new JSONObject().put("feed_id", feed_id));
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            save();
        }
    }

    public void addUnlike(String feed_id) {
        // Rebuilds the array without every entry for this id, also dropping entries that are not
        // objects, and saves even when nothing matched.
        JSONArray jD = new JSONArray();
        for (int i = 0; i < theArray.length(); i++) {
            JSONObject jO = theArray.optJSONObject(i);
            if (jO != null && !jO.optString("feed_id").equals(feed_id)) {
                jD.put(jO);
            }
        }
        theArray = jD;
        save();
    }

    public void clearCache() {
        theArray = new JSONArray();
        // Removes the key instead of storing an empty array; the constructor reads both as empty.
        MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove("userLikes").commit();
    }

    private void save() {
        MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString("userLikes", theArray.toString()).commit();
    }
}
