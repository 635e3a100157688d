/*
 * Builds the main tabbed screen from parallel arrays of fragment classes, icons and titles, and
 * wires header buttons for barcode scanning, the cart and search. onCreate must run first, because
 * it sets up the shared singletons used later, writes a logo image to external storage, registers
 * for push and fills tabViews, which the red-dot methods index. A scan result comes back through
 * onActivityResult, is looked up on the server and opens the goods screen. Push registration
 * stores the device token and uploads it when a user id is saved.
 */
package com.torrotix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreGoods;
import com.torrotix.utility.Define;
import com.torrotix.utility.FragmentTabHostEx;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.VolleyWrapped;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMain extends FragmentActivity {

	private FragmentTabHostEx tabHost;
	private LayoutInflater inflater;
	/**
	 * Parallel arrays indexed by tab position: entry i of tabFragments, tabIcons and tabTitles
	 * together make up tab i, and the title also serves as the tab tag.
	 */
	private Class<?> tabFragments[] = { FragmentMain1.class, FragmentStoreList.class,
			FragmentMyMessages.class, FragmentMy.class };
	private int tabIcons[] = {
			R.drawable.tab_home_btn,
			R.drawable.tab_message_btn,
			R.drawable.tab_selfinfo_btn,
			R.drawable.tab_square_btn,
			R.drawable.tab_more_btn
	};
	private String tabTitles[] = {
		"首页", "门店", "消息", "我"
	};
	/**
	 * Indicator views in the order the tabs were added, so position 2 is the tab titled "消息"; the
	 * list is empty until onCreate builds the tabs.
	 */
	private List<View> tabViews;
	
	/**
	 * Inflates one indicator with the icon and title for index i and appends it to tabViews, so
	 * calls must come in tab order for the list positions to line up.
	 */
	private View createTabView(int i){
		View tabItem = inflater.inflate(R.layout.fragment_tabhost_item, null);
		ImageView img = (ImageView)tabItem.findViewById(R.id.imageview);
		img.setImageResource(tabIcons[i]);
		TextView title = (TextView)tabItem.findViewById(R.id.textview);
		title.setText(tabTitles[i]);
		
		tabViews.add(tabItem);
		return tabItem;
	}
	
	/**
	 * Sends the saved user id with the push token to the user modify endpoint; success is only
	 * logged and errors are ignored, so a failed upload is not retried here.
	 */
	private void uploadPushToken(final String pushToken){
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		params.put("pushtoken", pushToken);
		new RequestWithProcess(this, "", 
				Define.NetworkPrefix+"/userinfo/mod.do",
				params, new Response.Listener<String>(){
					@Override
					public void onResponse(String response) {
						Log.i("PUSHTOKEN", "上传push token: "+pushToken+"成功");							
					} 
				}, new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Depends on onCreate having added at least three tab views, otherwise get(2) throws.
	 */
	public void showMessageRedDot(){
		ImageView redDot = (ImageView)tabViews.get(2).findViewById(R.id.reddot);
		redDot.setVisibility(View.VISIBLE);
	}
	
	public void hideMessageRedDot(){
		ImageView redDot = (ImageView)tabViews.get(2).findViewById(R.id.reddot);
		redDot.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Gson target for one item of the barcode query result; field names must match the JSON keys.
	 */
	public class BarcodeNetworkObj{
	    public String goodsname;
	    public StoreGoods storegoods;
	}
	
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	ListRet<BarcodeNetworkObj> barcodeResult;
	
	/**
	 * Asks the server for goods matching the barcode near the current location; pageNo 0 with
	 * pageSize 1 requests only the first match.
	 */
	private void queryGoodsByBarcode(String barcode){
		Map<String, String> params = new HashMap<String, String>();
		params.put("barcode", barcode);
		params.put("latitude", ""+Location.getInstance().lat);
		params.put("longitude", ""+Location.getInstance().lon);
		params.put("pageNo", "0");		
		params.put("pageSize", "1");
		
		new RequestNoProcess(Define.NetworkPrefix+"/goodsinfo/findlistforpage.do", params,
				new Response.Listener<String>(){
					@Override
					public void onResponse(String response) {
						
						// The parsed list is kept in the barcodeResult field, and only its first
						// item is checked.
						barcodeResult = new Gson().fromJson(response, new TypeToken<ListRet<BarcodeNetworkObj>>(){}.getType());
						// An empty list and a first item without storegoods both show the
						// no-such-product toast; otherwise the goods screen opens with that store
						// goods id and the goods name as title.
						if(0<barcodeResult.obj.size()){
							if(null!=barcodeResult.obj.get(0).storegoods){
								Intent intent = new Intent(ActivityMain.this,
										ActivityGoods.class);
								intent.putExtra("storegoodsid", barcodeResult.obj.get(0).storegoods.storegoodsid);
								intent.putExtra("title", barcodeResult.obj.get(0).goodsname);
								ActivityMain.this.startActivity(intent);								
							}else{
								Toast.makeText(ActivityMain.this, "没有此产品", Toast.LENGTH_SHORT).show();			
							}
						}else{
							Toast.makeText(ActivityMain.this, "没有此产品", Toast.LENGTH_SHORT).show();			
						}
						
					}
					
				},
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error){
						Toast.makeText(ActivityMain.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
	}	
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
  
        // Request code 200 matches the scanner started by the qrcode button, and the scanned text
        // comes back in the "result" extra.
        if (resultCode == RESULT_OK && 200 == requestCode) {  
            Bundle bundle = data.getExtras();  
            String barcode = bundle.getString("result"); 	
            queryGoodsByBarcode(barcode);
        }  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// These singletons are set up before any handler below can use them; the push callback,
		// for one, reads PreferencesConfig.
		VolleyWrapped.init(this.getApplicationContext());
		Location.init(this.getApplicationContext());
		PreferencesConfig.init(this);
		UniversalImage.init(this.getApplicationContext());
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		SizeCast.init(dm.widthPixels);
		
		// 把 logo 写到外部存储的 share.jpg
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo); 
		String fileName = Environment.getExternalStorageDirectory() + "/share.jpg";
		File shareFile = new File(fileName);
		// A failed createNewFile is only logged; if the stream then cannot be opened, output stays
		// null and the JPEG write at quality 75 is skipped.
		try {
			shareFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(shareFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (output != null) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
			try {
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		// 注册推送服务，每次调用registerPush接口后，都会收到本次注册的反馈结果。
		XGPushManager.registerPush(getApplicationContext(),
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Log.d("TPush", "注册tencent成功，设备token为：" + data);
						// The token is stored on every success but uploaded only when a user id is
						// saved; an empty id is the same not-logged-in test the cart button uses.
						PreferencesConfig.getInstance().put("originpushtoken", data.toString());
						if(!PreferencesConfig.getInstance().get("userinfoid").isEmpty()){
							uploadPushToken(data.toString());
						}
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
					}
				});

		tabViews = new ArrayList<View>();
		
		inflater = LayoutInflater.from(this);
		tabHost = (FragmentTabHostEx) findViewById(android.R.id.tabhost);
		// The listener is attached before setup; selecting the tab tagged "消息" hides its red dot.
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){

			@Override
			public void onTabChanged(String selectedTab) {
				if(selectedTab.equals("消息")){
					hideMessageRedDot();
				}
			}
			
		});
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// The loop count comes from tabFragments, and each tab is tagged with its title so the
		// change listener can match it.
		int count = tabFragments.length;
		for (int i = 0; i < count; i++) {
			TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(
					createTabView(i));
			tabHost.addTab(tabSpec, tabFragments[i], null);
		}
		
		ImageButton qrcodeBtn = (ImageButton) findViewById(R.id.qrcode);
		qrcodeBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this,
						CaptureActivity.class);
				startActivityForResult(intent, 200);			
			}
		});
		
		ImageButton cartBtn = (ImageButton) findViewById(R.id.cart);
		cartBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty user id sends the user to the login screen instead of the cart.
				if(PreferencesConfig.getInstance().get("userinfoid").isEmpty()){
					Intent intent = new Intent(ActivityMain.this,
								ActivityLogin.class);
					ActivityMain.this.startActivity(intent);						
				}else{
					Intent intent = new Intent(ActivityMain.this,
							ActivityCart1.class);
					ActivityMain.this.startActivity(intent);					
				}
			}
		});

		View searchView = findViewById(R.id.actionbar_search_edit);
		searchView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityMain.this,
						ActivityMainSearch.class);
				ActivityMain.this.startActivity(intent);
			}
		});

	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
	 * always toasts.
	 */
	private long lastBackPressTime = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
	    // Two back presses within 2000 ms exit: a press at 10000 stores that time and toasts, a
	    // press at 11500 differs by 1500 and finishes, while one at 12500 differs by 2500 and just
	    // restarts the wait.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
	    	long thisTime = System.currentTimeMillis();
	        if(thisTime-lastBackPressTime<2000L){
	        	finish();
	        }else{
	        	lastBackPressTime = thisTime;
				Toast.makeText(
						this,
						"再按一次退出",
						Toast.LENGTH_SHORT).show();
	        }
	        // Back presses are consumed in both branches; every other key goes to the default
	        // handling.
	        ret = true;
	    }else{
	    	ret = super.onKeyDown(keyCode, event);
	    }	
	    
	    return ret;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
}
