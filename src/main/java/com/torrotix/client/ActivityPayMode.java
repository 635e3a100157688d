/*
 * Offers payment methods for one order, taking the order id and amount from the launching intent's
 * "orderinfoid" and "money" extras. The first option asks the server for Alipay order info, runs
 * the Alipay SDK on a worker thread and posts its result to the handler on the main thread. The
 * second option asks the server for UnionPay order data and launches the UnionPay plugin, whose
 * outcome comes back through onActivityResult. Both paths end in loadUserInfo, which refreshes the
 * stored user and closes the screen with result code 100. The third and fourth options only show a
 * toast.
 */
package com.torrotix.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StringRet;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.Result;
import com.unionpay.uppay.PayActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ActivityPayMode extends FragmentActivity {

	private View payModeView1;
	private View payModeView2;
	private View payModeView3;
	private View payModeView4;
	StringRet payResult;
	
	// Receives the Alipay result posted from the payment thread
	Handler handler = new Handler(){
		// The handler field is created with the activity, so this runs on the main thread. The
		// reload happens only when the signature checks out and the status text equals the
		// expected success string exactly; any other result leaves the activity open.
		public void handleMessage(Message msg){
			Result result=new Result((String) msg.obj);
			result.parseResult();
			String resultStatus = result.getResultStatus();
			if(result.isSignOk() && resultStatus.equals("支付成功(9000)"))
				loadUserInfo();
		};
		
	};
	
	/**
	 * Posts the stored userinfoid to find.do and saves the returned UserInfo in preferences. On
	 * success and on error alike it sets result 100 and finishes, so the caller sees the same code
	 * either way.
	 */
	final void loadUserInfo()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(this, "", Define.NetworkPrefix+"/userinfo/find.do", params,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ObjectRet<UserInfo> ret=new Gson().fromJson(response,new TypeToken<ObjectRet<UserInfo>>(){}.getType());
				PreferencesConfig.getInstance().save(ret.obj);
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
	
	private void initTitleBar(String title){
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	
	/**
	 * Builds an Alipay order string of key="value" pairs joined by "&", with every value wrapped
	 * in quotes, such as partner="..."&out_trade_no="...". The total_fee value is the "money"
	 * extra inserted unchanged. The two URLs are URL-encoded before quoting.
	 */
	final String buildOrderParam(){
		StringBuilder param = new StringBuilder();
		String tempStr="YOUR_ALIPAY_PARTNER_ID";
		String tempStrr="201410271051593";
		String realMoney=getIntent().getStringExtra("money");
		String desc="贝亲婴儿真绵实感纸尿裤S号34片MA36";
		param.append("partner").append("=").append("\""+tempStr+"\"")
		.append("&out_trade_no").append("=").append("\""+tempStrr+"\"")
		.append("&subject").append("=").append("\""+desc+"\"")
		.append("&total_fee").append("=").append("\""+realMoney+"\"")
		.append("&notify_url").append("=").append("\""+URLEncoder.encode(Define.NetworkPrefix+"/payrecord/alipayreceive.do")+"\"")
		.append("&service").append("=").append("\"mobile.securitypay.pay\"")
		.append("&_input_charset").append("=").append("\"utf-8\"")
		.append("&return_url").append("=").append("\""+ URLEncoder.encode("http://m.alipay.com")+"\"")
		.append("&payment_type").append("=").append("\"1\"")
		.append("&seller_id").append("=").append("\"seller@shop.example\"")
		.append("&it_b_pay").append("=").append("\"30m\"");
		return new String(param);
	}
	
	private void initViews() {
		initTitleBar("支付方式");
		// Declared final so the click listeners below can capture it.
		final String orderinfoid=getIntent().getStringExtra("orderinfoid"); 
		((TextView) findViewById(R.id.actual_money)).setText("本次实际交易金额:￥"+getIntent().getStringExtra("money"));
		payModeView1 = findViewById(R.id.activity_paymode1);
		payModeView1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderinfoid", orderinfoid);
				new RequestWithProcess(ActivityPayMode.this, "", Define.NetworkPrefix+"/payrecord/alipay.do", params,new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						final StringRet ret=new Gson().fromJson(response,StringRet.class);
						// AliPay.pay blocks until the user leaves the payment flow, so it runs off
						// the main thread. Its result string reaches handleMessage through the
						// handler, which does not check what.
						new Thread(){
							@Override
							public void run(){
								String param1=buildOrderParam();
								String info=ret.obj;
								AliPay alipay = new AliPay(ActivityPayMode.this,handler);
								String result=alipay.pay(info);
								Message msg=new Message();
								msg.what=1;
								msg.obj=result;
								handler.sendMessage(msg);
								}
							}.start();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {	}
				});
			}
		});
		payModeView2 = findViewById(R.id.activity_paymode2);
		payModeView2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderinfoid", orderinfoid);
				new RequestWithProcess(ActivityPayMode.this, "", Define.NetworkPrefix+"/payrecord/pay.do", params,new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Kept in a field rather than a local. When the server returns no obj, the
						// activity finishes with 100 without opening UnionPay. Otherwise obj is
						// passed as the order argument to startPayByJAR, with mode "00".
						payResult=new Gson().fromJson(response,StringRet.class);
						if(payResult.obj==null)
						{
							setResult(100);
							finish();
						} else {
							com.unionpay.UPPayAssistEx.startPayByJAR(ActivityPayMode.this, PayActivity.class, null, null, payResult.obj, "00");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {	}
				});
			}
		});
		payModeView3 = findViewById(R.id.activity_paymode3);
		payModeView3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivityPayMode.this, "我们会尽快完成此功能,敬请期待", Toast.LENGTH_SHORT).show();
			}
		});
		payModeView4 = findViewById(R.id.activity_paymode4);
		payModeView4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivityPayMode.this, "我们会尽快完成此功能,敬请期待", Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A return from the plugin with no data is ignored, so no reload happens.
		if (data == null) {
            return;
        }
        String str = data.getExtras().getString("pay_result");
        // Only "success", in any letter case, triggers the reload. "fail" and "cancel" leave the
        // activity open.
        if (str.equalsIgnoreCase("success")) {
        	loadUserInfo();
        } else if (str.equalsIgnoreCase("fail")) {

        } else if (str.equalsIgnoreCase("cancel")) {

        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because it looks up views by id.
		setContentView(R.layout.activity_pay_mode);
		initViews();
	}
	

}
