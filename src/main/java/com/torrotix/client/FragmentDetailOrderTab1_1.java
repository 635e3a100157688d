/*
 * Shows one order's details in a fragment and drives the two action buttons under it.
 * onActivityCreated binds the views through the host activity. loadOrder then fetches the order
 * named by the "orderinfoid" argument and stores it in orderRet. It renders the order through
 * showOrderInfo, fetches the user's addresses to fill the receiver block, and posts the raw
 * response on EventBus. The labels set by updateOperButtons and the click handlers in initViews
 * branch on the same isservice, isused, orderstatus, paystatus and paytype codes, so a change on
 * one side must be mirrored on the other.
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
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herily.dialog.HerilyAlertDialog;
import com.torrotix.model.ActivityInfo;
import com.torrotix.model.AddressInfo;
import com.torrotix.model.CouponInfo;
import com.torrotix.model.DetailOrder;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderConfirmGoods;
import com.torrotix.model.OrderConfirmGoodsStore;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentDetailOrderTab1_1 extends Fragment {

	/**
	 * One element of the JSON array sent as "shoppingcartjson" when a goods order is bought again;
	 * Gson uses the field names as keys, so renaming them changes the request.
	 */
	public class Carts {
		public String relstoregoodsid;
		public String amount;
	}

	/**
	 * One goods line of the order, filled by Gson from the order response. The whole list is also
	 * serialized back to JSON for the comment screen, so these field names are also what that
	 * screen receives.
	 */
	public class GoodsinfoList {
		public String goodsinfoid;
		public String goodsname;
		public String goodstitlepicurl;
		public String purchasecount;
		public String purchaseprice;
		public StoreGoods storegoods;
	}

	/**
	 * Order filled by Gson by field name from the order response. Every status and type code is a
	 * string compared with equals, so any code a branch reads must be present. isservice is the
	 * only code given a default, "2", when it is null or empty.
	 */
	public class OrderNetworkObj {
		public String price;
		public String orderinfoid;
		public String ordercode;
		public String createdate;
		public String orderstatus;
		public String paystatus;
		public String paytype;
		public String customerremark;
		public String isservice;
		public String isused;
		public String spendcredits;
		public String grade;
		public String relreceiveaddressid;
		public String deliverymantel;
		public String deliveryman;
		public String deliverydate;
		public List<GoodsinfoList> goodsinfoList;
		public ActivityInfo activityInfo;
		public CouponInfo couponInfo;
		public StoreInfo storeinfo;
	}

	/**
	 * Null until the order response arrives. All renders and click handlers read orderRet.obj, and
	 * the cancel handlers change it in place instead of fetching it again.
	 */
	ObjectRet<OrderNetworkObj> orderRet;
	private TextView peopleText;
	private TextView cellphoneText;
	private TextView addressText;
	private TextView stateText;
	private TextView numberText;
	private TextView timeText;
	private TextView payTypeText;
	private TextView payStatusText;
	private TextView activityText;
	private TextView couponText;
	private TextView scoreStatusText;
	private TextView leaveMessageText;
	private Button operLeftButton;
	private Button operRightButton;
	/**
	 * Receiver address list from loadAddresses; only showAddress reads it.
	 */
	ListRet<AddressInfo> addressRet;
	private TextView usedCreditText;
	/**
	 * One event object reused for every load; its data is replaced with the newest raw order
	 * response before each post.
	 */
	DetailOrder detailOrder = new DetailOrder();

	/**
	 * Maps the order's codes to the status label. Service orders (isservice "1") are labelled by
	 * isused, and a cancelled orderstatus "4" overrides the unused label. Other orders are
	 * labelled by orderstatus "1" to "9". For example, isservice "1", isused "2" and orderstatus
	 * "4" give 订单取消, and isservice "2" with orderstatus "3" gives 配送中. Unknown codes give an empty
	 * string.
	 */
	private String getOrderStatusText(OrderNetworkObj info) {
		String text = "";

		// The default is written back into the order, so the click handlers, which call
		// isservice.equals without a check, see "2" once the order has been rendered.
		if (info.isservice == null || info.isservice.isEmpty()) {
			info.isservice = "2";
		}

		if (info.isservice.equals("1")) {
			if (info.isused.equals("1")) {
				text = "已使用";
			} else if (info.isused.equals("2")) {
				text = "未使用";
				if (info.orderstatus.equals("4")) {
					text = "订单取消";
				}
			}
		} else if (info.isservice.equals("2")) {
			String status = info.orderstatus;
			if (status.equals("1")) {
				text = "等待付款";
			} else if (status.equals("2")) {
				text = "等待配送";
			} else if (status.equals("3")) {
				text = "配送中";
			} else if (status.equals("4")) {
				text = "订单取消";
			} else if (status.equals("5")) {
				text = "货已送达";
			} else if (status.equals("6")) {
				text = "已退货";
			} else if (status.equals("7")) {
				text = "订单完成";
			} else if (status.equals("8")) {
				text = "到店自提";
			} else if (status.equals("9")) {
				text = "货已提取";
			}
		}

		return text;
	}

	/**
	 * Asks for confirmation, then dials the number directly with ACTION_CALL; a null number shows
	 * nothing.
	 */
	private void callPhone(final String phone) {
		if (phone != null) {
			HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
			// The positive button is the one labelled cancel and only dismisses the dialog; the
			// negative one, labelled confirm, dials.
			builder.setTitle("拨打电话").setMessage("确定拨打电话 " + phone + " 吗?").setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dashes are removed before the tel: URI is built, so "0571-8888" dials
					// "05718888".
					String phoneNum = phone.replace("-", "");
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
					startActivity(intent);
					((ActivityDetailOrder) getActivity()).showTestToast();
				}
			});

			builder.create().show();
		}
	}

	/**
	 * Fetches all receiver addresses of the logged-in user, whose id comes from PreferencesConfig,
	 * so the order's address id can be turned into a name, phone and full address.
	 */
	final void loadAddresses() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/receiveaddress/findlistbyuserinfoNew.do", args, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// orderRet is already set when this runs, because loadOrder assigns it before
				// calling loadAddresses, and showAddress reads it.
				addressRet = new Gson().fromJson(response, new TypeToken<ListRet<AddressInfo>>() {
				}.getType());
				showAddress();
			}
		}, new ErrorListener() {

			// A failed request shows nothing and leaves the address fields as they were.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	/**
	 * Sets the label, colour and visibility of both buttons from the order's codes. The onClick
	 * handlers in initViews repeat the same branching to decide what a tap does.
	 */
	private void updateOperButtons(OrderNetworkObj info) {
		// Both buttons are first reset to hidden and white, so a re-render after a cancel or
		// reload does not keep a button or a grey colour from the earlier state. Any combination
		// not matched below leaves both buttons hidden.
		operLeftButton.setVisibility(View.INVISIBLE);
		operRightButton.setVisibility(View.INVISIBLE);
		operLeftButton.setTextColor(Color.WHITE);
		operRightButton.setTextColor(Color.WHITE);

		if (info.isservice == null || info.isservice.isEmpty()) {
			info.isservice = "2";
		}

		// status is read from orderRet.obj rather than info; showOrderInfo passes orderRet.obj, so
		// both refer to the same object.
		String status = orderRet.obj.orderstatus;
		// Any non-null grade counts as already evaluated. The comment button then shows 已评价 in
		// grey, and its click handler does nothing.
		Boolean alreadyEvaluated = orderRet.obj.grade != null;
		if (info.isservice.equals("1")) {
			if (info.isused.equals("1")) {
				if (alreadyEvaluated) {
					operLeftButton.setText("已评价");
					operLeftButton.setTextColor(Color.GRAY);
				} else {
					operLeftButton.setText("评价");
				}
				operLeftButton.setVisibility(View.VISIBLE);
				operRightButton.setVisibility(View.VISIBLE);
				operRightButton.setText("再次购买");
			} else if (info.isused.equals("2")) {
				if (info.orderstatus.equals("4")) {
					operRightButton.setVisibility(View.VISIBLE);
					operRightButton.setText("再次购买");
				} else if (info.paystatus.equals("1")) {
					if (info.paytype.equals("1")) {
						operLeftButton.setVisibility(View.VISIBLE);
						operRightButton.setVisibility(View.VISIBLE);
						operLeftButton.setText("付款");
						operRightButton.setText("取消订单");
					} else if (info.paytype.equals("2")) {
						operLeftButton.setVisibility(View.VISIBLE);
						operRightButton.setVisibility(View.VISIBLE);
						operLeftButton.setText("使用");
						operRightButton.setText("取消订单");
					} else if (info.paytype.equals("3")) {
						operLeftButton.setVisibility(View.VISIBLE);
						operRightButton.setVisibility(View.VISIBLE);
						operLeftButton.setText("使用");
						operRightButton.setText("取消订单");
					}
				} else if (info.paystatus.equals("2")) {
					operLeftButton.setVisibility(View.VISIBLE);
					operLeftButton.setText("使用");
					operRightButton.setVisibility(View.VISIBLE);
					operRightButton.setText("取消订单");
				} else if (info.paystatus.equals("3")) {
					operLeftButton.setVisibility(View.VISIBLE);
					operLeftButton.setText("使用");
					operRightButton.setVisibility(View.VISIBLE);
					operRightButton.setText("取消订单");
				}
			}
		} else if (info.isservice.equals("2")) {
			// Goods orders: for example, orderstatus "3" shows only the right button as 联系配送,
			// which phones the delivery man. Orderstatus "5", "6", "7" or "9" shows the comment
			// button plus buy again.
			if (status.equals("1")) {
				operLeftButton.setVisibility(View.VISIBLE);
				operRightButton.setVisibility(View.VISIBLE);
				operLeftButton.setText("付款");
				operRightButton.setText("取消订单");
			} else if (status.equals("2") || status.equals("8")) {
				operRightButton.setVisibility(View.VISIBLE);
				operRightButton.setText("取消订单");
			} else if (status.equals("3")) {
				operRightButton.setVisibility(View.VISIBLE);
				operRightButton.setText("联系配送");
			} else if (status.equals("4")) {
				operRightButton.setVisibility(View.VISIBLE);
				operRightButton.setText("再次购买");
			} else if (status.equals("5") || status.equals("6") || status.equals("7") || status.equals("9")) {
				if (alreadyEvaluated) {
					operLeftButton.setText("已评价");
					operLeftButton.setTextColor(Color.GRAY);
				} else {
					operLeftButton.setText("评价");
				}
				operLeftButton.setVisibility(View.VISIBLE);
				operRightButton.setVisibility(View.VISIBLE);
				operRightButton.setText("再次购买");
			}
		}
	}

	/**
	 * Binds the views and click listeners. The views are found through the host activity, so this
	 * must run once the fragment's layout is attached, which onActivityCreated provides.
	 */
	private void initViews() {
		orderRet = null;
		getActivity().findViewById(R.id.order_score_status_help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityWebView.class);
				intent.putExtra("title", "用户积分");
				intent.putExtra("website", "http://www.mall.example/emall/orderintegral.html");
				startActivity(intent);
			}
		});

		peopleText = (TextView) getActivity().findViewById(R.id.address_people);
		cellphoneText = (TextView) getActivity().findViewById(R.id.address_cellphone);
		addressText = (TextView) getActivity().findViewById(R.id.address_text);
		stateText = (TextView) getActivity().findViewById(R.id.order_state_text);
		numberText = (TextView) getActivity().findViewById(R.id.order_number_text);
		timeText = (TextView) getActivity().findViewById(R.id.order_time_text);
		payTypeText = (TextView) getActivity().findViewById(R.id.order_pay_type_text);
		payStatusText = (TextView) getActivity().findViewById(R.id.order_pay_status_text);
		activityText = (TextView) getActivity().findViewById(R.id.order_activity_text);
		couponText = (TextView) getActivity().findViewById(R.id.order_coupon_text);
		scoreStatusText = (TextView) getActivity().findViewById(R.id.order_score_status_text);
		usedCreditText = (TextView) getActivity().findViewById(R.id.order_used_credit_text);

		leaveMessageText = (TextView) getActivity().findViewById(R.id.order_leave_message_text);

		operLeftButton = (Button) getActivity().findViewById(R.id.order_oper_left);
		// Each tap reads the current codes again, so the action matches the label
		// updateOperButtons set for the same state. States with no action fall through and do
		// nothing.
		operLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orderRet.obj.isservice.equals("2")) {
					if (orderRet.obj.orderstatus.equals("1")) {
						Intent intent = new Intent(getActivity(), ActivityPayMode1.class);
						intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);

						// When price is null, the amount is the sum of purchaseprice over the
						// goods lines, e.g. "12.5" and "3" give "15.5". purchasecount is not
						// multiplied in, and a non-numeric price throws NumberFormatException.
						if (orderRet.obj.price == null) {
							double totalMoney = 0;
							for (GoodsinfoList info : orderRet.obj.goodsinfoList) {
								totalMoney += Double.parseDouble(info.purchaseprice);
							}
							intent.putExtra("money", "" + totalMoney);
						} else {
							intent.putExtra("money", "" + orderRet.obj.price);
						}
						// Request code 4 is not checked later; onActivityResult reloads only when
						// the result code is 100 or more.
						startActivityForResult(intent, 4);
					} else if (orderRet.obj.orderstatus.equals("2") || orderRet.obj.orderstatus.equals("8")) {
					} else if (orderRet.obj.orderstatus.equals("3")) {
					} else if (orderRet.obj.orderstatus.equals("4")) {
					} else if (orderRet.obj.orderstatus.equals("5") || orderRet.obj.orderstatus.equals("6") || orderRet.obj.orderstatus.equals("7") || orderRet.obj.orderstatus.equals("9")) {
						// The comment screen opens only while grade is null, matching the grey 已评价
						// label, which has no action.
						if (orderRet.obj.grade == null) {
							Intent intent = new Intent(getActivity(), ActivityComment.class);
							String jsonString = new Gson().toJson(orderRet.obj.goodsinfoList);
							intent.putExtra("goodsinfolist", jsonString);
							intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);
							startActivityForResult(intent, 70);
						}
					}
				} else if (orderRet.obj.isservice.equals("1")) {
					if (orderRet.obj.isused.equals("1")) {
						if (orderRet.obj.grade == null) {
							Intent intent = new Intent(getActivity(), ActivityComment.class);
							String jsonString = new Gson().toJson(orderRet.obj.goodsinfoList);
							intent.putExtra("goodsinfolist", jsonString);
							intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);
							startActivityForResult(intent, 70);
						}
					} else if (orderRet.obj.isused.equals("2")) {
						// An unpaid order with paytype "1" opens the same pay screen as goods
						// orders. Every other listed case opens ActivityDisplayQRCode with the
						// ordercode.
						if (orderRet.obj.paystatus.equals("1")) {
							if (orderRet.obj.paytype.equals("1")) {
								Intent intent = new Intent(getActivity(), ActivityPayMode1.class);
								intent.putExtra("orderinfoid", orderRet.obj.orderinfoid);

								if (orderRet.obj.price == null) {
									double totalMoney = 0;
									for (GoodsinfoList info : orderRet.obj.goodsinfoList) {
										totalMoney += Double.parseDouble(info.purchaseprice);
									}
									intent.putExtra("money", "" + totalMoney);
								} else {
									intent.putExtra("money", "" + orderRet.obj.price);
								}
								startActivityForResult(intent, 4);
							} else if (orderRet.obj.paytype.equals("2")) {
								Intent intent = new Intent(getActivity(), ActivityDisplayQRCode.class);
								intent.putExtra("code", orderRet.obj.ordercode);
								startActivityForResult(intent, 4);
							} else if (orderRet.obj.paytype.equals("3")) {
								Intent intent = new Intent(getActivity(), ActivityDisplayQRCode.class);
								intent.putExtra("code", orderRet.obj.ordercode);
								startActivityForResult(intent, 4);
							}
						} else if (orderRet.obj.paystatus.equals("2")) {
							Intent intent = new Intent(getActivity(), ActivityDisplayQRCode.class);
							intent.putExtra("code", orderRet.obj.ordercode);
							startActivityForResult(intent, 4);
						} else if (orderRet.obj.paystatus.equals("3")) {
							Intent intent = new Intent(getActivity(), ActivityDisplayQRCode.class);
							intent.putExtra("code", orderRet.obj.ordercode);
							startActivityForResult(intent, 4);
						}
					}
				}
			}
		});

		operRightButton = (Button) getActivity().findViewById(R.id.order_oper_right);
		// The same codes choose the right button's action: cancel the order, call the delivery
		// man, or buy again.
		operRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orderRet.obj.isservice.equals("2")) {
					// Goods orders can be cancelled while awaiting payment, awaiting delivery or
					// awaiting pickup in store (codes "1", "2" and "8").
					if (orderRet.obj.orderstatus.equals("1") || orderRet.obj.orderstatus.equals("2") || orderRet.obj.orderstatus.equals("8")) {
						HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
						builder.setTitle("取消订单").setMessage("确认取消订单吗?").setPositiveButton("算了", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setNegativeButton("取消订单", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Map<String, String> args = new HashMap<String, String>();
								args.put("orderinfoid", orderRet.obj.orderinfoid);
								// The request sends orderstatus "4", the code every label treats
								// as cancelled.
								args.put("orderstatus", "4");
								new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/orderinfo/mod.do", args, new Listener<String>() {

									@Override
									public void onResponse(String response) {
										// On success the local copy is updated and re-rendered
										// without a new fetch, which turns the right button into
										// buy again.
										orderRet.obj.orderstatus = "4";
										showOrderInfo();
									}
								}, new ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										showError(error);
									}
								});
							}
						});

						builder.create().show();
					} else if (orderRet.obj.orderstatus.equals("3")) {
						// callPhone does nothing when deliverymantel is null.
						callPhone(orderRet.obj.deliverymantel);
					} else if (orderRet.obj.orderstatus.equals("4") || orderRet.obj.orderstatus.equals("5") || orderRet.obj.orderstatus.equals("6") || orderRet.obj.orderstatus.equals("7") || orderRet.obj.orderstatus.equals("9")) {
						// One cart entry is built per goods line, keeping each line's purchased
						// count. buyAgain, used for service orders, takes only the first line with
						// count "1".
						List<Carts> cartsList = new ArrayList<Carts>();
						for (GoodsinfoList info : orderRet.obj.goodsinfoList) {
							Carts carts = new Carts();
							carts.relstoregoodsid = info.storegoods.storegoodsid;
							carts.amount = info.purchasecount;
							cartsList.add(carts);
						}
						String shoppingcartjson = new Gson().toJson(cartsList);

						Map<String, String> args = new HashMap<String, String>();
						args.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
						args.put("shoppingcartjson", shoppingcartjson);

						new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/shoppingcart/batchadd.do", args, new Listener<String>() {

							@Override
							public void onResponse(String response) {
								Intent intent = new Intent(getActivity(), ActivityCart1.class);
								startActivity(intent);
								// The cart screen is started first; then result 100 is set on the
								// host activity before it finishes.
								getActivity().setResult(100);
								getActivity().finish();
							}
						}, new ErrorListener() {

							// A failed batch add shows nothing, and the screen stays open.
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
					}
				} else if (orderRet.obj.isservice.equals("1")) {
					// Service orders are bought again through buyAgain whether they are used or
					// cancelled. Unused ones otherwise offer only cancellation.
					if (orderRet.obj.isused.equals("1")) {
						buyAgain(orderRet.obj);
					} else if (orderRet.obj.isused.equals("2")) {
						if (orderRet.obj.orderstatus.equals("4")) {
							buyAgain(orderRet.obj);
						} else if (orderRet.obj.paystatus.equals("1")) {
							if (orderRet.obj.paytype.equals("1")) {
								confirmCancelOrder();
							} else if (orderRet.obj.paytype.equals("2")) {
								confirmCancelOrder();
							} else if (orderRet.obj.paytype.equals("3")) {
								confirmCancelOrder();
							}
						} else if (orderRet.obj.paystatus.equals("2")) {
							confirmCancelOrder();
						} else if (orderRet.obj.paystatus.equals("3")) {
							confirmCancelOrder();
						}
					}
				}
			}
		});
	}

	/**
	 * Service orders are rebought using only the first goods line, with count "1", through the
	 * "para" that ActivityConfirmOrder1 reads, built as buy-now builds it. An empty goodsinfoList
	 * throws IndexOutOfBoundsException.
	 */
	final void buyAgain(OrderNetworkObj info) {
		List<OrderConfirmGoodsStore> storeList = new ArrayList<OrderConfirmGoodsStore>();

		OrderConfirmGoodsStore storeItem = new OrderConfirmGoodsStore();
		storeItem.goodsList = new ArrayList<OrderConfirmGoods>();
		storeItem.storeId = info.storeinfo.storeinfoid;
		storeItem.currentActivityInfoIndex = "-1";
		storeItem.currentCouponInfoInfoIndex = "-1";
		OrderConfirmGoods goodsItem = new OrderConfirmGoods();
		goodsItem.goodsNum = "1";
		// Only the first goods line is used, and its storegoods must be non-null.
		goodsItem.storegoodsid = info.goodsinfoList.get(0).storegoods.storegoodsid;
		storeItem.goodsList.add(goodsItem);
		storeList.add(storeItem);

		Map<String, String> params = new HashMap<String, String>();
		params.put("userInfoId", PreferencesConfig.getInstance().get("userinfoid"));
		params.put("storeGoodsJson", new Gson().toJson(storeList));

		Intent intent = new Intent(getActivity(), ActivityConfirmOrder1.class);
		intent.putExtra("para", new Gson().toJson(params));
		intent.putExtra("from", "lijigoumai");
		// Request code 3 is not checked; onActivityResult reloads only on a result code of 100 or
		// more.
		startActivityForResult(intent, 3);
	}

	/**
	 * Fills the receiver block from the first address whose receiveaddressid equals the order's
	 * relreceiveaddressid. With no match, the fields keep their earlier text. The address line
	 * joins province, city, district and street with single spaces.
	 */
	final void showAddress() {
		for (AddressInfo info : addressRet.obj) {
			if (orderRet.obj.relreceiveaddressid.equals(info.receiveaddressid)) {
				peopleText.setText(info.receivename);
				cellphoneText.setText(info.telphone);
				addressText.setText(info.province + " " + info.city + " " + info.district + " " + info.address);
				break;
			}
		}
	}

	/**
	 * Renders every order field and then the buttons; it runs after each load and after a local
	 * cancel.
	 */
	final void showOrderInfo() {
		stateText.setText(getOrderStatusText(orderRet.obj));
		numberText.setText(orderRet.obj.ordercode);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// createdate is read as epoch milliseconds and formatted in the device's default time
		// zone; a value that is not a whole number throws NumberFormatException.
		String dateText = dateFormat.format(new Date(Long.parseLong(orderRet.obj.createdate)));
		timeText.setText(dateText);

		// An unknown paytype or paystatus code leaves the previous text in place.
		if (orderRet.obj.paytype.equals("1")) {
			payTypeText.setText("在线支付");
		} else if (orderRet.obj.paytype.equals("2")) {
			payTypeText.setText("货到付款");
		} else if (orderRet.obj.paytype.equals("3")) {
			payTypeText.setText("到店自提");
		}

		if (orderRet.obj.paystatus.equals("1")) {
			payStatusText.setText("等待支付");
		} else if (orderRet.obj.paystatus.equals("2")) {
			payStatusText.setText("已付款");
		} else if (orderRet.obj.paystatus.equals("3")) {
			payStatusText.setText("货到付款");
		} else if (orderRet.obj.paystatus.equals("4")) {
			payStatusText.setText("退款中");
		} else if (orderRet.obj.paystatus.equals("5")) {
			payStatusText.setText("已退款");
		}

		// Credit earned is the sum of goodscredits per goods line, not per unit: two lines worth
		// "10" and "5" show "15" whatever their purchasecount.
		int credit = 0;
		for (GoodsinfoList info : orderRet.obj.goodsinfoList) {
			credit += Integer.parseInt(info.storegoods.goodscredits);
		}

		if (orderRet.obj.activityInfo != null) {
			activityText.setText(orderRet.obj.activityInfo.activitySlogan);
		} else {
			activityText.setText("无");
		}

		if (orderRet.obj.couponInfo != null) {
			couponText.setText(orderRet.obj.couponInfo.couponName);
		} else {
			couponText.setText("无");
		}

		scoreStatusText.setText("" + credit);

		// A missing spendcredits is shown as "0".
		if (orderRet.obj.spendcredits != null) {
			usedCreditText.setText(orderRet.obj.spendcredits);
		} else {
			usedCreditText.setText("0");
		}

		leaveMessageText.setText(orderRet.obj.customerremark);

		// The buttons are updated last, after getOrderStatusText has given isservice its default.
		updateOperButtons(orderRet.obj);
	}

	/**
	 * Shows the same cancel dialog and sends the same request as the goods-order branch of the
	 * right button; service orders use it.
	 */
	final void confirmCancelOrder() {
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
		builder.setTitle("取消订单").setMessage("确认取消订单吗?").setPositiveButton("算了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton("取消订单", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, String> args = new HashMap<String, String>();
				args.put("orderinfoid", orderRet.obj.orderinfoid);
				args.put("orderstatus", "4");
				new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/orderinfo/mod.do", args, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Setting the order to "4" locally makes updateOperButtons show only buy
						// again for a service order.
						orderRet.obj.orderstatus = "4";
						showOrderInfo();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showError(error);
					}
				});
			}
		});

		builder.create().show();
	}

	/**
	 * Fetches the order named by the fragment's "orderinfoid" argument; onActivityResult also
	 * calls it to refresh.
	 */
	public void loadOrder() {
		Map<String, String> args = new HashMap<String, String>();
		args.put("orderinfoid", getArguments().getString("orderinfoid"));
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/orderinfo/findForac.do", args, new Listener<String>() {
			public void onResponse(String response) {
				// orderRet must be set before showOrderInfo and loadAddresses run, because both
				// read it.
				orderRet = new Gson().fromJson(response, new TypeToken<ObjectRet<OrderNetworkObj>>() {
				}.getType());
				showOrderInfo();
				loadAddresses();
				
				// Subscribers receive the raw JSON and parse it themselves; the same detailOrder
				// instance is posted every time.
				detailOrder.data = response;
				EventBus.getDefault().post(detailOrder);
			}
		}, new ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				showError(error);
			}
		});
	}

	/**
	 * Tells the user that a request failed. RequestWithProcess already says so when there is no
	 * connection.
	 */
	final void showError(VolleyError error) {
		if (!(error instanceof NoConnectionError) && getActivity() != null) {
			Toast.makeText(getActivity(), Define.networkErrMsg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews runs first so the texts and buttons exist before the response is rendered.
		initViews();
		loadOrder();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so a normal return does not reload.
		// Only screens that set 100 or more trigger a new loadOrder, whatever the request code.
		if (resultCode >= 100) {
			loadOrder();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_detail_order_tab1_1, container, false);
	}
}
