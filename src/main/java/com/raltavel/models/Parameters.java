/*
 * Plain name/field/value record whose id starts at 0.
 */
package com.raltavel.models;

public class Parameters
{
	public int id=0;
	public String name;
	public String field;
	public String value;
}
