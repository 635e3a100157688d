/*
 * One cell of the goods grid: display title, relative image path and the StoreGoods record.
 */
package com.torrotix.client;

import com.torrotix.model.StoreGoods;

public class GoodsItem {	
	public String title;
	public String imageUrl;
	public StoreGoods goods;
}
