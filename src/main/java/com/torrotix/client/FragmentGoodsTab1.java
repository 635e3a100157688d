/*
 * Shows one store item's details and offers call, share, add-to-cart, buy and store actions on it.
 * onActivityCreated runs initViews, which looks up views through the host activity and attaches
 * click handlers, then loadGoods, whose response is parsed into goodsRet and copied into those
 * views. goodsRet is the shared state: the handlers read the store, goods and store-goods ids from
 * it, and the share callback reads the goods name. Buying makes no request here; it serializes a
 * one-item order into an intent for the confirm screen, while adding to cart posts straight to the
 * cart endpoint.
 */
package com.torrotix.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herily.dialog.HerilyAlertDialog.Builder;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderConfirmGoods;
import com.torrotix.model.OrderConfirmGoodsStore;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods detail tab: it wires up the activity's views and then fills them from one request made by
 * loadGoods. Every click handler reads goodsRet, which is set only when that request succeeds, and
 * does nothing while it is null.
 */
public class FragmentGoodsTab1 extends Fragment
{
	/**
	 * Screen metrics of the default display, filled in initViews.
	 */
	DisplayMetrics dm;
	
	ImageView goodsImage, storeImage;
	private ImageView shareImage;
	TextView goodsTitle, goodsPrice, originPrice, storeTitle, creditText, brandText, standardText, produceText, ageText, countText;
	Button addCartButton;
	
	/**
	 * Parsed reply of loadGoods; it stays null until a response arrives while the fragment is
	 * added, and it is replaced on each later load.
	 */
	ObjectRet<Obj> goodsRet;
	
	/**
	 * Does nothing for a null phone. The dialog's positive slot carries the dismiss action and its
	 * negative slot carries the call, so each handler must stay paired with its label.
	 */
	final void callStore(final String phone)
	{
		if (phone != null)
		{
			final Builder builder = new Builder(getActivity());
			builder.setTitle("拨打电话").setMessage("确定拨打电话 " + phone + " 吗?")
			.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hyphens are stripped before the tel: URI is built, e.g. "0571-8888" becomes
					// "05718888". ACTION_CALL dials at once rather than opening the dialer, which
					// Android allows only with the call-phone permission.
					String newNumber = phone.replace("-", "");
					Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + newNumber));
					startActivity(i);					
				}
			});
			builder.create().show();
		}
	}
	
	private void initViews()
	{
		// ShareSDK is initialized here so that OnekeyShare is ready when the share button is
		// pressed.
		ShareSDK.initSDK(getActivity());
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Views are found through the activity rather than through this fragment's root view, so
		// these ids must be in the activity's hierarchy by the time onActivityCreated runs.
		goodsImage = (ImageView)getActivity().findViewById(R.id.fragment_goods_image);

		shareImage = (ImageView)getActivity().findViewById(R.id.fragment_goods_share);
		shareImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 // This check also covers ShareContentCustomizeDemo, which reads goodsRet.obj
				 // without checking it.
				 if (goodsRet == null)
				 {
					 return;
				 }
				 OnekeyShare oks = new OnekeyShare();
				 oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
				 oks.show(getActivity());
			}
		});
		
		goodsTitle = (TextView)getActivity().findViewById(R.id.fragment_goods_title);
		goodsPrice = (TextView)getActivity().findViewById(R.id.fragment_goods_price);
		originPrice = (TextView)getActivity().findViewById(R.id.fragment_goods_origin_price);
		storeImage = (ImageView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_store_image);
		storeTitle = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_store_title);
		
		
		// The strike-through is added to the paint's existing flags, such as anti-aliasing.
		originPrice.getPaint().setFlags(originPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		creditText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_credit_text1);
		// This help link opens a fixed page and does not depend on goodsRet.
		getActivity().findViewById(R.id.fragment_goods_tab1_parameters_credit_text_help).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), ActivityWebView.class);
				i.putExtra("title", "用户积分");
				i.putExtra("website", "http://www.mall.example/emall/orderintegral.html");
				startActivity(i);
			}
		});
		brandText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_brand_text);
		standardText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_standard_text);
		produceText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_produce_text);
		ageText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_age_text);
		countText = (TextView)getActivity().findViewById(R.id.fragment_goods_count_text);
		
		ImageView likeImage = (ImageView)getActivity().findViewById(R.id.fragment_goods_like);
		
		Button callStore = (Button)getActivity().findViewById(R.id.fragment_goods_call_store);
		callStore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No goods yet, or a null or empty store phone, makes this button do nothing.
				if (goodsRet != null && goodsRet.obj.storeinfo.storetelphone != null && !goodsRet.obj.storeinfo.storetelphone.isEmpty())
				{
					callStore(goodsRet.obj.storeinfo.storetelphone);	
				}
			}
		});
		
		addCartButton = (Button)getActivity().findViewById(R.id.fragment_goods_add_cart);
		addCartButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Login is checked before goodsRet, so a user without a stored id is sent to login
				// even while the goods are still loading.
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty())
				{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
					return;
				}
				if (goodsRet == null)
				{
					return;
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
				params.put("relstoregoodsid", goodsRet.obj.storegoods.storegoodsid);
				// Always adds a quantity of one; the error listener is empty, so a failed add
				// shows no message from this class.
				params.put("amount", "1");
				
				new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/shoppingcart/add.do", 
						params, new Response.Listener<String>()
						{
							
							@Override
							public void onResponse(String response)
							{
								Toast.makeText(getActivity(), "添加购物车成功", Toast.LENGTH_SHORT).show();
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error) {}
						});				
			}
		});
		
		Button buy = (Button)getActivity().findViewById(R.id.fragment_goods_buy);
		buy.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the same login-first order as add-to-cart; when the user is logged in but
				// goodsRet is still null, the click does nothing.
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty())
				{
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				}
				else if (goodsRet != null)
				{
					// Builds a list holding one store, whose goods list holds one entry of
					// quantity "1"; the "-1" indexes are passed on as given.
					List<OrderConfirmGoodsStore> storeInfoList = new ArrayList<OrderConfirmGoodsStore>();
					
					OrderConfirmGoodsStore store = new OrderConfirmGoodsStore();
					store.goodsList = new ArrayList<OrderConfirmGoods>();
					store.storeId = goodsRet.obj.storeinfo.storeinfoid;
					store.currentActivityInfoIndex = "-1";
					store.currentCouponInfoInfoIndex = "-1";
					OrderConfirmGoods goods = new OrderConfirmGoods();
					goods.goodsNum = "1";
					goods.storegoodsid = goodsRet.obj.storegoods.storegoodsid;
					
					store.goodsList.add(goods);
					
					storeInfoList.add(store);
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("userInfoId", PreferencesConfig.getInstance().get("userinfoid"));
					// The store list is stored as a JSON string inside the params map, and that
					// map is serialized again into the "para" extra, so the receiver must decode
					// it twice.
					params.put("storeGoodsJson", new Gson().toJson(storeInfoList));
					
					Intent i = new Intent(getActivity(), ActivityConfirmOrder1.class);
					i.putExtra("para", new Gson().toJson(params));
					i.putExtra("from", "lijigoumai");
					// "lijigoumai" marks where the order came from for ActivityConfirmOrder1, and
					// request code 3 identifies its result.
					startActivityForResult(i, 3);
				}
			}
		});
		
		getActivity().findViewById(R.id.fragment_goods_tab1_parameters_store).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (goodsRet == null)
				{
					return;
				}
				Intent i = new Intent(getActivity(), ActivityStore.class);
				i.putExtra("storeinfoid", goodsRet.obj.storeinfo.storeinfoid);
				i.putExtra("title", goodsRet.obj.storeinfo.storename);
				startActivity(i);
			}
		});
	}
	
    /**
     * Returns "" rather than null before loading, so callers can pass the value on without a null
     * check.
     */
    public String getGoodsInfoId()
    {
    	return goodsRet == null ? "" : goodsRet.obj.goodsinfoid;
    }
    
    public String getStoreInfoId()
    {
    	return goodsRet == null ? "" : goodsRet.obj.storeinfo.storeinfoid;
    }
	
	public void loadGoods()
	{
		// Needs a "storegoodsid" argument; if the fragment was created without an arguments
		// bundle, getArguments() returns null and this line throws.
		String storegoodsid = getArguments().getString("storegoodsid");
		
		Map<String,String> params = new HashMap<String, String>();
		params.put("storegoodsid", storegoodsid);
		// Latitude and longitude are sent as their string forms, whatever Location holds when the
		// call is made.
		params.put("latitude", Location.getInstance().lat + "");
		params.put("longitude", Location.getInstance().lon + "");
		
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix + "/goodsinfo/findbystoregoods.do", params, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// A fragment whose activity went meanwhile, e.g. on a rotation, has nothing to fill.
				if (!isAdded())
				{
					return;
				}
				// Parsing replaces any earlier goodsRet. The lines that follow dereference obj and
				// its nested objects, so a reply that lacks them throws a NullPointerException.
				goodsRet = new Gson().fromJson(response, new TypeToken<ObjectRet<Obj>>(){}.getType());
				
				
				UniversalImage.getInstance().display(Define.ImagePrefix + goodsRet.obj.goodsadpic.picurl, goodsImage);
				goodsTitle.setText(goodsRet.obj.goodsname);
				goodsPrice.setText(goodsRet.obj.storegoods.storeprice);
				originPrice.setText("\uFFE5" + goodsRet.obj.storegoods.origprice);
				((ActivityGoods)getActivity()).setDetailImageUrl(Define.ImagePrefix + goodsRet.obj.goodsinfopicurl);				
				
				UniversalImage.getInstance().display(Define.ImagePrefix + goodsRet.obj.storeinfo.logourl, storeImage,
						new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));
				storeTitle.setText(goodsRet.obj.storeinfo.storename);
				
				creditText.setText(goodsRet.obj.storegoods.goodscredits);
				brandText.setText(goodsRet.obj.brandname);
				standardText.setText(goodsRet.obj.standard);
				produceText.setText(goodsRet.obj.placeoforign);
				ageText.setText(goodsRet.obj.goodstypename);
				
				// goodcount is inserted as sent, e.g. "12" gives "有 12 人赞".
				countText.setText("有 " + goodsRet.obj.goodcount + " 人赞");
				
				TextView starText = (TextView)getActivity().findViewById(R.id.fragment_goods_tab1_parameters_store_rate);
				// Only grades of exactly 1, 1.5, 2 and so on up to 5 set the stars, and a half
				// grade rounds down, e.g. 3.5 gives three filled stars. A grade of 0, 3.2 or above
				// 5 leaves the text unchanged, and a non-numeric grade makes parseDouble throw.
				if(Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 1 || Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 1.5)
				{
					starText.setText("★☆☆☆☆");
				}
				else if(Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 2 || Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 2.5)
				{
					starText.setText("★★☆☆☆");
				}
				else if(Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 3 || Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 3.5)
				{
					starText.setText("★★★☆☆");
				}
				else if(Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 4 || Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 4.5)
				{
					starText.setText("★★★★☆");
				}
				else if(Double.parseDouble(goodsRet.obj.storeinfo.storegrade) == 5)
				{
					starText.setText("★★★★★");
				}
				
				// The cart button is hidden when isservice is "1"; a null or any other value keeps
				// it, and nothing in this class makes it visible again.
				if (goodsRet.obj.isservice != null && goodsRet.obj.isservice.equals("1"))
				{
					addCartButton.setVisibility(View.GONE);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_goods_tab1, container, false); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// initViews must run first, because the response from loadGoods writes into the views it
		// looks up.
		initViews();
		loadGoods();
	}
	
	/**
	 * Cart row model; the constructor sets isCheck to true, so a new item starts selected.
	 */
	public class CartGoodsItem
	{
		public String image;
		public String title;
		public String originPrice;
		public String nowPrice;
		public String count;
		public Boolean isCheck;
		public String storegoodsid;
		
		public CartGoodsItem()
		{
			isCheck = true;
		}
	}
	
	/**
	 * Store group of cart rows; it starts selected, and goods stays null until it is assigned.
	 */
	public class CartStoreItem
	{
		public String storeid;
		public String image;
		public String title;
		public List<CartGoodsItem> goods;
		public Boolean isCheck;
		
		public CartStoreItem()
		{
			isCheck = true;
		}
	}
	
	public class Goodsadpic
	{
		public String picurl;
	}
	
	/**
	 * Gson fills these fields by matching JSON keys to field names, so a renamed field is left
	 * null instead of raising an error.
	 */
	public class Obj
	{
		public String goodsinfoid;
		public String goodsname;
		public String placeoforign;
		public String brandname;
		public String standard;
		public String goodstypename;
		public String isused;
		public String goodstitlepicurl;
		public Goodsadpic goodsadpic;
		public String isservice;
		public String goodcount;
		public String goodsinfopicurl;
		
		public StoreGoods storegoods;		
		public StoreInfo storeinfo;
	}
	
	/**
	 * Created only after the share click has checked goodsRet, and it reads goodsRet.obj.goodsname
	 * without a guard.
	 */
	public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback
	{
		@Override
		public void onShare(Platform platform, ShareParams paramsToShare)
		{
			paramsToShare.setText("我很喜欢\"" + goodsRet.obj.goodsname + "\"噢,赶紧来下载 示例™商城 ,购买吧.");
			// Every platform shares the file share.jpg at the root of external storage as its
			// image.
			paramsToShare.setImagePath(Environment.getExternalStorageDirectory() + "/share.jpg");
			
			// Platform names are compared exactly, so a platform not listed keeps only the text
			// and image set above.
			if ("Wechat".equals(platform.getName())) {
				paramsToShare.setTitle(goodsRet.obj.goodsname);
				// WeChat shares a web-page card titled with the goods name that links to the app
				// download page.
				paramsToShare.setUrl("http://203.0.113.10:9090/emall/downapp/downapp.html");			
				paramsToShare.setShareType(Platform.SHARE_WEBPAGE);	
			}
			// 腾讯微博
			else if ("TencentWeibo".equals(platform.getName())) 
			{
				// The Weibo and QQ branches pass share type 2 directly, whereas the WeChat
				// branches use SHARE_WEBPAGE.
				paramsToShare.setShareType(2);			
			}
			else if ("SinaWeibo".equals(platform.getName())) 
			{
				paramsToShare.setShareType(2);			
			}
			else if ("QQ".equals(platform.getName()))
			{
				paramsToShare.setTitle(goodsRet.obj.goodsname);
				// QQ gets the download page as both its site link and its title link.
				paramsToShare.setSiteUrl("http://203.0.113.10:9090/emall/downapp/downapp.html");
				paramsToShare.setTitleUrl("http://203.0.113.10:9090/emall/downapp/downapp.html");	
				paramsToShare.setShareType(2);	
			}
			// 微信朋友圈
			else if ("WechatMoments".equals(platform.getName())) 
			{
				paramsToShare.setTitle(goodsRet.obj.goodsname);
				paramsToShare.setUrl("http://203.0.113.10:9090/emall/downapp/downapp.html");		
				paramsToShare.setShareType(Platform.SHARE_WEBPAGE);		
		    }
		}
	}
}
