/*
 * Scene holds one venue's name, address, contact links, opening-hours lines, category flags and
 * coordinates, together with cached distances in miles. The JSON readers and writers use the same
 * keys, so toJSONObject output can be fed back into updateDataFromJSON. Copying from another Scene
 * works through that round trip. The two calculate methods measure from the device location (held
 * by the MyLocationManager singleton) or from a given map center. They store the result in a
 * field, so when no location is available the last computed value is returned.
 */
package com.raltavel.models;

import android.location.Location;
import android.util.Log;

import com.raltavel.managers.MyLocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene {
	
	
	/**
	 * The ids start at -1 in baseInit until JSON supplies real values.
	 */
	public int scene_id, owner_id, map_number;
	public String name, address_line_1, address_line_2, description, image_path, phone_number, hours_line_1, hours_line_2, hours_line_3, hours_line_4, website, yelp, twitter, open_table;
	/**
	 * These are category flags; a fresh Scene has only bar_filter set.
	 */
	public boolean bar_filter, food_filter, coffee_filter, store_filter;
	public double latitude;
	public double longitude;
    /**
     * These are caches in miles that only the calculate methods write; they start at 0.0 and are
     * not serialized.
     */
    public double distanceToUser;
	public double distanceToMapCenter;

    /**
     * Both constructors run baseInit first, so no String field is null even if JSON parsing stops
     * early.
     */
    private void baseInit(){
        scene_id = -1;
        name = "";
        owner_id = -1;
        image_path = "";
        latitude = 0.0;
        longitude = 0.0;
        address_line_1 = "";
        address_line_2 = "";
        description = "";
        phone_number = "";
        hours_line_1 = "";
        hours_line_2 = "";
        hours_line_3 = "";
        hours_line_4 = "";
        website = "";
        yelp = "";
        twitter = "";
        open_table = "";
        bar_filter = true;
        food_filter = false;
        coffee_filter = false;
        store_filter = false;

    }

	public Scene(){
        baseInit();
	}
	
    public Scene(JSONObject json) {
        baseInit();
        updateDataFromJSON(json);
    }
    

	/**
	 * Keys are read in order, and any missing or mistyped key throws; the exception is logged and
	 * ends the method. Fields read before it are updated, and the rest keep their previous values.
	 * For example, if "description" is absent, scene_id through address_line_2 change but
	 * description onward do not. Latitude and longitude are read only when "latitude" exists, and
	 * then "longitude" must exist too.
	 */
	public void updateDataFromJSON(JSONObject json) {
        try {
        	scene_id = json.getInt("scene_id");
        	name = json.getString("name");
        	owner_id = json.getInt("owner_id");
        	image_path = json.getString("image_path");
            if (json.has("latitude")) {
                latitude = json.getDouble("latitude");
                longitude = json.getDouble("longitude");
            }
        	address_line_1 = json.getString("address_line_1");
        	address_line_2 = json.getString("address_line_2");
        	description = json.getString("description");
        	phone_number = json.getString("phone_number");
        	hours_line_1 = json.getString("hours_line_1");
        	hours_line_2 = json.getString("hours_line_2");
        	hours_line_3 = json.getString("hours_line_3");
        	hours_line_4 = json.getString("hours_line_4");
        	website = json.getString("website");
        	yelp = json.getString("yelp");
        	twitter = json.getString("twitter");
        	open_table = json.getString("open_table");

            // Filters arrive as integers, and only exactly 1 counts as true; for example, 2
            // becomes false.
            bar_filter = json.getInt("bar_filter") == 1;
            food_filter = json.getInt("food_filter") == 1;
            coffee_filter = json.getInt("coffee_filter") == 1;
            store_filter = json.getInt("store_filter") == 1;

        } catch (JSONException e) {
            Log.w(this.getClass().getSimpleName(), e.toString());
        }
    }

	/**
	 * Booleans are written as 1/0 and coordinates are always included, so updateDataFromJSON can
	 * read this object back completely.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
        try {
        	json.put("scene_id", scene_id);
            json.put("name", name);
            json.put("owner_id", owner_id);
            json.put("image_path", image_path);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("address_line_1", address_line_1);
            json.put("address_line_2", address_line_2);
            json.put("description", description);
            json.put("phone_number", phone_number);
            json.put("hours_line_1", hours_line_1);
            json.put("hours_line_2", hours_line_2);
            json.put("hours_line_3", hours_line_3);
            json.put("hours_line_4", hours_line_4);
            json.put("website", website);
            json.put("yelp", yelp);
            json.put("twitter", twitter);
            json.put("open_table", open_table);

            json.put("bar_filter", bar_filter ? 1 : 0);
            json.put("food_filter", food_filter ? 1 : 0);
            json.put("coffee_filter", coffee_filter ? 1 : 0);
            json.put("store_filter", store_filter ? 1 : 0);

        } catch (JSONException e) {
            Log.w(this.getClass().getSimpleName(), e.toString());
        }
        return json;
    }

	
	 /* Override Methods */
    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * Both copy methods replace every serialized field, coordinates included, while the distance
     * caches keep this object's own values.
     */
    public void updateProfileDataOnly(Scene otherScene){
        this.updateDataFromJSON(otherScene.toJSONObject());
    }

    public void updateFromScene(Scene otherScene){
        this.updateDataFromJSON(otherScene.toJSONObject());
    }

    public double calculateDistanceToUser(){
        Location myLocation = MyLocationManager.getInstance().getMyLocation();
        if (myLocation != null) {
            // The provider string is left empty because only the coordinates are used for the
            // distance.
            Location sceneLocation = new Location("");
            sceneLocation.setLatitude(latitude);
            sceneLocation.setLongitude(longitude);
            // distanceTo returns meters, and dividing by 1609.344 meters per mile gives miles; for
            // example, 3218.688 m becomes 2.0.
            distanceToUser = myLocation.distanceTo(sceneLocation) / 1609.344f;
        }
        return distanceToUser;
    }


    public double calculateDistanceToMapCenter(Location mapCenter){
        if (mapCenter != null) {
            Location sceneLocation = new Location("");
            sceneLocation.setLatitude(latitude);
            sceneLocation.setLongitude(longitude);
            distanceToMapCenter = mapCenter.distanceTo(sceneLocation) / 1609.344f;
        }
        return distanceToMapCenter;
    }

    /**
     * A new Location is built on each call, so changing it does not move the scene.
     */
    public Location getLocation(){
        Location sceneLocation = new Location("");
        sceneLocation.setLatitude(latitude);
        sceneLocation.setLongitude(longitude);
        return sceneLocation;
    }


}
