/*
 * A store's listing of a goods item with prices, stock, sale status and credits; goodsinfo embeds
 * the full goods details.
 */
package com.torrotix.model;

public class StoreGoods
{
	public String storegoodsid;
	public String relstoreinfoid;
	public String relgoodsinfoid;
	public String origprice;
	public String storeprice;
	public String inventory;
	public String status;//1:在售0:停止销售
	public String goodscredits;
	public String remark;
	public String distance;
	public String goodsNum;
	
	public GoodsInfo goodsinfo;
}
