/*
 * A featured goods entry linked to a store goods record.
 */
package com.torrotix.model;

public class HotGoods
{
	public String goodsname;
	public String hotgoodsid;
	public String storegoodsid;
	public String goodspicurl;
	public String description;
}
