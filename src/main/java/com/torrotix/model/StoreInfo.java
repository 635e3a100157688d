/*
 * A store profile with location, contact, hours, grade, policy, credit and region; latitude,
 * longitude and distance are strings and must be parsed before arithmetic.
 */
package com.torrotix.model;

public class StoreInfo 
{
	public String storeinfoid;
	public String relcompanyinfoid;
	public String storename;
	public String latitude; 
	public String longitude; 
	public String address;
	public String storetelphone;
	public String logourl;
	public String openingtime;
	public String storegrade;
	public String storepolicy;
	public String storecredit;
	public String distance;
	public String province;
	public String city;
	public String district;
}
