/*
 * An event carrying a latitude and longitude, both 0 until set.
 */
package com.torrotix.event;

public class ResultLocationEventType 
{
	public double lat = 0;
	public double lon = 0;

}
