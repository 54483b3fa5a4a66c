/*
 * Holds an event id and its type_ext value, read from a JSON object and written back under the
 * same two keys. baseInit sets -1 and "" first, so a missing key keeps its default; a missing
 * "event_id" stops the parse there, so type_ext also stays "".
 */
package com.raltavel.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventOccupancy {

    public int event_id;
    public String type_ext;

    public EventOccupancy() {
        baseInit();
    }
    public EventOccupancy(JSONObject o) {
        baseInit();
        updateDataFromJSON(o);
    }

    private void baseInit() {
        event_id = -1;
        type_ext = "";
    }

    public void updateDataFromJSON(JSONObject o) {
        try {
            this.event_id = o.getInt("event_id");
            this.type_ext = o.getString("type_ext");
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Here: " + e.toString());
        }
    }

    public JSONObject toJSONObject() {
        JSONObject oRetorno = new JSONObject();
        try {
            oRetorno.put("event_id", this.event_id);
            oRetorno.put("type_ext", this.type_ext);
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Here2: " + e.toString());
        }
        return oRetorno;
    }

    /**
     * Returns the JSON text of the two fields, as built by toJSONObject.
     */
    @Override
    public String toString() {
        JSONObject retorno = toJSONObject();
        return retorno.toString();
    }

}
