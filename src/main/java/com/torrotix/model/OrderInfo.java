/*
 * An order record linking the user, ordering store, delivery store and receiving address, with
 * delivery contact, status, payment and grade, all kept as strings.
 */
package com.torrotix.model;

public class OrderInfo 
{
	public String orderinfoid;
	public String relorderstoreid;
	public String spendcredits;
	public String ordercode;
	public String reldeliverystoreid;
	public String relreceiveaddressid;
	public String deliverytype;
	public String deliverymantel;
	public String deliveryman;
	public String customerremark;
	public String orderstatus;
	public String reluserinfoid;
	public String paytype;//0:线下 1:线上
	public String paystatus;//0:未支付 1:支付
	public String grade;//0到5分5:满意 -1:不满意
	public String ordertime;
}
