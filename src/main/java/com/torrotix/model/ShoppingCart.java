/*
 * One cart line: a user, a store goods id and its amount.
 */
package com.torrotix.model;

public class ShoppingCart 
{
	public String amount;
	public String reluserinfoid;
	public String relstoregoodsid;
	public String shoppingcartid;
}
