/*
 * Lets the user pay for an order with one of four tiles. The first tile gets an Alipay order
 * string from the server and pays with it on a worker thread. The second gets UnionPay transaction
 * data and opens the UnionPay plugin, and the last two only show a notice. Alipay results return
 * through the handler field and UnionPay results through onActivityResult; both call loadUserInfo
 * on success, which refreshes the stored user and closes the screen with result code 100.
 */
package com.torrotix.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StringRet;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.Result;
import com.torrotix.utility.RequestWithProcess;
import com.unionpay.uppay.PayActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ActivityPayMode1 extends FragmentActivity {

	private View payModeView1;
	private View payModeView2;
	private View payModeView3;
	private View payModeView4;

	/**
	 * Last UnionPay response from the server; it is set in the second tile's response listener.
	 */
	StringRet payInfo;

	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage runs
	 * there and can touch the UI even though the Alipay worker thread posts to it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Result resultHandler = new Result((String) msg.obj);

			resultHandler.parseResult();

			String resultStatus = resultHandler.getResultStatus();

			boolean signOk = resultHandler.isSignOk();

			// A refresh happens only for a result that passes the signature check and whose status
			// text matches the success label exactly. Any other outcome leaves the screen open and
			// shows nothing.
			if (signOk) {
				if (resultStatus.equals("支付成功(9000)")) {
					loadUserInfo();
				}
			}
		}
	};

	/**
	 * Fetches the user record again by the id stored in preferences and saves it back, so later
	 * screens see the data after payment. It then closes with result 100. It is called only after
	 * a payment succeeds in either SDK path.
	 */
	final void loadUserInfo() {
		String url = Define.NetworkPrefix + "/userinfo/find.do";

		Map<String, String> params = new HashMap<String, String>();

		String userinfoid = PreferencesConfig.getInstance().get("userinfoid");

		params.put("userinfoid", userinfoid);

		RequestWithProcess request = new RequestWithProcess(
				ActivityPayMode1.this, "", url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();

						ObjectRet<UserInfo> info = gson.fromJson(response,
								new TypeToken<ObjectRet<UserInfo>>() {
								}.getType());

						PreferencesConfig.getInstance().save(info.obj);

						setResult(100);

						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The payment went through; the caller reloads the order.
						setResult(100);
						finish();
					}
				});
	}

	private void initTitleBar(String titleName) {
		findViewById(R.id.bar_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(titleName);
	}

	/**
	 * Builds key="value" pairs joined by &. Each append closes the previous value's quote before
	 * it opens the next key, so the lone quote added last closes it_b_pay. For example, the
	 * "money" extra "12.50" becomes &total_fee="12.50"&notify_url=.
	 */
	final String buildPayParams() {
		StringBuilder builder = new StringBuilder();

		builder.append("partner=\"").append("PARTNER_ID_PLACEHOLDER");
		builder.append("\"");

		builder.append("&out_trade_no=\"").append("201410271051593");

		builder.append("\"&subject=\"").append(
				"贝亲婴儿真绵实感纸尿裤S号34片MA36");// 商品名称

		String money = getIntent().getStringExtra("money");

		builder.append("\"&total_fee=\"").append(money);

		String notifyUrlTemp = Define.NetworkPrefix
				+ "/payrecord/alipayreceive.do";

		// The notify address is percent-encoded so its colon and slashes stay inside one quoted
		// value. The single-argument URLEncoder.encode uses the platform default charset.
		String notifyUrl = URLEncoder.encode(notifyUrlTemp);

		builder.append("\"&notify_url=\"").append(notifyUrl); // 通知地址

		// 服务接口名称， 固定值
		builder.append("\"&service=\"mobile.securitypay.pay");

		// 参数编码， 固定值
		builder.append("\"&_input_charset=\"utf-8");

		String urlTemp = "http://m.alipay.com";
		String url = URLEncoder.encode(urlTemp);

		// 设置页面地址
		builder.append("\"&return_url=\"").append(url);

		// 支付类型， 固定值
		builder.append("\"&payment_type=\"1");

		// 设置商户用户id
		builder.append("\"&seller_id=\"").append("seller@shop.example");

		// 设置未付款交易的超时时间
		builder.append("\"&it_b_pay=\"").append("30m");

		builder.append("\"");

		return new String(builder);
	}

	private void initViews() {
		initTitleBar("支付方式");

		Intent intent = getIntent();

		final String orderinfoid = intent.getStringExtra("orderinfoid");

		payModeView1 = findViewById(R.id.activity_paymode1);
		payModeView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 1、获取服务器端支付单号
				String url1 = Define.NetworkPrefix
						+ "/payrecord/addAlipayForac.do";

				Map<String, String> params = new HashMap<String, String>();

				params.put("orderinfoid", orderinfoid);

				// Step one for Alipay: the server creates a payment record for the order and
				// returns the order string in obj. That string is passed to the SDK unchanged.
				RequestWithProcess request = new RequestWithProcess(
						ActivityPayMode1.this, "", url1, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Gson gson = new Gson();

								final StringRet ret = gson.fromJson(
										response, StringRet.class);

								// AliPay.pay blocks until the user leaves the Alipay screens, so
								// it must run off the main thread. Its result string goes back
								// through handler.
								new Thread() {
									public void run() {

										buildPayParams();

										// 构造AliPay 对象
										com.alipay.android.app.sdk.AliPay alipay = new com.alipay.android.app.sdk.AliPay(
												ActivityPayMode1.this,
												handler);

										// 调用支付接口，获取支付结果
										String result = alipay.pay(ret.obj);

										Message msg = new Message();
										msg.what = 1;
										msg.obj = result;
										handler.sendMessage(msg);
									}
								}.start();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
			}
		});

		payModeView2 = findViewById(R.id.activity_paymode2);
		payModeView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String url_2 = Define.NetworkPrefix
						+ "/payrecord/addPayForac.do";

				Map<String, String> parmas_2 = new HashMap<String, String>();

				parmas_2.put("orderinfoid", orderinfoid);

				RequestWithProcess handle = new RequestWithProcess(
						ActivityPayMode1.this, "", url_2, parmas_2,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Gson gson = new Gson();

								payInfo = gson.fromJson(response,
										StringRet.class);

								// If obj is null, the screen closes with result 100 without
								// opening the plugin.
								if (payInfo.obj == null) {
									setResult(100);
									finish();
								} else {
									// Opens the UnionPay plugin with the server's transaction data
									// and mode "00". The outcome comes back in onActivityResult.
									com.unionpay.UPPayAssistEx.startPayByJAR(ActivityPayMode1.this,
											PayActivity.class, null, null,
											payInfo.obj, "00");
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
			}
		});

		payModeView3 = findViewById(R.id.activity_paymode3);
		payModeView3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(ActivityPayMode1.this, "我们会尽快完成此功能,敬请期待",
						Toast.LENGTH_SHORT).show();
			}
		});

		payModeView4 = findViewById(R.id.activity_paymode4);
		payModeView4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(ActivityPayMode1.this, "我们会尽快完成此功能,敬请期待",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// A null intent means the plugin returned nothing to read, so nothing happens.
		if (data == null) {
			return;
		}
		/**
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String str = data.getExtras().getString("pay_result");
		// Only "success", matched in any letter case, reloads user info. "fail" and "cancel" keep
		// the screen open for another try.
		if (str.equalsIgnoreCase("success")) {
			loadUserInfo();
		} else if (str.equalsIgnoreCase("fail")) {
		} else if (str.equalsIgnoreCase("cancel")) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pay_mode);

		initViews();
	}
}
