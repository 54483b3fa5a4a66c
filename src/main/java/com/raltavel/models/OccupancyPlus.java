/*
 * Plain record of a name and on/off icons, plus ten-slot arrays of item names and icons that start
 * null.
 */
package com.raltavel.models;

public class OccupancyPlus
{
	public String name="";
	public String iconOn="";
	public String iconOff="";
	public String[] item_name= new String[10];
	public String[] item_iconOn = new String[10];
	public String[] item_iconOff = new String[10];

	public OccupancyPlus()
	{
	}
}
