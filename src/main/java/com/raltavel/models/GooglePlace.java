/*
 * Plain place record; the constructor calls initBase, so no field starts null.
 */
package com.raltavel.models;

public class GooglePlace {

    public String latitude;
	public String longitude;
	public String name;
	public String place_id;
	public String vicinity;
	public String types;
	public String price_level;
    public String rating;
    public String scene_id;
    public String event_id;
    public String origin;

    public void initBase()
    {
        latitude="";
        longitude="";
        name="";
        place_id="";
        vicinity="";
        types="";
        price_level="";
        rating="";
        // Unlike the other fields, these two ids default to "0" rather than an empty string.
        scene_id="0";
        event_id="0";
        origin="";
    }

	public GooglePlace()
	{
        initBase();
    }
}
