package com.torrotix.model;

public class Advertise 
{
	public String mainadid;//	广告ID
	public String parameter;//	广告指向参数
	public String adtype;	//广告类型 1:店铺 2:活动 3:商品 4:商品品牌  5:url
	public String picurl;//  图片url
}
