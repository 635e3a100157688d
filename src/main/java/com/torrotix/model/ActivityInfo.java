package com.torrotix.model;

public class ActivityInfo
{
	public String relStoreInfoId; //所属门店id
	public String activityCount;//折
	public String specialOffers ;//优惠
	public String relProductTypeId;  //商品类型分类
	public String relGoodsId; //对于商品
	public String isSupportDouble ;//是否支持多个优惠同时使用
	public String activityType; //活动类型 1:一般优惠 2:品类优惠  3:以旧换新
	public String useCondition;//现金券使用条件
	public String remark; // @Lob 备注
	public String status; //0:不显示 1:显示
	public String activityPicUrl;//活动图片，可以不要
	public String activitySlogan;//活动标语，可以不要
	public String relBrandId; //所属品牌分类
	public String relEmployeeId;//谁智能
	public String activityInfoId;//活动id
	public String isAllowUseCoupon;//是否允许使用现金券 0:不允许使用 1:允许使用
}
