/*
 * An event carrying a store's display details, with the distance held as a number rather than
 * text.
 */
package com.torrotix.event;

public class StoreBaseInfoEventType 
{
	public String address;
	public String openingtime;
	public String storetelphone;
	public String storename;
	public String logourl;
	public String rate;
	public String storepolicy;
	public double distance;

}
