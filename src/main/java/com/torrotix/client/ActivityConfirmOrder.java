/*
 * Confirms an order before it is placed: it reads a JSON cart from the launching intent, drops
 * unchecked goods and stores left empty, and lists each store with its goods, a remark box and a
 * subtotal. The payable total can be reduced by the user's credit. computeTotal both returns the
 * total and rewrites the credit labels, so row rendering, the credit switch and the pay-mode
 * launch all call it. The commit button needs an address id, taken from the default address or
 * from the picker screen. Depending on the intent's "from" extra, it posts either the whole cart
 * or a single immediate purchase. Online orders with paystatus "1" refresh user info and then open
 * the pay-mode screen; the other cases refresh user info, open the order list and finish with
 * result 100.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.AddressInfo;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderInfo;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Cast;
import com.torrotix.utility.CheckSwitchButton;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityConfirmOrder extends FragmentActivity
{
	/**
	 * Parsed from the "shoppingcart" extra in initViews and pruned by removeUnchecked; the
	 * adapter, computeTotal and both submit methods read it afterwards.
	 */
	List<CartStoreItem> cartStores;
	private ListView listView;
	ArrayList<HashMap<String,Object>> items=new ArrayList<HashMap<String,Object>>();
	StoreItemAdapter storeAdapter;
	/**
	 * Holds one inflated row per position, and getView reuses it instead of convertView, so each
	 * store keeps the same remark EditText across redraws.
	 */
	Map<Integer,View> itemViews;		// 商家列表视图
	private TextView nameView;
	private TextView phoneView;
	private TextView addressView;
	ListRet<AddressInfo> addressList;
	AddressInfo selectedAddress;
	/**
	 * Set only by showAddress; the commit button refuses to submit while it is null or empty.
	 */
	String addressId;
	TextView totalView;
	CheckSwitchButton creditSwitch;
	TextView payTypeText;
	PopupWindow payTypePopup;
	private ViewGroup scoreLayout;
	TextView scoreLabel;
	/**
	 * Credit converted from stored points to currency by dividing by 100, e.g. "250" points gives
	 * 2.5.
	 */
	private double personCredit;
	TextView remainCreditView;
	
	/**
	 * Holds one entry per store after pruning. The EditText in each entry is bound later by
	 * getView, so it stays null for a store whose row has never been built.
	 */
	List<RemarkStruct> remarkList;		// 记录商家留言
	/**
	 * Position of the row whose remark box was last touched; getView gives that box focus again
	 * after a redraw, and -1 means none.
	 */
	int selectedPosition = -1;
	
	/**
	 * One element of the storegoodsjson array sent by submitCart; Gson serializes the fields under
	 * these exact names.
	 */
	public class Info
	{
		public String storegoodsid;
		public String remark;
		public String storeinfoid;
	}
	
	public class OrderResultObj
	{
		public String orderinfoid;
	}
	
	/**
	 * Pairs a store id with the EditText currently showing that store's remark; the text is read
	 * only at submit time.
	 */
	public class RemarkStruct
	{
		public EditText remark;
		public String storeid;		// 商家ID
	}
	
	/**
	 * Must run after removeUnchecked and before the adapter renders, because getView and both
	 * submit methods look entries up by storeid.
	 */
	private void initRemarks()
	{
		for (CartStoreItem store : cartStores)
		{
			RemarkStruct remarkStruct = new RemarkStruct();
			remarkStruct.storeid = store.storeid;
			remarkList.add(remarkStruct);
		}
	}
	
	/**
	 * The store's own isCheck is never read on this screen; only the goods' flags decide what is
	 * kept.
	 */
	public class CartStoreItem
	{
		public String image;
		public String title;
		public String storeid;
		public List<CartGoodsItem> goods;
		
		public Boolean isCheck;			// 该商家是否已被选中
		public CartStoreItem()
		{
			isCheck = true;
		}
	}
	
	/**
	 * nowPrice and count are strings parsed as numbers in getView and computeTotal; getView parses
	 * count as an integer, so a count like "2" works in both places.
	 */
	public class CartGoodsItem
	{
		public String image;
		public String title;
		public String nowPrice;
		public String originPrice;
		public String count;
		
		public String storegoodsid;	// 商品ID
		/**
		 * Goods with this flag false are removed by removeUnchecked before anything is shown or
		 * sent.
		 */
		public Boolean isCheck;		// 该商品是否已被选中
		public CartGoodsItem()
		{
			isCheck = true;
		}
	}
	
	/**
	 * Renders one row per store, built from cartStores, with the store header, a remark box, one
	 * sub-view per good and the store subtotal.
	 */
	public class StoreItemAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public StoreItemAdapter(Context context)
		{
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			return cartStores.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Rows are looked up by position in itemViews rather than taken from convertView, so a
			// store's row and its remark text persist.
			View view = itemViews.get(position);
			if (view == null)
			{
				view = mInflater.inflate(R.layout.activity_confirm_order_item, null);
				itemViews.put(position, view);
			}
			LinearLayout goodsContainer = ViewHolder.get(view, R.id.activity_confirm_order_item_goods_container);
			// The cached row is reused on every call, so its old goods must be cleared before they
			// are added again; otherwise they would pile up with each redraw.
			goodsContainer.removeAllViews();
			
			CartStoreItem item = cartStores.get(position);
			
			ImageView storeImageView = ViewHolder.get(view, R.id.activity_confirm_order_item_head_store_image);
			UniversalImage.getInstance().display(item.image, storeImageView, new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));
			
			TextView storeTitleView = ViewHolder.get(view, R.id.activity_confirm_order_item_head_store_text);
			storeTitleView.setText(item.title);
			
			EditText remark = ViewHolder.get(view, R.id.remark);
			// Binds this row's EditText to the store's entry, so submitCart and submitImmediate
			// read the text from the box that is on screen.
			for (RemarkStruct remarkStruct : remarkList)
			{
				if (remarkStruct.storeid.equals(item.storeid))
				{
					remarkStruct.remark = remark;		// 记录商家留言
				}
			}
			
			remark.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						selectedPosition = position;
					}
					
					// Returning false lets the EditText still handle the touch itself (focus,
					// cursor); the listener only records which row was touched.
					return false;
				}});
			
			// Redraws can move focus away, so every box loses focus and only the last-touched row
			// gets it back, with the cursor placed at the end.
			remark.clearFocus();
			if (selectedPosition != -1 && selectedPosition == position)
			{
				remark.requestFocus();		// 重新获得焦点
				remark.setSelection(remark.getText().length());
			}
			
			// Sum of price times count for this store, e.g. goods at 12.5×2 and 3×1 give 28.0.
			double money = 0.0;
			for (CartGoodsItem goodsItem : item.goods)
			{
				View goodsView = mInflater.inflate(R.layout.activity_myorder_item_goods_item, null);
				
				ImageView goodsImage = ViewHolder.get(goodsView, R.id.order_goods_image);
				UniversalImage.getInstance().display(goodsItem.image, goodsImage, new ImageSize(SizeCast.getInstance().cast(120), SizeCast.getInstance().cast(120)));
				
				TextView goodsTitle = ViewHolder.get(goodsView, R.id.order_goods_title);
				goodsTitle.setText(goodsItem.title);
				
				TextView goodsPrice = ViewHolder.get(goodsView, R.id.order_goods_price);
				goodsPrice.setText(goodsItem.nowPrice);
				money += Double.parseDouble(goodsItem.nowPrice) * Integer.parseInt(goodsItem.count);
				
				TextView goodsCount = ViewHolder.get(goodsView, R.id.order_goods_count);
				goodsCount.setText(goodsItem.count);
				
				goodsContainer.addView(goodsView);
			}
			
			// 标注该商家商品(已选的)总价
			TextView sumView = ViewHolder.get(view, R.id.activity_confirm_order_item_sum_money);
			// Shown through plain double-to-string concatenation with no formatting.
			sumView.setText("" + money);
			
			// Each row render recomputes the grand total across all stores, which also refreshes
			// the credit labels.
			ActivityConfirmOrder.this.totalView.setText("实付: ￥" + computeTotal() + "元");
			
			return view;
		}
		
	}
	
	/**
	 * 初始化标题栏
	 */
	private void setupTitleBar(String titleName)
	{
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}});
		
		TextView title = (TextView)findViewById(R.id.bar_title);
		title.setText(titleName);
	}
	
	/**
	 * 添加订单
	 */
	final void submitCart()
	{
		// Builds one Info per good; every good of a store carries that store's single remark.
		List<Info> confirmInfo = new ArrayList<Info>();
		for (CartStoreItem storeItem : cartStores)			// 遍历所有店铺
		{
			String remark = "";
			for (RemarkStruct remarkStruct : remarkList)
			{
				if (remarkStruct.storeid.equals(storeItem.storeid))
				{
					// A store whose row was never rendered has no EditText, so it is sent with an
					// empty remark.
					if (remarkStruct.remark == null)
					{
						remark = "";
					}
					else
					{
						remark = remarkStruct.remark.getText().toString();
					}
					
					// A remark of 65 or more characters aborts the whole submission with a toast
					// before any request is sent; 64 characters pass.
					if (remark.length() >= 65)
					{
						Toast.makeText(this, "留言太长,请长话短说吧", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			
			for (CartGoodsItem good : storeItem.goods)
			{
				Info info = new Info();
				info.storegoodsid = good.storegoodsid;
				info.remark = remark;
				info.storeinfoid = storeItem.storeid;		// 标识是哪个商家
				confirmInfo.add(info);
			}
		}
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));		// 用户
		params.put("relreceiveaddressid", addressId);		// 收货地址
		// getPayTypeCode returns an empty string when the label matches none of the three options.
		params.put("paytype", getPayTypeCode());		// 支付类型:1在线支付;2货到付款;3到店自提
		params.put("isusecredit", (creditSwitch.isChecked() ? "1" : "0"));
		
		Type type = new TypeToken<List<Info>>(){}.getType();
		// Serialized as a JSON array of {storegoodsid, remark, storeinfoid} objects.
		params.put("storegoodsjson", new Gson().toJson(confirmInfo, type));		// 商品列表
		
		// The success listener handles the reply; the error listener does nothing, so on failure
		// the screen stays as it is.
		new RequestWithProcess(ActivityConfirmOrder.this, "", Define.NetworkPrefix + "/orderinfo/add.do", params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// The pay type is read from the label when the response arrives, not when the
				// order was submitted.
				if (payTypeText.getText().toString().equals("在线支付"))		// 在线付款需要后面支付
				{
					final ListRet<OrderInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<OrderInfo>>(){}.getType());
					
					// Several orders go to the order list; exactly one goes to payment when
					// paystatus is "1"; an empty list does nothing.
					if (ret.obj.size() > 1)		// 如果有多个店铺一起下单,则返回我的订单
					{
						refreshUserInfo();		// 刷新用户信息
					}
					else if (ret.obj.size() == 1)
					{
						if (ret.obj.get(0).paystatus.equals("1"))		// 跳转支付页面
						{
							Map<String,String> params = new HashMap<String,String>();
							params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
							// User info is fetched and saved again before ActivityPayMode opens
							// with request code 1; a result of 100 is handled in onActivityResult,
							// which finishes this screen.
							new RequestWithProcess(ActivityConfirmOrder.this, "", Define.NetworkPrefix + "/userinfo/find.do", params, new Response.Listener<String>(){
								@Override
								public void onResponse(String response)
								{
									ObjectRet<UserInfo> userRet = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
									PreferencesConfig.getInstance().save(userRet.obj);		// 保存用户信息

									Intent intent = new Intent(ActivityConfirmOrder.this, ActivityPayMode.class);
									intent.putExtra("orderinfoid", ret.obj.get(0).orderinfoid);
									// The amount is recomputed from the current cart and credit
									// switch, so it matches the total shown.
									intent.putExtra("money", "" + computeTotal());
									intent.putExtra("isusecredit", (creditSwitch.isChecked() ? "1" : "0"));
									startActivityForResult(intent, 1);
								}}, new Response.ErrorListener(){
									@Override
									public void onErrorResponse(VolleyError error)
									{
									}});
						}
						else
						{
							refreshUserInfo();		// 刷新用户信息
						}
					}
				}
				else
				{
					refreshUserInfo();		// 刷新用户信息
				}
			}}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error)
				{
				}});
	}
	
	/**
	 * 立刻购买--只有一条商品
	 */
	final void submitImmediate()
	{
		// Assembles remarks the same way as submitCart but sends only the first Info as flat
		// parameters. It expects at least one good after pruning, because get(0) on an empty list
		// throws.
		List<Info> confirmInfo = new ArrayList<Info>();
		for (CartStoreItem storeItem : cartStores)			// 遍历所有店铺
		{
			String remark = "";
			
			for (RemarkStruct remarkStruct : remarkList)
			{
				if (remarkStruct.storeid.equals(storeItem.storeid))
				{
					if (remarkStruct.remark == null)
					{
						remark = "";
					}
					else
					{
						remark = remarkStruct.remark.getText().toString();
					}
					
					if (remark.length() >= 65)
					{
						Toast.makeText(this, "留言太长,请长话短说吧", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			
			for (CartGoodsItem good : storeItem.goods)
			{
				Info info = new Info();
				info.storegoodsid = good.storegoodsid;
				info.remark = remark;
				info.storeinfoid = storeItem.storeid;		// 标识是哪个商家
				confirmInfo.add(info);		// 只有一条商品详情
			}
		}
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));		// 用户
		params.put("relreceiveaddressid", addressId);		// 收货地址
		params.put("paytype", getPayTypeCode());		// 支付类型
		params.put("relorderstoreid", confirmInfo.get(0).storeinfoid);		// 店铺
		params.put("customerremark", confirmInfo.get(0).remark);		// 留言
		params.put("relstoregoodsid", confirmInfo.get(0).storegoodsid);		// 商品
		// The quantity sent is fixed at "1".
		params.put("amount", "1");		// 数量
		params.put("isusecredit", (creditSwitch.isChecked() ? "1" : "0"));
		
		new RequestWithProcess(ActivityConfirmOrder.this, "", Define.NetworkPrefix + "/orderinfo/addimmediately.do", params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if (payTypeText.getText().toString().equals("在线支付"))		// 在线付款需要后面支付
				{
					final ObjectRet<OrderInfo> ret = new Gson().fromJson(response, new TypeToken<ObjectRet<OrderInfo>>(){}.getType());
					// A null order object in the reply leads to no navigation at all.
					if (ret.obj != null)
					{
						if (ret.obj.paystatus.equals("1"))		// 跳转支付页面
						{
							Map<String,String> params = new HashMap<String,String>();
							params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
							new RequestWithProcess(ActivityConfirmOrder.this, "", Define.NetworkPrefix + "/userinfo/find.do", params, new Response.Listener<String>(){
								@Override
								public void onResponse(String response)
								{
									ObjectRet<UserInfo> userRet = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
									PreferencesConfig.getInstance().save(userRet.obj);		// 保存用户信息

									Intent intent = new Intent(ActivityConfirmOrder.this, ActivityPayMode.class);
									intent.putExtra("orderinfoid", ret.obj.orderinfoid);
									intent.putExtra("money", "" + computeTotal());
									intent.putExtra("isusecredit", (creditSwitch.isChecked() ? "1" : "0"));
									startActivityForResult(intent, 1);
									// Unlike submitCart, this screen finishes right after
									// launching the pay-mode screen.
									finish();
								}}, new Response.ErrorListener(){
									@Override
									public void onErrorResponse(VolleyError error)
									{
									}});
						}
						else
						{
							refreshUserInfo();		// 刷新用户信息
						}
					}
				}
				else
				{
					refreshUserInfo();		// 刷新用户信息
				}
			}}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error)
				{
				}});
	}
	
	private String getPayTypeCode()
	{
		// Maps the label text to the server code: "在线支付" to "1", "货到付款" to "2", "到店自提" to "3".
		if (payTypeText.getText().toString().equals("在线支付"))
		{
			return "1";
		}
		else if (payTypeText.getText().toString().equals("货到付款"))
		{
			return "2";
		}
		else if (payTypeText.getText().toString().equals("到店自提"))
		{
			return "3";
		}
		
		return "";
	}
	
	/**
	 * 刷新本地用户信息
	 */
	final void refreshUserInfo()
	{
		// Re-fetches the user from the server and saves it, then opens the order list, sets result
		// 100 for the caller and finishes; on error nothing happens.
		Map<String,String> params = new HashMap<String,String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(ActivityConfirmOrder.this, "", Define.NetworkPrefix + "/userinfo/find.do", params, new Response.Listener<String>(){
			@Override
			public void onResponse(String response)
			{
				ObjectRet<UserInfo> ret = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
				PreferencesConfig.getInstance().save(ret.obj);			// 保存用户信息
				
				Intent intent = new Intent(ActivityConfirmOrder.this, ActivityMyOrderList.class);
				startActivity(intent);
				
				setResult(100, null);
				finish();
			}}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error)
				{
				}});
	}
	
	/**
	 * 计算总价, 计算后需要显示总额
	 */
	final double computeTotal()
	{
		// Sums price times count over all stores. With credit on, the credit used is capped at the
		// total. For example, a total of 30 with credit 50 leaves 20, shown as "2000" points
		// remaining, with "3000(￥30.00元)" used and 0 payable. Credit of 10 against 30 leaves 20
		// payable, shows "1000" used and 0 remaining. Equal amounts take the else branch and give
		// 0.
		double total = 0;
		for (CartStoreItem storeItem : cartStores)			// 遍历所有店铺
		{
			for (CartGoodsItem good : storeItem.goods)
			{
				total += Double.parseDouble(good.nowPrice) * Double.parseDouble(good.count);
			}
		}
		
		if (creditSwitch.isChecked())			// 如果使用积分抵扣,则减去积分
		{
			if (personCredit > total)
			{
				double remain = Cast.getInstance().get2Double(personCredit - total);
				remainCreditView.setText("(剩余积分:" + Math.round(remain * 100) + ")");
				scoreLabel.setText("" + Math.round(total * 100) + "(￥" + String.format("%.2f", total) + "元)");
				
				total = 0;
			}
			else
			{
				total = total - personCredit;
				scoreLabel.setText("" + Math.round(personCredit * 100) + "(￥" + String.format("%.2f", personCredit) + "元)");
				remainCreditView.setText("(剩余积分:" + 0 + ")");
			}
		}
		
		return Cast.getInstance().get2Double(total);
	}
	
	/**
	 * Order matters here. removeUnchecked runs before initRemarks, and creditSwitch is assigned
	 * before setAdapter, because getView calls computeTotal, which reads the switch.
	 */
	private void initViews()
	{
		setupTitleBar("订单确认");
		
		itemViews = new HashMap<Integer,View>();
		remarkList = new ArrayList<RemarkStruct>();
		
		Type type = new TypeToken<ArrayList<CartStoreItem>>(){}.getType();
		cartStores = new Gson().fromJson(getIntent().getStringExtra("shoppingcart"), type);
		
		// 去掉未被选中的
		removeUnchecked();
		
		initRemarks();
		
		listView = (ListView)findViewById(R.id.activity_confirm_order_listview);
		storeAdapter = new StoreItemAdapter(this);
		
		totalView = (TextView)findViewById(R.id.activity_cart_operator_total_money);
		
		scoreLabel = (TextView)findViewById(R.id.activity_confirm_order_score_label);
		remainCreditView = (TextView)findViewById(R.id.remain_credit);
		personCredit = Double.parseDouble(PreferencesConfig.getInstance().get("personcredit")) / 100;
		scoreLabel.setText("0(￥0.00元)");		// 默认为0
		scoreLayout = (ViewGroup)findViewById(R.id.activity_confirm_order_score_layout);
		
		// 无积分不显示
		if (PreferencesConfig.getInstance().get("personcredit").equals("0"))
		{
			scoreLayout.setVisibility(View.GONE);
		}
		
		remainCreditView.setText("(剩余积分:" + PreferencesConfig.getInstance().get("personcredit") + ")");
		creditSwitch = (CheckSwitchButton)findViewById(R.id.activity_confirm_order_score_switch);
		// Set before the listener is attached, so no change callback fires during setup.
		creditSwitch.setChecked(false);		// 默认不选择
		
		creditSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// computeTotal updates the credit labels only while the switch is on, so switching
				// it off resets them here.
				totalView.setText("实付: ￥" + computeTotal() + "元");
				
				if (isChecked == false)
				{
					scoreLabel.setText("0(￥0.00元)");
					remainCreditView.setText("(剩余积分:" + PreferencesConfig.getInstance().get("personcredit") + ")");
				}
			}});
		
		payTypeText = (TextView)findViewById(R.id.pay_type_text);
		findViewById(R.id.pay_type).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				View view = View.inflate(getApplicationContext(), R.layout.popwindow_paytype, null);
				
				// Tapping the full-screen backdrop outside the options closes the popup.
				view.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						payTypePopup.dismiss();		// 消失
					}
				});
				
				// The popup and its three option listeners are built on the first click only;
				// views inflated on later clicks are not attached to it.
				if (payTypePopup == null)
				{
					payTypePopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
					payTypePopup.setBackgroundDrawable(new BitmapDrawable());
					payTypePopup.setAnimationStyle(R.style.popupAnimation);
					payTypePopup.setFocusable(true);
					payTypePopup.setOutsideTouchable(true);
					
					TextView payOnline = (TextView)view.findViewById(R.id.pay_online);
					payOnline.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v)
						{
							payTypeText.setText("在线支付");
							payTypePopup.dismiss();
						}});
					
					TextView goodsComingPay = (TextView)view.findViewById(R.id.goods_coming_pay);
					goodsComingPay.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v)
						{
							payTypeText.setText("货到付款");
							payTypePopup.dismiss();
						}});
					
					TextView payInInstore = (TextView)view.findViewById(R.id.pay_in_instore);
					payInInstore.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v)
						{
							payTypeText.setText("到店自提");
							payTypePopup.dismiss();
						}});
				}
				
				payTypePopup.showAtLocation(payTypeText, Gravity.BOTTOM, 0, 0);
				payTypePopup.update();
			}});

		listView.setAdapter(storeAdapter);
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}});
		
		// 确定下单
		Button commit = (Button)findViewById(R.id.activity_cart_operator_commit);
		commit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Blocks the order until an address has been loaded or picked.
				if (addressId == null || addressId.isEmpty())
				{
					Toast.makeText(ActivityConfirmOrder.this, "请添加收货地址", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The "from" extra chooses the submit path; any value other than these two does
				// nothing.
				if (getIntent().getStringExtra("from").equals("lijigoumai"))			// 立即购买
				{
					submitImmediate();
				}
				else if (getIntent().getStringExtra("from").equals("gouwuche"))			// 购物车
				{
					submitCart();		// 提交
				}
			}});
		
		nameView = (TextView)findViewById(R.id.activity_confirm_order_address_people);
		phoneView = (TextView)findViewById(R.id.activity_confirm_order_address_cellphone);
		addressView = (TextView)findViewById(R.id.activity_confirm_order_address_text);
		
		findViewById(R.id.activity_confirm_order_address_item).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ActivityConfirmOrder.this, ActivityMyAddressSelectList.class);
				// onActivityResult branches on the result code only, not on this request code.
				startActivityForResult(intent, 201);
			}
		});
		
		loadAddresses();		// 加载收货地址
	}
	
	private void showAddress(AddressInfo info)
	{
		// The id set here is what both submit methods send as relreceiveaddressid.
		addressId = info.receiveaddressid;
		
		nameView.setText(info.receivename);
		phoneView.setText(info.telphone);
		addressView.setText(info.province + " " + info.city + " " + info.district + " " + info.address);
	}
	
	/**
	 * 加载收货地址
	 */
	private void loadAddresses()
	{		
		Map<String,String> params = new HashMap<String,String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		
		new RequestWithProcess(this, "", Define.NetworkPrefix + "/receiveaddress/findlistbyuserinfo.do", params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				addressList = new Gson().fromJson(response, new TypeToken<ListRet<AddressInfo>>(){}.getType());
				// Every address marked isdefault "1" is shown in turn, so the last one wins; if
				// there is none, addressId stays null and commit stays blocked.
				for (AddressInfo info : addressList.obj)
				{
					if (info.isdefault.equals("1"))
					{
						selectedAddress = info;
						showAddress(info);
					}
				}
			}}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
			}});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes result 100 on to the caller and closes, the same exit refreshUserInfo uses.
		if (resultCode == 100)
		{
			setResult(100, null);
			finish();
		}
		else if (resultCode == Define.ActivityMyAddressSelectList_Select)
		{
			// The picked address arrives as JSON under "address_result" and is parsed back into an
			// AddressInfo.
			Bundle bundle = data.getExtras();
			String addressResult = bundle.getString("address_result");
			selectedAddress = new Gson().fromJson(addressResult, AddressInfo.class);
			showAddress(selectedAddress);
		}
	}
	
	/**
	 * 删除未被选中的商品
	 */
	private void removeUnchecked()
	{
		// Iterator removal allows pruning during the loop. A store with one checked and one
		// unchecked good keeps one; a store whose goods are all unchecked is removed entirely.
		Iterator<CartStoreItem> it = cartStores.iterator();
		while (it.hasNext())
		{
			CartStoreItem storeItem = it.next();		// 遍历所有店铺
			
			Iterator<CartGoodsItem> goodIt = storeItem.goods.iterator();
			while (goodIt.hasNext())
			{
				CartGoodsItem good = goodIt.next();
				if (!good.isCheck)
				{
					goodIt.remove();
				}
			}
			
			if (storeItem.goods.isEmpty())		// 空商品的店铺不要
			{
				it.remove();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		
		// Must follow setContentView, since initViews looks up views from that layout.
		initViews();
	}
	
}
