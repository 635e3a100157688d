package com.torrotix.model;

public class CouponInfo 
{
	public String relStoreInfoId;//所属门店id
	public String couponCount;  //现金额度
	public String couponName ; //现金名称
	public String couponMoney;//现金券兑现金额
	public String useCondition ; //现金券使用条件
	public String remark;//@Lob 备注
	public String status;//0:不显示 1:显示
	public String couponPicUrl;  //现金券图片
	public String relEmployeeId; //谁制作的
	public String couponInfoId;	
}
