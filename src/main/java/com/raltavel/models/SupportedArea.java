/*
 * SupportedArea is a rectangular region given by upper-left and lower-right corners. It is loaded
 * from JSON, where the coordinates arrive as strings, and tests whether a Location falls inside
 * it.
 */
package com.raltavel.models;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportedArea  {

    public String       entityId = "";
    public String       description = "";
    public Double       upper_left_lat = 0.0;
    public Double       upper_left_lon = 0.0;
    public Double       lower_right_lat = 0.0;
    public Double       lower_right_lon = 0.0;
   
    public SupportedArea(){        
    }

    /**
     * Each key has its own try, so a missing key leaves only that field at its current value.
     * parseDouble's NumberFormatException is not caught by these handlers.
     */
    public void fromJSON (JSONObject j) { 
        try {entityId = (j.getString ("entity_id"));} catch (JSONException jE) {jE.printStackTrace();}
        try {description = (j.getString ("description"));} catch (JSONException jE) {jE.printStackTrace();}
        try {upper_left_lat = (Double.parseDouble (j.getString ("upper_left_lat")));} 
        catch (JSONException jE) {jE.printStackTrace();}
        try {upper_left_lon = (Double.parseDouble (j.getString ("upper_left_lon")));} 
        catch (JSONException jE) {jE.printStackTrace();}
        try {lower_right_lat = (Double.parseDouble (j.getString ("lower_right_lat")));} 
        catch (JSONException jE) {jE.printStackTrace();}
        try {lower_right_lon = (Double.parseDouble (j.getString ("lower_right_lon")));} 
        catch (JSONException jE) {jE.printStackTrace();}
    }

    public boolean isLocationInArea(Location l) {
        boolean retorno = false;
        Double lat = l.getLatitude();
        Double lon = l.getLongitude();
        
        // The bounds are inclusive, with upper-left meaning higher latitude and lower longitude.
        // With lat 10..20 and lon 30..40, the point (15,35) is inside and (15,45) is not.
        if ((lat >= lower_right_lat) && (lat <= upper_left_lat) &&
            (lon >= upper_left_lon) && (lon <= lower_right_lon)){
                retorno = true;
            }

        return retorno;
    }


}
