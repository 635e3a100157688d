/*
 * The goods chosen from one store, with the selected activity and coupon indexes.
 */
package com.torrotix.model;

import java.util.List;

public class OrderConfirmGoodsStore 
{
	public String storeId;
	public String currentActivityInfoIndex;
	public String currentCouponInfoInfoIndex;
	public List<OrderConfirmGoods> goodsList;
}
