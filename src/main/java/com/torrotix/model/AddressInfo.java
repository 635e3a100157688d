/*
 * A user's receiving address with contact, region parts and a default flag.
 */
package com.torrotix.model;

public class AddressInfo
{
	public String receiveaddressid;
	public String reluserinfoid;
	public String address;
	public String telphone;
	public String receivename;
	public String isdefault;
	public String province;
	public String city;
	public String district;
}
