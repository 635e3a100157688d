/*
 * One goods row in a listing, with prices, distance and credits all kept as strings.
 */
package com.torrotix.model;

public class GoodsListItem 
{
	public String storeinfoid;
	public String distance;
	public String origprice;
	public String goodsname;
	public String goodstitlepicurl; 
	public String goodsdescribe;
	public String shorecredits;
	public String storegoodsid;
	public String storeprice; 
}
