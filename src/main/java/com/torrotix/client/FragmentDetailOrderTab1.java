/*
 * Shows the details of one order, fetched by the order id in the fragment arguments, and offers
 * the actions that fit its state. onActivityCreated runs bindViews, which finds the views and
 * attaches the button listeners, and then loadOrder. The order response is parsed into orderRet
 * and drawn by showOrderInfo, which also sets the two operation buttons. Then loadAddresses
 * fetches the user's addresses so showAddress can fill in the one the order points to. The raw
 * response is also posted on EventBus. The button listeners branch on the same status codes as
 * updateOperButtons and read orderRet, so they depend on a loaded order.
 */
package com.torrotix.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herily.dialog.HerilyAlertDialog;
import com.torrotix.model.AddressInfo;
import com.torrotix.model.DetailOrder;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Fragment for the first detail tab; the other tabs get this tab's order JSON through detailOrder.
 */
public class FragmentDetailOrderTab1 extends Fragment {
    private TextView addressPeople; // 收货人姓名
    private TextView addressPhone; // 收货人电话
    private TextView addressText; // 收货人地址
    private TextView orderState; // 订单状态
    private TextView orderNumber; // 订单编号
    private TextView orderTime; // 下单时间
    private TextView orderPayType; // 付款方式
    private TextView orderPayStatus; // 付款状态
    private TextView orderScoreStatus; // 积分情况
    private TextView orderUsedCredit; // 使用积分
    private TextView orderLeaveMessage; // 订单留言
    private Button orderOperLeft; // 左侧操作按钮
    private Button orderOperRight; // 右侧操作按钮

    // 订单详情
    ObjectRet<OrderNetworkObj> orderRet;
    // 地址管理
    ListRet<AddressInfo> addressRet;  
    
    
    /**
     * Reused on every load: each loadOrder response overwrites data and posts this same instance
     * again.
     */
    DetailOrder detailOrder = new DetailOrder(); // 总订单，留给其他tab
    
    // 根据状态显示文字
    private String getStatusText(OrderNetworkObj order) {
    	// Stays empty when no code matches, so unknown statuses show a blank status line.
    	String statusText = "";
    	// Writes the default back into the order, so a missing or empty isservice becomes goods
    	// ("2"). Later equals calls on isservice, including those in the click handlers, rely on
    	// this having run through showOrderInfo.
    	if (order.isservice == null || order.isservice.isEmpty()) order.isservice = "2";
    	if (order.isservice.equals("1")) {
    		if (order.isused.equals("1")) statusText = "已使用";
    		else if (order.isused.equals("2")) {
    			statusText = "未使用";
    			// An unused service that was cancelled overrides 未使用, e.g. isservice "1", isused
    			// "2", orderstatus "4" gives 订单取消.
    			if (order.orderstatus.equals("4")) statusText = "订单取消";
    		}
    	}
    	else if (order.isservice.equals("2")) { 
    		// Goods orders map orderstatus codes 1 to 9 directly to labels, e.g. "3" gives 配送中;
    		// any other code leaves the text empty.
    		String status = order.orderstatus;
    		if (status.equals("1"))        statusText = "等待付款";
        	else if (status.equals("2"))   statusText = "等待配送";
        	else if (status.equals("3"))   statusText = "配送中";
        	else if (status.equals("4"))   statusText = "订单取消";
        	else if (status.equals("5"))   statusText = "货已送达";
        	else if (status.equals("6"))   statusText = "已退货";
        	else if (status.equals("7"))   statusText = "订单完成";
        	else if (status.equals("8"))   statusText = "到店自提";
        	else if (status.equals("9"))   statusText = "货已提取";        		
    	}    		
    	return statusText;
    }
    
	// 拨打电话Dialog
    private void showCallDialog(final String tel) {
    	// A null number shows no dialog at all.
    	if (tel == null) return;
    	HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
        // The positive button carries the cancel label and only dismisses; the negative button
        // carries the confirm label and places the call.
        builder.setTitle("拨打电话").setMessage("确定拨打电话 "+tel+" 吗?").setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
		}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Hyphens are removed before building the tel: URI, e.g. "0571-8888" becomes
				// "05718888".
				String number = tel.replace("-", "");
				// ACTION_CALL dials straight away instead of opening the dialer, which Android
				// allows only with the CALL_PHONE permission.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)); 
				startActivity(phoneIntent);
				
				((ActivityDetailOrder)getActivity()).showTestToast();
			}
		});
		builder.create().show();
    }
    
	/**
	 * Fetches every address of the user id kept in preferences. It is called only after orderRet
	 * is set, because showAddress matches against the order's address id.
	 */
	final void loadAddresses() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(getActivity(), "", 
			Define.NetworkPrefix+"/receiveaddress/findlistbyuserinfo.do", params, 
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {					
					// Replaces addressRet on each response; showAddress then reads it straight
					// away.
					addressRet = new Gson().fromJson(response, new TypeToken<ListRet<AddressInfo>>(){}.getType());
					showAddress();
				}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});		
	}
	
	// 按状态显示操作按钮
	private void updateOperButtons(OrderNetworkObj order) {
		// Both buttons are first reset to hidden and white so that a reload, e.g. after
		// cancelling, doesn't keep the previous gray 已评价 look or a stale label.
		orderOperLeft.setVisibility(View.INVISIBLE);
		orderOperRight.setVisibility(View.INVISIBLE);
		orderOperLeft.setTextColor(Color.WHITE);
		orderOperRight.setTextColor(Color.WHITE);
		
		// Same in-place default as in getStatusText, so goods handling applies when the type is
		// missing.
		if (order.isservice == null || order.isservice.isEmpty()) order.isservice = "2";		
		// Reads orderRet.obj rather than the parameter; showOrderInfo passes that same object.
		String orderstatus = orderRet.obj.orderstatus;
		// Any non-null grade counts as already rated, which grays the rate button and makes its
		// click do nothing.
		Boolean hasGrade = orderRet.obj.grade != null;
		if (order.isservice.equals("1")) { // 服务类
			// A used service offers rating (or shows it was rated) on the left and buying again on
			// the right.
			if (order.isused.equals("1")) {
				if (hasGrade) {
					orderOperLeft.setText("已评价");
					orderOperLeft.setTextColor(Color.GRAY);
				}
				else orderOperLeft.setText("评价");
				orderOperLeft.setVisibility(View.VISIBLE);
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperRight.setText("再次购买");
			}
			else if (order.isused.equals("2")) {
				// A cancelled unused service shows only 再次购买, which the right click handler routes
				// to buyNow.
				if (order.orderstatus.equals("4")) {
					orderOperRight.setVisibility(View.VISIBLE);
					orderOperRight.setText("再次购买");
				}
				else if (order.paystatus.equals("1")) { // 等待支付
					if (order.paytype.equals("1")) {
						orderOperLeft.setVisibility(View.VISIBLE);
						orderOperRight.setVisibility(View.VISIBLE);
						orderOperLeft.setText("付款");
						orderOperRight.setText("取消订单");
					}
					else if (order.paytype.equals("2")) {
						orderOperLeft.setVisibility(View.VISIBLE);
						orderOperRight.setVisibility(View.VISIBLE);
						orderOperLeft.setText("使用");	
						orderOperRight.setText("取消订单");
					}
					else if (order.paytype.equals("3")) {
						orderOperLeft.setVisibility(View.VISIBLE);
						orderOperRight.setVisibility(View.VISIBLE);	
						orderOperLeft.setText("使用");
						orderOperRight.setText("取消订单");
					}						
				}
				else if (order.paystatus.equals("2")) { // 已付款
					orderOperLeft.setVisibility(View.VISIBLE);
					orderOperLeft.setText("使用");
					orderOperRight.setVisibility(View.VISIBLE);
					orderOperRight.setText("取消订单");
				}
				else if (order.paystatus.equals("3")) { // 货到付款
					orderOperLeft.setVisibility(View.VISIBLE);
					orderOperLeft.setText("使用");
					orderOperRight.setVisibility(View.VISIBLE);
					orderOperRight.setText("取消订单");
				}
			}
		}
		else if (order.isservice.equals("2")) { // 商品类
			// Goods orders: "1" pay and cancel, "2"/"8" cancel only, "3" contact delivery, "4" buy
			// again, "5"/"6"/"7"/"9" rate and buy again. Any other code keeps both buttons hidden.
			if (orderstatus.equals("1")) {
				orderOperLeft.setVisibility(View.VISIBLE);
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperLeft.setText("付款");
				orderOperRight.setText("取消订单");
			}
			else if (orderstatus.equals("2") || orderstatus.equals("8")) {
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperRight.setText("取消订单");
			}
			else if (orderstatus.equals("3")) {
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperRight.setText("联系配送");
			}
			else if (orderstatus.equals("4")) {
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperRight.setText("再次购买");
			}
			else if (orderstatus.equals("5") || orderstatus.equals("6") || orderstatus.equals("7") || orderstatus.equals("9")) {
				if (hasGrade) {
					orderOperLeft.setText("已评价");
					orderOperLeft.setTextColor(Color.GRAY);
				}
				else orderOperLeft.setText("评价");
				orderOperLeft.setVisibility(View.VISIBLE);
				orderOperRight.setVisibility(View.VISIBLE);
				orderOperRight.setText("再次购买");
			}
		}
	}
    
	// 活动初始化
	private void bindViews() {
		// Cleared here, so orderRet is null until loadOrder's response arrives.
		orderRet = null;
				
		// 积分详解
		getActivity().findViewById(R.id.order_score_status_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent webview = new Intent(getActivity(), ActivityWebView.class);
				webview.putExtra("title", "用户积分");
				webview.putExtra("website", "http://www.mall.example/emall/orderintegral.html");
				startActivity(webview);
			}
		});

		// Views are found through the activity, which works because onActivityCreated runs after
		// this fragment's layout is attached.
		addressPeople = (TextView)getActivity().findViewById(R.id.address_people);
		addressPhone = (TextView)getActivity().findViewById(R.id.address_cellphone);
		addressText = (TextView)getActivity().findViewById(R.id.address_text);
		orderState = (TextView)getActivity().findViewById(R.id.order_state_text);
		orderNumber = (TextView)getActivity().findViewById(R.id.order_number_text);
		orderTime = (TextView)getActivity().findViewById(R.id.order_time_text);
		orderPayType = (TextView)getActivity().findViewById(R.id.order_pay_type_text);
		orderPayStatus = (TextView)getActivity().findViewById(R.id.order_pay_status_text);
		orderScoreStatus = (TextView)getActivity().findViewById(R.id.order_score_status_text);
		orderUsedCredit = (TextView)getActivity().findViewById(R.id.order_used_credit_text);
		orderLeaveMessage = (TextView)getActivity().findViewById(R.id.order_leave_message_text);
		orderOperLeft = (Button)getActivity().findViewById(R.id.order_oper_left);
		// Each branch here must match the label that updateOperButtons gave the left button for
		// the same codes.
		orderOperLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (orderRet.obj.isservice.equals("2")) { // 商品类
					if (orderRet.obj.orderstatus.equals("1")) { // 等待付款					
						Intent payment = new Intent(getActivity(), ActivityPayMode.class);
						payment.putExtra("orderinfoid", orderRet.obj.orderinfoid);
						// The amount is the sum of each line's purchaseprice as given, not
						// multiplied by purchasecount. For example, lines "12.5" and "7" send
						// "19.5". A null or non-numeric price throws from parseDouble.
						double money = 0;
	     				for (GoodsinfoList itemGoods : orderRet.obj.goodsinfoList) {
	     					money += Double.parseDouble(itemGoods.purchaseprice);
	     				}
						payment.putExtra("money", ""+money); 
						// Request code 4 only labels the call; onActivityResult ignores it and
						// reloads only when the result code is 100 or more.
						startActivityForResult(payment, 4);
						// Ends the handler once payment is started, so the status checks below are
						// skipped.
						return;
					}
					if (orderRet.obj.orderstatus.equals("2") || orderRet.obj.orderstatus.equals("8")) { // 等待配送，到店自提
						
					}
					else if (orderRet.obj.orderstatus.equals("3")) { // 配送中
						
					}
					else if (orderRet.obj.orderstatus.equals("4")) {
						
					}
					else if (orderRet.obj.orderstatus.equals("5") || orderRet.obj.orderstatus.equals("6") || orderRet.obj.orderstatus.equals("7") || orderRet.obj.orderstatus.equals("9")) {
						// Opens the comment screen only while the order has no grade, passing all
						// order lines as JSON; request code 70.
						if (orderRet.obj.grade == null) { // 评价
							Intent intent = new Intent(getActivity(), ActivityComment.class);
							String json = new Gson().toJson(orderRet.obj.goodsinfoList);
							intent.putExtra("goodsinfolist", json);
							intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);
							startActivityForResult(intent, 70);						
						}
					}
				}
				else if (orderRet.obj.isservice.equals("1")) { // 服务类
					if (orderRet.obj.isused.equals("1")) { // 评价
						if (orderRet.obj.grade == null) { 
							Intent intent = new Intent(getActivity(), ActivityComment.class);
							String json = new Gson().toJson(orderRet.obj.goodsinfoList);
							intent.putExtra("goodsinfolist", json);
							intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);
							startActivityForResult(intent, 70);	
						}
					}
					else if (orderRet.obj.isused.equals("2")) {
						// For an unused service, only online payment that is still unpaid goes to
						// payment. Every other pay type or pay status shows the order code as a QR
						// code.
						if (orderRet.obj.paystatus.equals("1")) {
							if (orderRet.obj.paytype.equals("1")) { // 付款
								Intent payment = new Intent(getActivity(), ActivityPayMode.class);
								payment.putExtra("orderinfoid", orderRet.obj.orderinfoid);
								double money = 0;
			     				for (GoodsinfoList itemGoods : orderRet.obj.goodsinfoList) {
			     					money += Double.parseDouble(itemGoods.purchaseprice);
			     				}
								payment.putExtra("money", ""+money); 
								startActivityForResult(payment, 4);
							}
							else if (orderRet.obj.paytype.equals("2")) { // 使用
								Intent code = new Intent(getActivity(), ActivityDisplayQRCode.class);
								code.putExtra("code", orderRet.obj.ordercode);				
								startActivityForResult(code, 4);
							}
							else if (orderRet.obj.paytype.equals("3")) { // 货到付款使用
								Intent code = new Intent(getActivity(), ActivityDisplayQRCode.class);
								code.putExtra("code", orderRet.obj.ordercode);				
								startActivityForResult(code, 4);
							}
						}
						else if (orderRet.obj.paystatus.equals("2")) { // 已付款使用
							Intent code = new Intent(getActivity(), ActivityDisplayQRCode.class);
							code.putExtra("code", orderRet.obj.ordercode);				
							startActivityForResult(code, 4);
						}
						else if (orderRet.obj.paystatus.equals("3")) { // 货到付款使用
							Intent code = new Intent(getActivity(), ActivityDisplayQRCode.class);
							code.putExtra("code", orderRet.obj.ordercode);				
							startActivityForResult(code, 4);
						}						
					}
				}					
			}
		});
		orderOperRight = (Button)getActivity().findViewById(R.id.order_oper_right);
		orderOperRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each branch here must match the label that updateOperButtons gave the right
				// button.
				if (orderRet.obj.isservice.equals("2")) { // 商品类
					// Cancelling sends orderstatus "4" to the server. On success it updates the
					// local copy and redraws instead of fetching the order again.
					if (orderRet.obj.orderstatus.equals("1") || orderRet.obj.orderstatus.equals("2") || orderRet.obj.orderstatus.equals("8")) { // 等待付款或配送
						HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
						builder.setTitle("取消订单").setMessage("确认取消订单吗?").setPositiveButton("算了", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
						}).setNegativeButton("取消订单", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("orderinfoid", orderRet.obj.orderinfoid);
								params.put("orderstatus", "4");
								new RequestWithProcess(getActivity(), "", 
									Define.NetworkPrefix+"/orderinfo/mod.do", params, 
									new Response.Listener<String>() {
										@Override
										public void onResponse(String response) {
											// Setting the status locally makes showOrderInfo
											// switch the label to 订单取消 and the right button to
											// 再次购买.
											orderRet.obj.orderstatus = "4"; // 订单取消
											showOrderInfo();
										}
									}, 
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {							
											
										}
									});							
							}
						});
						builder.create().show();					
					}
					else if (orderRet.obj.orderstatus.equals("3")) { // 配送中
						// While delivering, the right button calls the store's phone, so storeinfo
						// must be present; a null phone is ignored by showCallDialog.
						showCallDialog(orderRet.obj.storeinfo.storetelphone);
					}
					else if (orderRet.obj.orderstatus.equals("4") || orderRet.obj.orderstatus.equals("5") || orderRet.obj.orderstatus.equals("6") || orderRet.obj.orderstatus.equals("7") || orderRet.obj.orderstatus.equals("9")) {
						// Buying goods again turns each order line into a cart entry with its
						// store goods id and original quantity. The entries are serialized as a
						// JSON array for the batch add.
						List<Carts> entries = new ArrayList<Carts>();
						for (GoodsinfoList itemGoods : orderRet.obj.goodsinfoList) {
							Carts entry = new Carts();
							entry.relstoregoodsid = itemGoods.storegoods.storegoodsid;
							entry.amount = itemGoods.purchasecount;
							entries.add(entry);
						}
						String jsonString = new Gson().toJson(entries);
						
						// 再次购买加入购物车
						Map<String, String> params = new HashMap<String, String>();
						params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
						params.put("shoppingcartjson", jsonString);									
						new RequestWithProcess(getActivity(), "", 
							Define.NetworkPrefix+"/shoppingcart/batchadd.do", params, 
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									// After the batch add succeeds, opens the cart and finishes
									// this activity with result code 100.
									Intent cart = new Intent(getActivity(), ActivityCart1.class);
									startActivity(cart);
									getActivity().setResult(100);
									getActivity().finish();
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {							
									
								}
							});						
					}
				}
				else if (orderRet.obj.isservice.equals("1")) { // 服务类
					// Buying a service again goes through buyNow, which places a quantity of 1 of
					// the first order line straight into order confirmation.
					if (orderRet.obj.isused.equals("1")) { // 再次购买
						buyNow(orderRet.obj);
					}
					else if (orderRet.obj.isused.equals("2")) {
						if (orderRet.obj.orderstatus.equals("4")) { // 重新购买
							buyNow(orderRet.obj);
						}
						else if (orderRet.obj.paystatus.equals("1")) { // 等待支付
							if (orderRet.obj.paytype.equals("1")) { // 付款
								showCancelDialog();
							}
							else if (orderRet.obj.paytype.equals("2")) { // 使用
								showCancelDialog();
							}
							else if (orderRet.obj.paytype.equals("3")) { // 货到付款使用
								showCancelDialog();
							}
						}
						else if (orderRet.obj.paystatus.equals("2")) { // 已付款使用
							showCancelDialog();
						}
						else if (orderRet.obj.paystatus.equals("3")) { // 货到付款使用
							showCancelDialog();
						}						
					}
				}
			}
		});		
	}
	
	// 立即购买
	final void buyNow(OrderNetworkObj order) {
		// Builds a one-store, one-goods cart from the first order line only, with count "1". An
		// empty goodsinfoList makes get(0) throw.
		CartGoodsItem goodsItem = new CartGoodsItem();
		goodsItem.storegoodsid = order.goodsinfoList.get(0).storegoods.storegoodsid;
		goodsItem.image = Define.ImagePrefix+order.goodsinfoList.get(0).goodstitlepicurl;
		goodsItem.title = order.goodsinfoList.get(0).goodsname;
		goodsItem.nowPrice = order.goodsinfoList.get(0).storegoods.storeprice;
		goodsItem.originPrice = order.goodsinfoList.get(0).storegoods.origprice;
		goodsItem.count = "1";
		goodsItem.isCheck = true;
		
		CartStoreItem storeItem = new CartStoreItem();
		storeItem.storeid = order.storeinfo.storeinfoid;
		storeItem.image = Define.ImagePrefix+order.storeinfo.logourl;
		storeItem.title = order.storeinfo.storename;
		storeItem.isCheck = true;
		storeItem.goods = new ArrayList<CartGoodsItem>();
		storeItem.goods.add(goodsItem);
		
		List<CartStoreItem> stores = new ArrayList<CartStoreItem>();
		stores.add(storeItem);
		
		String jsonString = new Gson().toJson(stores);
		
		// The same JSON is stored under the "shoppingcart" preference and passed as an extra; the
		// "from" extra is passed to ActivityConfirmOrder1 as given. Request code 3.
		PreferencesConfig.getInstance().put("shoppingcart", jsonString);
		Intent confirmation = new Intent(getActivity(), ActivityConfirmOrder1.class);
		confirmation.putExtra("shoppingcart", jsonString);
		confirmation.putExtra("from", "lijigoumai");
		startActivityForResult(confirmation, 3);					
	}
	
	// 显示地址
	final void showAddress() {
		// Linear search over the user's addresses; the first id match fills the views. With no
		// match, the views keep their layout text.
		for (AddressInfo itemInfo : addressRet.obj) {
			if (orderRet.obj.relreceiveaddressid.equals(itemInfo.receiveaddressid)) {
				addressPeople.setText(itemInfo.receivename);
				addressPhone.setText(itemInfo.telphone);
				addressText.setText(itemInfo.province+" "+itemInfo.city+" "+itemInfo.district+" "+itemInfo.address);
				break;
			}
		}		
	}
	
	// 取消订单提示
	final void showCancelDialog() {
		// Same cancellation flow as the goods cancel dialog: orderstatus "4" is sent to the
		// server, then the local copy is updated and redrawn.
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
		builder.setTitle("取消订单").setMessage("确认取消订单吗?").setPositiveButton("算了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
		}).setNegativeButton("取消订单", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderinfoid", orderRet.obj.orderinfoid);
				params.put("orderstatus", "4");
				new RequestWithProcess(getActivity(), "", 
					Define.NetworkPrefix+"/orderinfo/mod.do", params, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							orderRet.obj.orderstatus = "4"; // 订单取消
							showOrderInfo();
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {							
							
						}
					});							
			}
		});
		builder.create().show();				
	}
	
	
	// 显示订单
	final void showOrderInfo() {
		// Redraws every field and both buttons from orderRet.obj. It runs after loading and after
		// a local cancellation.
		orderState.setText(getStatusText(orderRet.obj));
		orderNumber.setText(orderRet.obj.ordercode);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// createdate is epoch milliseconds held as a string and is formatted in the device's
		// default time zone; a null or non-numeric value throws from parseLong.
		String time = sdf.format(new Date(Long.parseLong(orderRet.obj.createdate)));  
		orderTime.setText(time);
		// An unmatched paytype or paystatus leaves the previous text in place.
		if (orderRet.obj.paytype.equals("1")) orderPayType.setText("在线支付");
		else if (orderRet.obj.paytype.equals("2")) orderPayType.setText("货到付款");
		else if (orderRet.obj.paytype.equals("3")) orderPayType.setText("到店自提");
		// 1-待支付、2-已支付、3-货到付款、4-退款中、5-已退款
		if (orderRet.obj.paystatus.equals("1")) orderPayStatus.setText("等待支付");
		else if (orderRet.obj.paystatus.equals("2")) orderPayStatus.setText("已付款");
		else if (orderRet.obj.paystatus.equals("3")) orderPayStatus.setText("货到付款");
		else if (orderRet.obj.paystatus.equals("4")) orderPayStatus.setText("退款中");
		else if (orderRet.obj.paystatus.equals("5")) orderPayStatus.setText("已退款");				
		// Points are the sum of each line's goodscredits, not multiplied by quantity. For example,
		// lines with credits "5" and "3" show "8".
		int score = 0;
		for (GoodsinfoList goods : orderRet.obj.goodsinfoList) {
			score += Integer.parseInt(goods.storegoods.goodscredits);
		}
		orderScoreStatus.setText(""+score);
		// A missing spendcredits value is shown as "0".
		if (orderRet.obj.spendcredits != null) orderUsedCredit.setText(orderRet.obj.spendcredits); 
		else orderUsedCredit.setText("0");
		orderLeaveMessage.setText(orderRet.obj.customerremark);
		updateOperButtons(orderRet.obj); // 按状态显示操作按钮
	}	
				
    // 获取订单
    public void loadOrder() {
    	// 获取指定用户的某个订单
    	Map<String, String> params = new HashMap<String,String>();
		// Requires fragment arguments that carry the order id; without arguments getArguments
		// returns null.
		params.put("orderinfoid", getArguments().getString("orderinfoid"));
    	new RequestWithProcess(getActivity(), "", 
    		Define.NetworkPrefix+"/orderinfo/find.do", params, 
    		new Response.Listener<String>() { 
    			@Override
    			public void onResponse(String response) {
    				// Parses the order first and draws it before fetching addresses, because
    				// showAddress reads orderRet.obj.relreceiveaddressid.
    				orderRet = new Gson().fromJson(response, new TypeToken<ObjectRet<OrderNetworkObj>>(){}.getType());
    				showOrderInfo(); // 先显示基本信息
    				loadAddresses();
    				
    				// 订单总记录
    				detailOrder.data = response; 
    		        // Other tabs receive the raw response text and parse it themselves.
    		        EventBus.getDefault().post(detailOrder);
    		        
    			}
			}, 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});		
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is not attached here; the fragment framework adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_detail_order_tab1, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// bindViews must come first so the views and listeners exist before the order response is
		// drawn.
		bindViews();
		loadOrder();  		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code reloads the order when the result code is 100 or more. RESULT_OK (-1)
		// and RESULT_CANCELED (0) do not trigger a reload.
		if (resultCode >= 100) {
			loadOrder();
		}
	}	

	/**
	 * One goods entry of the cart JSON that buyNow builds; Gson turns these field names into the
	 * JSON keys.
	 */
	class CartGoodsItem {
		public String count;
		public String image;
		public String nowPrice; // 现价
		public String originPrice; // 原价
		public String storegoodsid;
		public String title;
		public Boolean isCheck;
		
		CartGoodsItem() {
			isCheck = true;
		}
	}

	/**
	 * One store entry of that cart JSON, holding its selected goods.
	 */
	class CartStoreItem {
		public List<CartGoodsItem> goods;
		public String image;
		public String storeid;
		public String title;
		public Boolean isCheck;
		
		CartStoreItem() {
			isCheck = true;
		}
	}

	/**
	 * One entry of the batch add-to-cart JSON: store goods id and quantity, both as strings.
	 */
	public class Carts {
		public String amount;
		public String relstoregoodsid;
	}

	/**
	 * One order line parsed from the order JSON; prices and counts are strings and are parsed
	 * where they are summed.
	 */
	public class GoodsinfoList {
		public String goodsinfoid; // 订单商品ID
		public String goodsname; // 商品名称
		public String goodstitlepicurl; // 商品LOGOimageUrl
		public String purchasecount; // 订单商品数量
		public String purchaseprice; // 应付价格
		public StoreGoods storegoods; // 商品
	}

	/**
	 * Gson target for the order object. Every code is a string compared with equals, so a missing
	 * field used in a comparison throws.
	 */
	public class OrderNetworkObj {
		public String createdate; // 生成时间，精确到毫秒
		public String customerremark; // 备注
		public String deliverydate; // 配送期望时间
		public String deliveryman; // 配送人姓名
		public String deliverymantel; // 配送人电话
		public List<GoodsinfoList> goodsinfoList;
		public String grade; // 评分
		public String isservice; // 1：服务   2：商品
		public String isused; // 2未使用，1表示已经使用
		public String ordercode; // 订单编号
		public String orderinfoid; // 订单id
		public String orderstatus; // 订单状态，1待付款/使用，2等待配送 ，3配送中，4订单取消，5货物已送达，6已退货，7订单完成，8到店提取，9货已提取 
		public String paystatus; // 1待付款，2已付款，3货到付款，4退款中，5已退款
		public String paytype; // 1在线支付，2货到付款，3到店自提
		public String price;
		public String relreceiveaddressid; // 客户收货地址
		public String spendcredits; // 使用积分
		public StoreInfo storeinfo;
	}
}
