/*
 * Keeps the user's RSVPed events as a JSON array of {"event_id": ...} objects, read once from the
 * shared preferences key "userRsvps" when constructed and then held in theArray. Lookups read only
 * that in-memory array. The add and remove methods build a new array, commit it to preferences and
 * then replace theArray. clearCache deletes only the stored key and leaves theArray as it is, so
 * an existing instance keeps reporting old RSVPs until a new one is built.
 */
package com.raltavel.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavel.around.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsvpCache {
    private static final String PREF_NAME = "com.raltavel.around";

    private JSONArray theArray;

    public RsvpCache() {
        Context context = MyApp.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String rsvpData = sharedPref.getString("userRsvps", "");
        try {
            // A missing key yields "", which fails to parse just like corrupt data, so both cases
            // start from an empty array.
            theArray = new JSONArray(rsvpData);
        } catch (JSONException e) {
            theArray = new JSONArray();
        }
    }

    public boolean wasRSVPed(String event_id) {
        boolean retorno = false;

        if(theArray.length() != 0) {
            // A text match on the serialized array: id "42" looks for "event_id":"42", so it finds
            // only ids that were stored as JSON strings.
            retorno = theArray.toString().contains("\"event_id\":\"" + event_id +"\"");
        }

        return retorno;
    }

    public void addRSVP(String event_id) {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String rsvpData = theArray.toString();
        JSONObject jO = new JSONObject();

        if(!rsvpData.equals("")) {
            try {
                // The change is made on a parsed copy, so if an exception is thrown, both theArray
                // and the stored value stay unchanged.
                JSONArray jA = new JSONArray(rsvpData);
                jO.put("event_id", event_id);
                // Duplicates are not checked, so adding the same id twice stores two entries.
                jA.put(jO);
                editor.putString("userRsvps", jA.toString());
                theArray = jA;
                editor.commit();
            } catch (Exception jE) {
                jE.printStackTrace();
            }
        }
    }

    public void addUnRSVP(String event_id) {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String rsvpData = theArray.toString();

        if(!rsvpData.equals("")) {
            try {
                JSONArray jA = new JSONArray(rsvpData);
                JSONArray jD = new JSONArray();
                for (int i = 0; i < jA.length(); i++) {
                    // Every entry with a matching id is dropped. An entry with no event_id throws,
                    // which cancels the whole removal.
                    if (!jA.getJSONObject(i).getString("event_id").equals(event_id)) {
                        jD.put(jA.get(i));
                    }
                }
                editor.putString("userRsvps", jD.toString());
                editor.commit();
                theArray = jD;
            } catch (Exception jE) {
                jE.printStackTrace();
            }
        }
    }

    public void clearCache() {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("userRsvps");
        editor.commit();
    }
}
