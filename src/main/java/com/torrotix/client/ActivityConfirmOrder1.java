/*
 * Runs an order-confirmation screen. It takes a JSON parameter string from the launching intent
 * and posts it to the server's confirm endpoint. From the reply it rebuilds the content area as
 * one section per store, followed by a pay-type, credit and total section. Choosing an activity or
 * coupon rewrites the stored parameter string through selectDiscounts and then reloads, and
 * toggling credit reloads with the new flag, so prices are always recomputed by the server rather
 * than locally. Submitting checks the address and pay type, posts a cart or buy-now order
 * according to the intent's "from" extra, then refreshes the cached user record and opens payment
 * or the order list.
 */
package com.torrotix.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herily.dialog.HerilyAlertDialog;
import com.torrotix.model.ActivityInfo;
import com.torrotix.model.AddressInfo;
import com.torrotix.model.CouponInfo;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderConfirmGoodsStore;
import com.torrotix.model.OrderInfo;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.CheckSwitchButton;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityConfirmOrder1 extends FragmentActivity {

	/**
	 * JSON object of string pairs sent as the body of the confirm request. Its "storeGoodsJson"
	 * value is itself a JSON array string of OrderConfirmGoodsStore entries. It is set from the
	 * intent, rewritten by selectDiscounts and read by loadConfirmData.
	 */
	String confirmParaJson;

	/**
	 * Typed view of the parameter string, used only inside selectDiscounts to decode the nested
	 * store list and encode it again.
	 */
	public class GetConfirmPara {

		public String userInfoId;
		public List<OrderConfirmGoodsStore> storeGoodsJson;
	}

	/**
	 * One entry per ordered goods item in a cart submission, serialized by Gson into
	 * "storegoodsjson". activityInfoId and couponInfoId stay null when no valid selection exists,
	 * and Gson leaves null fields out by default.
	 */
	public class Info {

		public String storeinfoid;
		public String activityInfoId;
		public String couponInfoId;
		public String storegoodsid;
		public String remark;
	}

	/**
	 * Per-store part of the confirm reply, filled by Gson by field name. Prices are strings shown
	 * exactly as received.
	 */
	public class StoreConfirmData {

		public StoreInfo storeInfo;
		public List<StoreGoods> storegoodsList;
		public List<ActivityInfo> activityInfosList;
		public List<CouponInfo> couponInfosList;

		public String finalPrice;
		public String goodsFinalprice;
		public String activityFinalPrice;
		public String couponFinalPrice;

		/**
		 * Decimal-string indexes into activityInfosList and couponInfosList, where "-1" means none
		 * is available. They are parsed with Integer.parseInt wherever they are used.
		 */
		public String currentActivityInfoIndex;
		public String currentCouponInfoInfoIndex;
	}

	/**
	 * Top-level reply payload. usePersoncredit is the credit applied, finalPersoncredit is what
	 * remains, and finalPrice is the total that submit sends back as "price".
	 */
	public class ConfirmDataObj {

		public String usePersoncredit;
		public String finalPersoncredit;
		public String finalPrice;

		public List<StoreConfirmData> storeConfirmDataList;
	}

	// Credit points are shown as money: 100 points per yuan
	String formatCredit(String credit) {
		// Example: "250" gives 2.5 after the division and is formatted as "(￥2.50元)". A null or
		// non-numeric credit makes Double.parseDouble throw.
		return new StringBuilder("(").append("￥").append(String.format("%.2f", Double.parseDouble(credit) / 100.0)).append("元)").toString();
	}

	/**
	 * Builds a dialog label from the slogan, a space, a newline and an opening parenthesis, then a
	 * type-specific part. Type "1" appends specialOffers times ten, so "0.8" shows as "8.0折". Type
	 * "2" reads "满100元减20" for useCondition 100 and specialOffers 20.
	 */
	private String describeActivity(ActivityInfo info) {
		String ret = new StringBuilder().append(info.activitySlogan).append(" ").append("\n(").toString();
		if (info.activityType.equals("1")) {
			ret = new StringBuilder().append(ret).append(Double.parseDouble(info.specialOffers) * 10).append("折").append(")").toString();
		}
		else if (info.activityType.equals("2")) {
			ret = new StringBuilder().append(ret).append("满").append(info.useCondition).append("元减").append(info.specialOffers).append(")").toString();
		}
		return ret;
	}

	/**
	 * Fetches the user's addresses and shows the one flagged as default. Errors are ignored, so
	 * selectedAddress can stay null, and submit then stops with a toast.
	 */
	private void loadAddresses() {
		String url = Define.NetworkPrefix + "/receiveaddress/findlistbyuserinfo.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(this, "", url, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				ListRet<AddressInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<AddressInfo>>() {
				}.getType());

				// Each address with isdefault "1" overwrites the previous one, so if several are
				// flagged the last one in the list is kept and shown.
				for (AddressInfo addressInfo : ret.obj) {
					if (addressInfo.isdefault.equals("1")) {
						selectedAddress = addressInfo;
						showAddress(addressInfo);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	/**
	 * Appends three rows after the store sections: pay type, credit and total with the commit
	 * button. Order on screen follows the order of addView calls, so this must run after every
	 * addStoreSection.
	 */
	private void addPaymentSection(final ConfirmDataObj data) {
		final View paytypeView = getLayoutInflater().inflate(R.layout.activity_confirm_order_paytype, null);
		contentLayout.addView(paytypeView);
		// payType is a 1-based position in this array, so "2" selects the second label through
		// parseInt(payType) - 1.
		final String[] paytypeList = { "在线支付", "货到付款", "到店自提" };
		((TextView) ViewHolder.get(paytypeView, R.id.pay_type_text)).setText(paytypeList[Integer.parseInt(payType) - 1]);
		paytypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ActivityConfirmOrder1.this);
				builder.setTitle("纯列表框对话框");
				builder.setItems(paytypeList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's which is 0-based, so 1 is added to keep the 1-based
						// convention that submit relies on when it checks for "1".
						payType = new StringBuilder().append(which + 1).toString();
						((TextView) ViewHolder.get(paytypeView, R.id.pay_type_text)).setText(paytypeList[which]);
					}
				});
				builder.create().show();
			};
		});

		View scoreView = getLayoutInflater().inflate(R.layout.activity_confirm_order_score, null);
		contentLayout.addView(scoreView);

		((TextView) ViewHolder.get(scoreView, R.id.activity_confirm_order_score_label)).setText(new StringBuilder().append(data.usePersoncredit).append(formatCredit(data.usePersoncredit)).toString());

		// findViewById searches the whole activity tree, and it finds this switch only because
		// scoreView was added to contentLayout above.
		useCreditSwitch = (CheckSwitchButton) findViewById(R.id.activity_confirm_order_score_switch);

		// useCredit survives reloads, so the freshly inflated switch shows the last choice. The
		// state is set before a listener is attached, so restoring it starts no request.
		useCreditSwitch.setChecked(!useCredit.equals("0"));

		useCreditSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning credit on is refused when the remaining credit is "0"; the switch is set
				// back to off, and this branch requests no reload.
				if (isChecked && data.finalPersoncredit.equals("0")) {
					Toast.makeText(ActivityConfirmOrder1.this, "您的积分为0,不能使用", Toast.LENGTH_SHORT).show();
					useCreditSwitch.setChecked(false);
				}
				else {
					if (isChecked) {
						useCredit = "1";
					}
					else {
						useCredit = "0";
					}
					// A reload clears contentLayout and rebuilds every section, this one included.
					loadConfirmData(useCredit, confirmParaJson);
				}
			}
		});

		((TextView) ViewHolder.get(scoreView, R.id.remain_credit)).setText(new StringBuilder().append(data.finalPersoncredit).append(formatCredit(data.finalPersoncredit)).toString());

		View operatorView = getLayoutInflater().inflate(R.layout.activity_confirm_order_operator, null);
		contentLayout.addView(operatorView);

		((TextView) ViewHolder.get(operatorView, R.id.activity_cart_operator_total_money)).setText(new StringBuilder().append("总计:").append(data.finalPrice).append("元").toString());
		ViewHolder.get(operatorView, R.id.activity_cart_operator_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The "from" extra picks the submit method; any value other than the two checked
				// here makes the button do nothing.
				String from = getIntent().getStringExtra("from");
				if (from.equals("lijigoumai")) {
					submitOrderImmediately();
				}
				else if (from.equals("gouwuche")) {
					submitOrderFromCart();
				}
			}
		});
	}

	/**
	 * Builds one store card with its logo, name, one row per goods, the store total, the activity
	 * and coupon pickers and a remark field. Because loadConfirmData clears remarkEdits and adds
	 * sections in list order, remarkEdits index i belongs to storeConfirmDataList index i.
	 */
	private void addStoreSection(final StoreConfirmData data) {
		View storeView = getLayoutInflater().inflate(R.layout.activity_confirm_order_item, null);
		contentLayout.addView(storeView);
		LinearLayout goodsLayout = ViewHolder.get(storeView, R.id.activity_confirm_order_item_goods_container);
		// The container is cleared before goods rows are added, so only rows built here appear.
		goodsLayout.removeAllViews();

		ImageView storeLogo = ViewHolder.get(storeView, R.id.activity_confirm_order_item_head_store_image);
		// The logo is requested at 96 units, converted by SizeCast; goods images below use 120.
		UniversalImage.getInstance().display(new StringBuilder().append(Define.ImagePrefix).append(data.storeInfo.logourl).toString(), storeLogo,
				new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));

		TextView storeNameTextView = ViewHolder.get(storeView, R.id.activity_confirm_order_item_head_store_text);
		storeNameTextView.setText(data.storeInfo.storename);

		for (StoreGoods storeGoods : data.storegoodsList) {
			View goodsView = getLayoutInflater().inflate(R.layout.activity_myorder_item_goods_item, null);
			ImageView goodsImage = ViewHolder.get(goodsView, R.id.order_goods_image);
			UniversalImage.getInstance().display(new StringBuilder().append(Define.ImagePrefix).append(storeGoods.goodsinfo.goodstitlepicurl).toString(), goodsImage,
					new ImageSize(SizeCast.getInstance().cast(120), SizeCast.getInstance().cast(120)));
			((TextView) ViewHolder.get(goodsView, R.id.order_goods_title)).setText(storeGoods.goodsinfo.goodsname);
			((TextView) ViewHolder.get(goodsView, R.id.order_goods_price)).setText(storeGoods.storeprice);
			((TextView) ViewHolder.get(goodsView, R.id.order_goods_count)).setText(new StringBuilder().append("x").append(storeGoods.goodsNum).toString());

			goodsLayout.addView(goodsView);
		}

		((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_sum_money)).setText(new StringBuilder().append("￥").append(data.finalPrice).toString());

		// The picker is wired only for a non-empty list. The label shows "无可用" for index "-1", the
		// slogan for an in-range index, and keeps the layout's text otherwise.
		if (data.activityInfosList != null && !data.activityInfosList.isEmpty()) {
			if (data.currentActivityInfoIndex.equals("-1")) {
				((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_activity)).setText("无可用");
			}
			else if (Integer.parseInt(data.currentActivityInfoIndex) < data.activityInfosList.size()) {
				ActivityInfo ai = data.activityInfosList.get(Integer.parseInt(data.currentActivityInfoIndex));
				((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_activity)).setText(ai.activitySlogan);
			}

			ViewHolder.get(storeView, R.id.activity_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					List<String> activityTexts = new ArrayList<String>();
					{
						// Labels are built in list order, so the dialog's which equals the index
						// into activityInfosList.
						for (ActivityInfo ai : data.activityInfosList) {
							activityTexts.add(describeActivity(ai));
						}
					}
					HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ActivityConfirmOrder1.this);
					builder.setTitle("请选择活动");
					builder.setItems(activityTexts.toArray(new CharSequence[activityTexts.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Passing "-1" as the coupon index leaves the coupon choice unchanged.
							// selectDiscounts must rewrite confirmParaJson before loadConfirmData
							// reads it, so the server prices the new choice.
							selectDiscounts(data.storeInfo.storeinfoid, new StringBuilder().append(which).toString(), "-1");

							loadConfirmData(useCredit, confirmParaJson);
						}
					});
					builder.create().show();
				};
			});
		}
		else {
			((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_activity)).setText("无");
		}

		if (data.couponInfosList != null && !data.couponInfosList.isEmpty()) {
			if (data.currentCouponInfoInfoIndex.equals("-1")) {
				((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_coupon)).setText("无可用");
			}
			else if (Integer.parseInt(data.currentCouponInfoInfoIndex) < data.couponInfosList.size()) {
				CouponInfo ci = data.couponInfosList.get(Integer.parseInt(data.currentCouponInfoInfoIndex));
				((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_coupon)).setText(ci.couponName);
			}

			ViewHolder.get(storeView, R.id.coupon_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					List<String> couponNames = new ArrayList<String>();
					{
						// Names are built in list order, so which is the index into
						// couponInfosList.
						for (CouponInfo ci : data.couponInfosList) {
							couponNames.add(ci.couponName);
						}
					}
					HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ActivityConfirmOrder1.this);
					builder.setTitle("请选择优惠券");
					builder.setItems(couponNames.toArray(new CharSequence[couponNames.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// This mirrors the activity picker: the activity index is passed as
							// "-1" and kept, and only the coupon index changes.
							selectDiscounts(data.storeInfo.storeinfoid, "-1", new StringBuilder().append(which).toString());

							loadConfirmData(useCredit, confirmParaJson);
						}
					});
					builder.create().show();
				};
			});
		}
		else {
			((TextView) ViewHolder.get(storeView, R.id.activity_confirm_order_item_coupon)).setText("无");
		}

		EditText remarkEdit = ViewHolder.get(storeView, R.id.remark);
		// Registered after the store's other views; submit reads these fields by store position.
		remarkEdits.add(remarkEdit);
	}

	private void showAddress(AddressInfo info) {
		receiverNameText.setText(info.receivename);
		phoneText.setText(info.telphone);
		addressText.setText(new StringBuilder().append(info.province).append(" ").append(info.city).append(" ").append(info.district).append(" ").append(info.address).toString());
	}

	/**
	 * Refreshes the cached user record, then opens the payment screen with the order id under
	 * request code 1 and finishes this screen. If the request fails, nothing happens.
	 */
	private void openPayment(final OrderInfo orderInfo) {
		String url = Define.NetworkPrefix + "/userinfo/find.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				ObjectRet<UserInfo> ret = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>() {
				}.getType());

				PreferencesConfig.getInstance().save(ret.obj);

				Intent intent = new Intent(ActivityConfirmOrder1.this, ActivityPayMode1.class);
				intent.putExtra("orderinfoid", orderInfo.orderinfoid);
				startActivityForResult(intent, 1);
				ActivityConfirmOrder1.this.finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	/**
	 * Decodes the parameter string into a flat string map, so every top-level value must be a
	 * string, as the nested storeGoodsJson is. It adds the credit flag and posts the map. On a
	 * reply it rebuilds the content from scratch; text already typed into the old remark fields is
	 * not carried over.
	 */
	final void loadConfirmData(String creditSwitchState, String json) {
		Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
		}.getType());
		map.put("isUsePersoncredit", creditSwitchState);

		new RequestWithProcess(this, "", new StringBuilder().append(Define.NetworkPrefix).append("/orderinfo/getconfirm.do").toString(), map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				contentLayout.removeAllViews();
				// Cleared together with the views so that remark indexes restart at 0 and keep
				// matching store indexes.
				remarkEdits.clear();

				// Submit reads prices and selections from this field, so an order reflects the
				// last confirm reply that arrived.
				confirmData = new Gson().fromJson(response, new TypeToken<ObjectRet<ConfirmDataObj>>() {
				}.getType());

				for (StoreConfirmData data : confirmData.obj.storeConfirmDataList) {
					addStoreSection(data);
				}

				addPaymentSection(confirmData.obj);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

	}

	// Stores the chosen activity/coupon index of a store in the request parameters; "-1" leaves the value unchanged
	final void selectDiscounts(String storeId, String activityIndex, String couponIndex) {
		// Updates the nested store list in memory and does not send a request; callers reload
		// afterwards. Example: ("s1", "2", "-1") sets currentActivityInfoIndex to "2" on the
		// entries for store s1 and keeps their coupon index.
		Map<String, String> map = new Gson().fromJson(confirmParaJson, new TypeToken<Map<String, String>>() {
		}.getType());

		GetConfirmPara confirmPara = new GetConfirmPara();
		confirmPara.userInfoId = map.get("userInfoId");
		confirmPara.storeGoodsJson = new Gson().fromJson(map.get("storeGoodsJson"), new TypeToken<ArrayList<OrderConfirmGoodsStore>>() {
		}.getType());

		// The loop does not stop at the first match, so every entry with the matching storeId is
		// updated.
		for (OrderConfirmGoodsStore oc : confirmPara.storeGoodsJson) {

			if (oc.storeId.equals(storeId)) {
				if (!activityIndex.equals("-1")) {
					oc.currentActivityInfoIndex = activityIndex;
				}

				if (!couponIndex.equals("-1")) {
					oc.currentCouponInfoInfoIndex = couponIndex;
				}
			}
		}
		map.put("userInfoId", confirmPara.userInfoId);
		// The list is serialized back into a string so the map stays flat, and keys not touched
		// here survive because the same map is re-encoded.
		map.put("storeGoodsJson", new Gson().toJson(confirmPara.storeGoodsJson));
		confirmParaJson = new Gson().toJson(map);

	}

	/**
	 * Holds the store sections and the payment rows that each reload rebuilds.
	 */
	ViewGroup contentLayout;

	CheckSwitchButton useCreditSwitch;
	/**
	 * Pay type "1" to "3"; only "1" can lead to the payment screen after submit.
	 */
	String payType;
	/**
	 * "0" or "1", sent to the confirm endpoint as isUsePersoncredit.
	 */
	String useCredit;
	/**
	 * Required before submit; set from the default address or from the address picker.
	 */
	AddressInfo selectedAddress;
	private TextView receiverNameText;
	private TextView phoneText;
	private TextView addressText;
	private List<EditText> remarkEdits;

	ObjectRet<ConfirmDataObj> confirmData;

	/**
	 * Defaults are set before the first load because addPaymentSection parses payType and compares
	 * useCredit. The address and confirm requests run independently, and each reply updates its
	 * own views.
	 */
	private void initViews() {

		setTitleBar("订单确认");

		useCredit = "0";
		payType = "1";
		receiverNameText = (TextView) findViewById(R.id.activity_confirm_order_address_people);
		phoneText = (TextView) findViewById(R.id.activity_confirm_order_address_cellphone);
		addressText = (TextView) findViewById(R.id.activity_confirm_order_address_text);
		findViewById(R.id.activity_confirm_order_address_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityConfirmOrder1.this, ActivityMyAddressSelectList.class);
				// The result comes back in onActivityResult with the address-select result code;
				// the request code 201 is not checked there.
				startActivityForResult(intent, 201);
			}
		});

		remarkEdits = new ArrayList<EditText>();
		contentLayout = (ViewGroup) findViewById(R.id.content_layout);
		loadAddresses();

		confirmParaJson = getIntent().getStringExtra("para");

		loadConfirmData(useCredit, confirmParaJson);
	}

	private void setTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.bar_title)).setText(title);
	}

	/**
	 * After validation, builds one Info per goods item across all stores, with the remark taken
	 * from that store's field, and posts them to the cart endpoint. On a reply, only pay type "1"
	 * can open payment: a zero total or several orders open the order list, and exactly one order
	 * refreshes the user and then opens payment. An empty order list does nothing.
	 */
	final void submitOrderFromCart() {
		if (selectedAddress == null) {
			Toast.makeText(ActivityConfirmOrder1.this, "请添加收货地址", Toast.LENGTH_SHORT).show();
		}

		else if (payType == null || payType.isEmpty()) {
			Toast.makeText(ActivityConfirmOrder1.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
		}

		else {
			List<Info> infos = new ArrayList<ActivityConfirmOrder1.Info>();
			for (int i = 0; i < confirmData.obj.storeConfirmDataList.size(); ++i) {
				StoreConfirmData data = confirmData.obj.storeConfirmDataList.get(i);

				for (StoreGoods storeGoods : data.storegoodsList) {
					Info info = new Info();
					info.storeinfoid = data.storeInfo.storeinfoid;
					info.storegoodsid = storeGoods.storegoodsid;
					info.remark = remarkEdits.get(i).getText().toString();

					if (data.activityInfosList != null && data.activityInfosList.size() > 0) {
						// "-1" parses to -1, which is below size and passes the range check, so
						// the string comparison is what excludes it.
						if (Integer.parseInt(data.currentActivityInfoIndex) < data.activityInfosList.size() && !data.currentActivityInfoIndex.equals("-1")) {
							ActivityInfo ai = data.activityInfosList.get(Integer.parseInt(data.currentActivityInfoIndex));
							info.activityInfoId = ai.activityInfoId;
						}
					}

					if (data.couponInfosList != null && data.couponInfosList.size() > 0) {
						if (Integer.parseInt(data.currentCouponInfoInfoIndex) < data.couponInfosList.size() && !data.currentCouponInfoInfoIndex.equals("-1")) {
							CouponInfo ci = data.couponInfosList.get(Integer.parseInt(data.currentCouponInfoInfoIndex));
							info.couponInfoId = ci.couponInfoId;
						}
					}

					infos.add(info);
				}
			}

			String url = Define.NetworkPrefix + "/orderinfo/addforac.do";
			Map<String, String> map = new HashMap<String, String>();
			map.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
			map.put("relreceiveaddressid", selectedAddress.receiveaddressid);

			map.put("paytype", payType);

			map.put("usePersoncredit", confirmData.obj.usePersoncredit);
			// The live switch state is sent here, not the useCredit field.
			map.put("isusecredit", useCreditSwitch.isChecked() ? "1" : "0");

			map.put("storegoodsjson", new Gson().toJson(infos));

			// The total is taken from the last confirm reply, not computed on the device.
			map.put("price", confirmData.obj.finalPrice);
			new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					if (payType.equals("1")) {
						final ListRet<OrderInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<OrderInfo>>() {
						}.getType());

						if (ret != null) {

							// If the total is 0, nothing is to be paid, so the order list opens.
							if (Double.parseDouble(confirmData.obj.finalPrice) == 0) {

								goToOrderList();

							}
							else if (ret.obj.size() > 1) {
								// With more than one order, no single order id is chosen for
								// payment, so the list opens instead.
								goToOrderList();
							}
							else if (ret.obj.size() == 1) {
								// This user refresh runs before openPayment, which then refreshes
								// the user again.
								String url = Define.NetworkPrefix + "/userinfo/find.do";
								Map<String, String> map = new HashMap<String, String>();
								map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
								new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {

										ObjectRet<UserInfo> userRet = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>() {
										}.getType());

										PreferencesConfig.getInstance().save(userRet.obj);

										openPayment(ret.obj.get(0));
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {

									}
								});
							}
						}
					}
					else {
						goToOrderList();
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			});
		}

	}

	/**
	 * Builds a single flat map for the buy-now endpoint. Keys hold one value each, so each goods
	 * iteration overwrites the earlier goods id and remark, while activity and coupon ids stay
	 * from an earlier goods item when a later one has no valid choice. The reply is handled the
	 * same way as in the cart flow.
	 */
	final void submitOrderImmediately() {
		if (selectedAddress == null) {
			Toast.makeText(ActivityConfirmOrder1.this, "请添加收货地址", Toast.LENGTH_SHORT).show();
		}

		else if (payType == null || payType.isEmpty()) {
			Toast.makeText(ActivityConfirmOrder1.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
		}

		else {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < confirmData.obj.storeConfirmDataList.size(); ++i) {
				StoreConfirmData data = confirmData.obj.storeConfirmDataList.get(i);

				for (StoreGoods storeGoods : data.storegoodsList) {

					// The remark is read from the first store's field on every iteration.
					map.put("remark", remarkEdits.get(0).getText().toString());

					map.put("relstoregoodsid", storeGoods.storegoodsid);

					if (data.activityInfosList != null && data.activityInfosList.size() > 0) {
						// As in the cart flow, the "-1" check, not the range check, is what keeps
						// the no-selection index out.
						if (Integer.parseInt(data.currentActivityInfoIndex) < data.activityInfosList.size() && !data.currentActivityInfoIndex.equals("-1")) {
							ActivityInfo ai = data.activityInfosList.get(Integer.parseInt(data.currentActivityInfoIndex));
							map.put("activityInfoId", ai.activityInfoId);
						}
					}

					if (data.couponInfosList != null && data.couponInfosList.size() > 0) {
						if (Integer.parseInt(data.currentCouponInfoInfoIndex) < data.couponInfosList.size() && !data.currentCouponInfoInfoIndex.equals("-1")) {
							CouponInfo ci = data.couponInfosList.get(Integer.parseInt(data.currentCouponInfoInfoIndex));
							map.put("couponInfoId", ci.couponInfoId);
						}
					}

				}
			}

			map.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
			map.put("relreceiveaddressid", selectedAddress.receiveaddressid);

			map.put("paytype", payType);
			map.put("isusecredit", useCreditSwitch.isChecked() ? "1" : "0");
			map.put("price", confirmData.obj.finalPrice);
			map.put("usePersoncredit", confirmData.obj.usePersoncredit);

			// The quantity is sent as "1" whatever goodsNum the confirm reply showed.
			map.put("amount", "1");

			String url = Define.NetworkPrefix + "/orderinfo/addImmediatelyForac.do";
			new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					if (payType.equals("1")) {
						final ListRet<OrderInfo> ret = new Gson().fromJson(response, new TypeToken<ListRet<OrderInfo>>() {
						}.getType());

						if (ret != null) {

							if (Double.parseDouble(confirmData.obj.finalPrice) == 0) {

								goToOrderList();

							}
							else if (ret.obj.size() > 1) {
								goToOrderList();
							}
							else if (ret.obj.size() == 1) {
								String url = Define.NetworkPrefix + "/userinfo/find.do";
								Map<String, String> map = new HashMap<String, String>();
								map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
								new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {

									@Override
									public void onResponse(String response) {

										ObjectRet<UserInfo> userRet = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>() {
										}.getType());

										PreferencesConfig.getInstance().save(userRet.obj);

										openPayment(ret.obj.get(0));
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {

									}
								});
							}
						}
					}
					else {
						goToOrderList();
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}
			});

		}

	}

	/**
	 * Refreshes the cached user record, opens the order list, then sets result 100 so the calling
	 * screen can close too, and finishes. If the request fails, this screen stays open.
	 */
	final void goToOrderList() {

		String url = Define.NetworkPrefix + "/userinfo/find.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(ActivityConfirmOrder1.this, "", url, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				ObjectRet<UserInfo> ret = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>() {
				}.getType());

				PreferencesConfig.getInstance().save(ret.obj);

				Intent intent = new Intent(ActivityConfirmOrder1.this, ActivityMyOrderList.class);
				startActivity(intent);
				ActivityConfirmOrder1.this.setResult(100, null);
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("lid", "ActivityConfirmOrder1 onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 comes from a child screen that finished an order; it is passed up the chain
		// and this screen closes as well.
		if (resultCode == 100) {
			setResult(100, null);
			finish();
		}
		else if (resultCode == Define.ActivityMyAddressSelectList_Select) {
			// The picked address arrives as JSON under "address_result" and replaces
			// selectedAddress; a null data intent would make getExtras throw.
			Bundle b = data.getExtras();
			String addressResult = b.getString("address_result");
			selectedAddress = new Gson().fromJson(addressResult, AddressInfo.class);
			showAddress(selectedAddress);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews, which looks up its views and starts the first
		// requests.
		setContentView(R.layout.activity_confirm_order1);
		initViews();
	}
}
