package com.torrotix.model;

public class GoodsInfo
{
	public String goodsinfoid;
	public String barcode;
	public String goodsname;
	public String goodstitlepicurl;//头图
	public String goodsinfopicurl;//详图 明显以分号分隔
	public String goodsdescription;
	
	public String msrp;//市场价格
	public String standard;//规格
	public String relgoodstypeid;//一级分类 ID(商品类型树order=1层)
	public String relbrandid;//品牌ID
	public String placeoforign;//产地
	public String isallowreturns;//是否允许退货 1:允许0:不允许
}
