/*
 * One store goods id and its quantity in an order confirmation.
 */
package com.torrotix.model;

public class OrderConfirmGoods 
{
	public String storegoodsid;	
	public String goodsNum;
}
