/*
 * Plain record of string fields that all start empty, so none is null until a caller assigns one;
 * it has no behaviour.
 */
package com.raltavel.models;

public class GenericEvent
{
	public String outterName = "";
	public String name = "";
	public String text = "";
	public String activation = "";
	public String deactivation = "";
    public String pin0 = "";
	public String pin1 = "";
	public String pin2 = "";
	public String pin3 = "";
	public String pin4 = "";
	public String pin5 = "";
	public String lastUpdate = "";
}
