/*
 * Keeps the radar entries in memory as a JSONArray of objects that each hold one entity_id string.
 * The array is loaded once from the "userRadar" preference in the constructor and is written back
 * in full by save after each change. addToRadar skips ids that are already present, so each id
 * appears once, while removeFromRadar rebuilds the array without the id. clearCache empties both
 * the memory copy and the stored preference.
 */
package com.raltavel.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavel.around.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people and venues on the user's radar, as a JSONArray of {"entity_id": id} objects (an
 * e-mail or a scene_id) mirrored to the "userRadar" preference (the pattern of RsvpCache).
 */
public class RadarCache {
    private static final String PREF_NAME = "com.raltavel.around";

    private JSONArray theArray;

    public RadarCache() {
        // A stored value that does not parse as a JSON array leaves an empty list instead of
        // failing the constructor.
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            theArray = new JSONArray(sharedPref.getString("userRadar", ""));
        } catch (JSONException e) {
            theArray = new JSONArray();
        }
    }

    /**
     * Linear scan over the array; entries that are not JSON objects are skipped.
     */
    public boolean isOnRadar(String entity_id) {
        for (int i = 0; i < theArray.length(); i++) {
            JSONObject jO = theArray.optJSONObject(i);
            if (jO != null && jO.optString("entity_id").equals(entity_id)) {
                return true;
            }
        }
        return false;
    }

    public void addToRadar(String entity_id) {
        if (!isOnRadar(entity_id)) {
            try {
                theArray.put(new JSONObject().put("entity_id", entity_id));
            } catch (JSONException jE) {
                jE.printStackTrace();
            }
            save();
        }
    }

    public void removeFromRadar(String entity_id) {
        JSONArray jD = new JSONArray();
        // Copies each object whose id differs; entries that are not objects are dropped as well,
        // and save runs even when nothing was removed.
        for (int i = 0; i < theArray.length(); i++) {
            JSONObject jO = theArray.optJSONObject(i);
            if (jO != null && !jO.optString("entity_id").equals(entity_id)) {
                jD.put(jO);
            }
        }
        theArray = jD;
        save();
    }

    public void clearCache() {
        theArray = new JSONArray();
        // commit writes synchronously, so the removal is on disk before this method returns.
        MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove("userRadar").commit();
    }

    private void save() {
        MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString("userRadar", theArray.toString()).commit();
    }
}
