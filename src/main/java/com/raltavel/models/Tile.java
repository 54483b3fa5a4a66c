/*
 * Tile is a plain record of one cached map rectangle with its timestamp string and entity type,
 * defaulting to id 0, entity "tile" and supportedArea true.
 */
package com.raltavel.models;

public class Tile {
	public int		id;
	public String	timestamp;
	public Double	upperLeftLat;
	public Double	upperLeftLon;
	public Double	lowerRightLat;
	public Double	lowerRightLon;
	public String	entity;
	public boolean  supportedArea;

    public Tile (){
        id = 0;
        timestamp = "";
        upperLeftLat = 0.0;
        upperLeftLon = 0.0;
        lowerRightLat = 0.0;
        lowerRightLon = 0.0;
        entity = "tile";
        supportedArea = true;
    }




}
