/*
 * Builds the home screen: an auto-rotating advertisement banner, shortcut buttons, four hot-goods
 * tiles and eight hot-category tiles, all filled from server responses. Views are inflated and
 * wired first, and a location request goes out on the event bus; when the location result event
 * arrives, an access token is fetched, then the app version is checked. A newer server version
 * starts a background download of an installer package, which is opened only if its signature
 * matches this app. Otherwise login is refreshed and unread messages, hot goods, advertisements
 * and hot categories load in parallel. The parsed responses are kept in fields that adapters and
 * click handlers read later, when pages are built or tiles are tapped.
 */
package com.torrotix.client;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.event.RequestLocationEventType;
import com.torrotix.event.ResultLocationEventType;
import com.torrotix.model.Advertise;
import com.torrotix.model.HotGoods;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StringRet;
import com.torrotix.model.UserInfo;
import com.torrotix.model.Version;
import com.torrotix.utility.Cast;
import com.torrotix.utility.CustomProgressDialog;
import com.torrotix.utility.Define;
import com.torrotix.utility.Location;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.RequestWithProcessNoToken;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment whose view must already be attached to the activity before initViews runs, because
 * every lookup goes through getActivity().findViewById rather than the fragment's own root view.
 */
public class FragmentMain extends Fragment {

	/**
	 * Hot-goods tiles: index 1 to 4 of these views shows hotGoods.obj item 0 to 3.
	 */
	ImageView popImage1, popImage2, popImage3, popImage4;
	TextView popTitle1, popTitle2, popTitle3, popTitle4;
	TextView popDesc1, popDesc2, popDesc3, popDesc4;
	/**
	 * One dialog field is shared by the location wait and the version download: onActivityCreated
	 * creates it only when null, while checkAppVersion replaces it with a new one before
	 * downloading.
	 */
	CustomProgressDialog progressDialog;
	/**
	 * Last parsed token response; its obj is copied into Define before checkAppVersion runs.
	 */
	StringRet tokenRet;

	/**
	 * Gson target for the hot-category list response, using the same ret, msg and obj envelope as
	 * the other responses.
	 */
	public class HotCategoryData {

		public class HotCategory {
			public String mainhotclassificationid;
			public String picurl;
			public String title;
			public String remarks;
			public String searchsql;
		}

		public String ret;
		public String msg;
		public List<HotCategory> obj;
	}

	/**
	 * The three views of one hot-category tile, grouped so the response list can be bound by
	 * index.
	 */
	public class HotCategoryView {
		public ImageView image;
		public TextView text, desc;
	}

	/**
	 * Set by loadHotCategories and read at tap time by the handlers from bindCategoryClicks.
	 */
	HotCategoryData hotCategoryData;
	List<HotCategoryView> hotCategoryViews;
	/**
	 * Null until loadAdvertises succeeds; the banner adapter and the rotation runnable both read
	 * this field directly.
	 */
	ListRet<Advertise> advertises;
	ViewPager adPager;
	ViewPagerAdapter adPagerAdapter;
	/**
	 * Null until loadHotGoods succeeds; the pop tile taps check it before indexing.
	 */
	ListRet<HotGoods> hotGoods;

	/**
	 * Banner adapter that builds one ImageView per advertisement on demand, taking its data from
	 * the outer advertises field rather than from a list of its own.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		private List<View> views = new ArrayList<View>();
		private int width;
		private int height;

		/**
		 * Width and height are the banner size in pixels, later passed through SizeCast to set the
		 * image decode size.
		 */
		public ViewPagerAdapter(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pairs with instantiateItem, which returns the page view itself as the key object.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Reports zero pages until the advertisement list arrives; after loadAdvertises stores
			// it, notifyDataSetChanged makes the pager ask again and get the list size.
			return advertises == null ? 0 : advertises.obj.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The position indexes straight into the response list, so pages follow the server's
			// order.
			final Advertise advertise = advertises.obj.get(position);
			ImageView view = new ImageView(getActivity());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// adtype picks the destination: "1" opens a store and "2" a single goods page,
					// both keyed by parameter; "3" opens a goods list filtered by mainadid; "4"
					// shows parameter as an image. Any other value makes the tap do nothing.
					if (advertise.adtype.equals("1")) {
						// 商家广告
						Intent intent = new Intent(getActivity(),
								ActivityStore.class);
						intent.putExtra("storeinfoid", advertise.parameter);
						startActivity(intent);
					} else if (advertise.adtype.equals("2")) {
						// 商品广告
						Intent intent = new Intent(getActivity(),
								ActivityGoods.class);
						intent.putExtra("storegoodsid", advertise.parameter);
						startActivity(intent);
					} else if (advertise.adtype.equals("3")) {
						// 商品组广告
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						// The list screen takes a request url, plus a "key" extra that names which
						// other extra holds the filter value; here it is mainadid.
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyad.do");
						intent.putExtra("key", "mainadid");
						intent.putExtra("mainadid", advertise.mainadid);
						startActivity(intent);
					} else if (advertise.adtype.equals("4")) {
						// 大图广告
						Intent intent = new Intent(getActivity(),
								ActivityAdvertiseType4.class);
						intent.putExtra("image", advertise.parameter);
						startActivity(intent);
					}
				}
			});
			// The decode size follows the banner size, so a 1080-pixel-wide screen requests an
			// image of SizeCast(1080) by SizeCast(457).
			UniversalImage.getInstance().display(
					Define.ImagePrefix + advertise.picurl, view,
					new ImageSize(SizeCast.getInstance().cast(width), SizeCast
							.getInstance().cast(height)));
			container.addView(view);
			views.add(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check works because instantiateItem returns the ImageView it added.
			return view == object;
		}
	}

	/**
	 * A Handler built with no arguments runs its posts on the looper of the thread that creates
	 * the fragment; the banner rotation runs on it.
	 */
	Handler handler = new Handler();
	/**
	 * Banner page index advanced by the rotation runnable in initAdBanner.
	 */
	int adPosition = 0;

	/**
	 * Re-runs login only when a userinfoid is stored, sending the stored phone number and password
	 * with clienttype "1". On success, saveUserinfo receives the returned user together with the
	 * stored password. Failures are ignored, so the previously saved user info stays.
	 */
	void autoLogin() {
		if (!PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
			// 重新登录
			Map<String, String> param = new HashMap<String, String>();
			param.put("telphone",
					PreferencesConfig.getInstance().get("telphone"));
			param.put("password",
					PreferencesConfig.getInstance().get("password"));
			param.put("clienttype", "1");
			new RequestWithProcess(getActivity(), "", Define.NetworkPrefix
					+ "/userinfo/login.do", param, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					ObjectRet<UserInfo> result = new Gson().fromJson(response,
							new TypeToken<ObjectRet<UserInfo>>() {
							}.getType());
					PreferencesConfig.getInstance().saveUserinfo(result.obj,
							PreferencesConfig.getInstance().get("password"));
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}

	}

	/**
	 * Called from onActivityCreated, after onCreateView has inflated the layout, so the ids below
	 * resolve. It wires the shortcut taps, caches the tile views that the loaders fill later, and
	 * starts the banner.
	 */
	private void initViews() {
		initAdBanner();
		((LinearLayout) getActivity().findViewById(
				R.id.fragment_home_shortcut_category))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategory.class);
						startActivity(intent);
					}
				});
		((LinearLayout) getActivity().findViewById(
				R.id.fragment_home_shortcut_checkin))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a stored user id the tap goes to login; otherwise it re-logs in
						// first.
						if (PreferencesConfig.getInstance().get("userinfoid")
								.isEmpty()) {
							Intent intent = new Intent(getActivity(),
									ActivityLogin.class);
							startActivity(intent);
						} else {
							if (!PreferencesConfig.getInstance()
									.get("userinfoid").isEmpty()) {
								// 重新登录
								Map<String, String> param = new HashMap<String, String>();
								param.put(
										"telphone",
										PreferencesConfig.getInstance().get(
												"telphone"));
								param.put("password",
										PreferencesConfig.getInstance().get(
												"password"));
								param.put("clienttype", "1");
								// The check-in screen opens only from the success callback, after
								// the fresh user info is saved; if login fails, the tap has no
								// visible effect.
								new RequestWithProcess(getActivity(), "",
										Define.NetworkPrefix
												+ "/userinfo/login.do", param,
										new Response.Listener<String>() {
											@Override
											public void onResponse(
													String response) {
												ObjectRet<UserInfo> result = new Gson()
														.fromJson(
																response,
																new TypeToken<ObjectRet<UserInfo>>() {
																}.getType());
												PreferencesConfig
														.getInstance()
														.saveUserinfo(
																result.obj,
																PreferencesConfig
																		.getInstance()
																		.get("password"));
												Intent intent = new Intent(
														getActivity(),
														ActivityCheckin.class);
												startActivity(intent);
											}
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(
													VolleyError error) {
											}
										});
							}
						}
					}
				});
		((LinearLayout) getActivity().findViewById(
				R.id.fragment_home_shortcut_history))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PreferencesConfig.getInstance().get("userinfoid")
								.isEmpty()) {
							Intent intent = new Intent(getActivity(),
									ActivityLogin.class);
							startActivity(intent);
						} else {
							// Bought-goods list: the "key" extra tells the list screen to send
							// userinfoid as its filter.
							Intent intent = new Intent(getActivity(),
									ActivityCategoryGoodsList_New.class);
							intent.putExtra("key", "userinfoid");
							intent.putExtra("userinfoid", PreferencesConfig
									.getInstance().get("userinfoid"));
							intent.putExtra("url", Define.NetworkPrefix
									+ "/storegoods/findboughtlist.do");
							startActivity(intent);
						}
					}
				});
		((LinearLayout) getActivity().findViewById(
				R.id.fragment_home_shortcut_discount))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The discount list needs no filter, so no "key" extra is set.
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findpreferentiallist.do");
						startActivity(intent);
					}
				});

		// Cached here so loadHotGoods can fill them when its response arrives.
		popImage1 = (ImageView) getActivity().findViewById(R.id.pop_1_image);
		popImage2 = (ImageView) getActivity().findViewById(R.id.pop_2_image);
		popImage3 = (ImageView) getActivity().findViewById(R.id.pop_3_image);
		popImage4 = (ImageView) getActivity().findViewById(R.id.pop_4_image);

		popTitle1 = (TextView) getActivity().findViewById(R.id.pop_1_text1);
		popTitle2 = (TextView) getActivity().findViewById(R.id.pop_2_text1);
		popTitle3 = (TextView) getActivity().findViewById(R.id.pop_3_text1);
		popTitle4 = (TextView) getActivity().findViewById(R.id.pop_4_text1);

		popDesc1 = (TextView) getActivity().findViewById(R.id.pop_1_text2);
		popDesc2 = (TextView) getActivity().findViewById(R.id.pop_2_text2);
		popDesc3 = (TextView) getActivity().findViewById(R.id.pop_3_text2);
		popDesc4 = (TextView) getActivity().findViewById(R.id.pop_4_text2);

		((TextView) getActivity().findViewById(R.id.home_pop_more))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistforhot.do");
						startActivity(intent);
					}
				});
		((LinearLayout) getActivity().findViewById(R.id.pop_1_layout))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps work only when exactly four goods were returned. With five goods,
						// loadHotGoods still fills the tiles because it needs at least four, but
						// these taps return early.
						if (hotGoods == null || hotGoods.obj.size() != 4) {
							return;
						}
						String id = hotGoods.obj.get(0).storegoodsid;
						Intent intent = new Intent(getActivity(),
								ActivityGoods.class);
						intent.putExtra("storegoodsid", id);
						// The title passed on is whatever the tile currently shows, which
						// loadHotGoods set from goodsname.
						intent.putExtra("title", popTitle1.getText().toString());
						startActivity(intent);
					}
				});
		((RelativeLayout) getActivity().findViewById(R.id.pop_2_layout))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hotGoods == null || hotGoods.obj.size() != 4) {
							return;
						}
						String id = hotGoods.obj.get(1).storegoodsid;
						Intent intent = new Intent(getActivity(),
								ActivityGoods.class);
						intent.putExtra("storegoodsid", id);
						intent.putExtra("title", popTitle2.getText().toString());
						startActivity(intent);
					}
				});
		((LinearLayout) getActivity().findViewById(R.id.pop_3_layout))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hotGoods == null || hotGoods.obj.size() != 4) {
							return;
						}
						String id = hotGoods.obj.get(2).storegoodsid;
						Intent intent = new Intent(getActivity(),
								ActivityGoods.class);
						intent.putExtra("storegoodsid", id);
						intent.putExtra("title", popTitle3.getText().toString());
						startActivity(intent);
					}
				});
		((LinearLayout) getActivity().findViewById(R.id.pop_4_layout))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hotGoods == null || hotGoods.obj.size() != 4) {
							return;
						}
						String id = hotGoods.obj.get(3).storegoodsid;
						Intent intent = new Intent(getActivity(),
								ActivityGoods.class);
						intent.putExtra("storegoodsid", id);
						intent.putExtra("title", popTitle4.getText().toString());
						startActivity(intent);
					}
				});

		// Eight category tiles; view i is bound to hotCategoryData.obj item i.
		hotCategoryViews = new ArrayList<FragmentMain.HotCategoryView>();
		HotCategoryView category1 = new HotCategoryView();
		category1.image = (ImageView) getActivity().findViewById(
				R.id.category_1_image);
		category1.text = (TextView) getActivity().findViewById(
				R.id.category_1_text1);
		category1.desc = (TextView) getActivity().findViewById(
				R.id.category_1_text2);
		HotCategoryView category2 = new HotCategoryView();
		category2.image = (ImageView) getActivity().findViewById(
				R.id.category_2_image);
		category2.text = (TextView) getActivity().findViewById(
				R.id.category_2_text1);
		category2.desc = (TextView) getActivity().findViewById(
				R.id.category_2_text2);
		HotCategoryView category3 = new HotCategoryView();
		category3.image = (ImageView) getActivity().findViewById(
				R.id.category_3_image);
		category3.text = (TextView) getActivity().findViewById(
				R.id.category_3_text1);
		category3.desc = (TextView) getActivity().findViewById(
				R.id.category_3_text2);
		HotCategoryView category4 = new HotCategoryView();
		category4.image = (ImageView) getActivity().findViewById(
				R.id.category_4_image);
		category4.text = (TextView) getActivity().findViewById(
				R.id.category_4_text1);
		category4.desc = (TextView) getActivity().findViewById(
				R.id.category_4_text2);
		HotCategoryView category5 = new HotCategoryView();
		category5.image = (ImageView) getActivity().findViewById(
				R.id.category_5_image);
		category5.text = (TextView) getActivity().findViewById(
				R.id.category_5_text1);
		category5.desc = (TextView) getActivity().findViewById(
				R.id.category_5_text2);
		HotCategoryView category6 = new HotCategoryView();
		category6.image = (ImageView) getActivity().findViewById(
				R.id.category_6_image);
		category6.text = (TextView) getActivity().findViewById(
				R.id.category_6_text1);
		category6.desc = (TextView) getActivity().findViewById(
				R.id.category_6_text2);
		HotCategoryView category7 = new HotCategoryView();
		category7.image = (ImageView) getActivity().findViewById(
				R.id.category_7_image);
		category7.text = (TextView) getActivity().findViewById(
				R.id.category_7_text1);
		category7.desc = (TextView) getActivity().findViewById(
				R.id.category_7_text2);
		HotCategoryView category8 = new HotCategoryView();
		category8.image = (ImageView) getActivity().findViewById(
				R.id.category_8_image);
		category8.text = (TextView) getActivity().findViewById(
				R.id.category_8_text1);
		category8.desc = (TextView) getActivity().findViewById(
				R.id.category_8_text2);
		// The order of these adds fixes the index mapping used by loadHotCategories and
		// bindCategoryClicks.
		hotCategoryViews.add(category1);
		hotCategoryViews.add(category2);
		hotCategoryViews.add(category3);
		hotCategoryViews.add(category4);
		hotCategoryViews.add(category5);
		hotCategoryViews.add(category6);
		hotCategoryViews.add(category7);
		hotCategoryViews.add(category8);
	}

	/**
	 * Sizes the banner to the screen width with a 992:420 aspect ratio, creates its pager and
	 * indicator, and starts a rotation that fires every 3000 ms.
	 */
	private void initAdBanner() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		RelativeLayout adLayoutView = (RelativeLayout) getActivity()
				.findViewById(R.id.advertisement_layout);
		ViewGroup.LayoutParams lp = adLayoutView.getLayoutParams();
		// Integer arithmetic: a width of 1080 gives 1080 * 420 / 992 = 453600 / 992 = 457 pixels
		// high.
		lp.height = dm.widthPixels * 420 / 992;
		adLayoutView.setLayoutParams(lp);

		LinearLayout adLayout = (LinearLayout) getActivity().findViewById(
				R.id.advertisement_content);
		// The pager is created in code and added to the content container, so the layout holds no
		// pager element.
		adPager = new ViewPager(getActivity());
		adPager.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels,
				dm.widthPixels * 420 / 992));
		adLayout.addView(adPager);
		adPagerAdapter = new ViewPagerAdapter(dm.widthPixels,
				dm.widthPixels * 420 / 992);
		adPager.setAdapter(adPagerAdapter);
		CirclePageIndicator adIndicator = (CirclePageIndicator) getActivity()
				.findViewById(R.id.advertisement_indicator);
		adIndicator.setViewPager(adPager);
		// The runnable reposts itself on every run, even while advertises is still null, so
		// rotation begins on the first tick after the list arrives.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (advertises != null) {
					// The index counts up to the list size and then resets; with three ads,
					// successive ticks set 1, 2, 3, then 0.
					if (adPosition == advertises.obj.size()) {
						adPosition = 0;
					} else {
						++adPosition;
					}
					adPager.setCurrentItem(adPosition);
				}
				handler.postDelayed(this, 3000);
			}
		}, 3000);
	}

	/**
	 * First link of the startup chain: it uses the request class without a token, stores the
	 * returned token in Define so later requests can send it, and only then calls checkAppVersion.
	 * On error the chain stops and no home data loads.
	 */
	private void fetchAccessToken() {
		HashMap<String, String> param = new HashMap<String, String>();
		new RequestWithProcessNoToken(getActivity(), "", Define.NetworkPrefix
				+ "/accesstoken/get.do", param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						tokenRet = new Gson().fromJson(response,
								StringRet.class);
						Define.getInstance().setToken(tokenRet.obj);
						checkAppVersion();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Compares the server's version string with R.string.version as integers. When the server's is
	 * higher, the update download starts and no home data is loaded. Otherwise the five
	 * independent requests below start together, and their responses can arrive in any order.
	 */
	void checkAppVersion() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("appname", "com.torrotix.client");
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix
				+ "/appversionsinfo/findlatest.do", param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ObjectRet<Version> result = new Gson().fromJson(
								response, new TypeToken<ObjectRet<Version>>() {
								}.getType());
						if (Cast.getInstance()
								.string2int(result.obj.versions) > Cast
								.getInstance().string2int(
										getString(R.string.version))) {
							// Replaces the dialog shown during location, so the download dialog is
							// the one downloadApk later dismisses.
							progressDialog = CustomProgressDialog
									.createDialog(getActivity());
							progressDialog.setCancelable(false);
							progressDialog.setMessage("发现新版本,正在下载");
							progressDialog.show();

							new BackgroundTask(result.obj.appurl).execute();
						} else {
							autoLogin();
							checkUnreadMessages();
							loadHotGoods();
							loadAdvertises();
							loadHotCategories();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Runs downloadApk off the main thread for the url given at construction; the returned File is
	 * not used.
	 */
	class BackgroundTask extends AsyncTask<Object, Object, Object> {

		private String url;

		BackgroundTask(String url) {
			this.url = url;
		}

		@Override
		protected Object doInBackground(Object... param) {
			downloadApk(url);
			return null;
		}

	}

	/**
	 * Requests four hot goods for page 0 near the current location. The coordinates become strings
	 * through concatenation with an empty string.
	 */
	void loadHotGoods() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("latitude", "" + Location.getInstance().lat);
		param.put("longitude", "" + Location.getInstance().lon);
		param.put("pageNo", "0");
		param.put("pageSize", "4");
		new RequestNoProcess(Define.NetworkPrefix
				+ "/goodsinfo/findhotlistformain.do", param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Stored before the size check, so the tap handlers see even a short list
						// and then reject it by its size.
						hotGoods = new Gson()
								.fromJson(
										response,
										new TypeToken<ListRet<HotGoods>>() {
										}.getType());
						// the four tiles, like their taps, need four goods
						if (hotGoods.obj.size() < 4) {
							return;
						}
						// Decode sizes differ per tile: 256 for the first, 180 for the second, 122
						// for the third and fourth.
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(0).goodspicurl,
								popImage1,
								new ImageSize(SizeCast.getInstance().cast(256), SizeCast
										.getInstance().cast(256)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(1).goodspicurl,
								popImage2,
								new ImageSize(SizeCast.getInstance().cast(180), SizeCast
										.getInstance().cast(180)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(2).goodspicurl,
								popImage3,
								new ImageSize(SizeCast.getInstance().cast(122), SizeCast
										.getInstance().cast(122)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(3).goodspicurl,
								popImage4,
								new ImageSize(SizeCast.getInstance().cast(122), SizeCast
										.getInstance().cast(122)));
						popTitle1.setText(hotGoods.obj.get(0).goodsname);
						popTitle2.setText(hotGoods.obj.get(1).goodsname);
						popTitle3.setText(hotGoods.obj.get(2).goodsname);
						popTitle4.setText(hotGoods.obj.get(3).goodsname);
						popDesc1.setText(hotGoods.obj.get(0).description);
						popDesc2.setText(hotGoods.obj.get(1).description);
						popDesc3.setText(hotGoods.obj.get(2).description);
						popDesc4.setText(hotGoods.obj.get(3).description);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Loads banner advertisements near the current location. Only the field is replaced, and
	 * notifyDataSetChanged makes the adapter rebuild its pages from it.
	 */
	void loadAdvertises() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("latitude", "" + Location.getInstance().lat);
		param.put("longitude", "" + Location.getInstance().lon);
		new RequestNoProcess(Define.NetworkPrefix + "/mainad/getlist.do",
				param, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						advertises = new Gson().fromJson(response,
								new TypeToken<ListRet<Advertise>>() {
								}.getType());
						adPagerAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Loads hot categories with no parameters.
	 */
	void loadHotCategories() {
		HashMap<String, String> param = new HashMap<String, String>();
		new RequestNoProcess(Define.NetworkPrefix
				+ "/mainhotclassification/getlist.do", param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						hotCategoryData = new Gson().fromJson(response,
								HotCategoryData.class);
						// each tile's tap reads its own category, so taps need all eight
						if (hotCategoryData.obj.size() >= hotCategoryViews.size()) {
							bindCategoryClicks();
						}
						// Bounded by both lists, so with five categories tiles 6 to 8 keep
						// whatever the layout shows.
						for (int i = 0; i < hotCategoryViews.size()
								&& i < hotCategoryData.obj.size(); ++i) {
							HotCategoryView v = hotCategoryViews.get(i);
							UniversalImage.getInstance().display(
									Define.ImagePrefix
											+ hotCategoryData.obj.get(i).picurl,
									v.image,
									new ImageSize(SizeCast.getInstance().cast(96),
											SizeCast.getInstance().cast(96)));
							v.text.setText(hotCategoryData.obj.get(i).title);
							v.desc.setText(hotCategoryData.obj.get(i).remarks);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Binds each category container, category_1 to category_8, to list item 0 to 7. The handlers
	 * read hotCategoryData when tapped, not when bound, so a later response changes where they
	 * lead without rebinding.
	 */
	void bindCategoryClicks() {
		getActivity().findViewById(R.id.category_1).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(0).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_2).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(1).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_3).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(2).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_4).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(3).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_5).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(4).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_6).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(5).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_7).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(6).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
		getActivity().findViewById(R.id.category_8).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						intent.putExtra("key", "mainhotclassificationid");
						intent.putExtra("mainhotclassificationid",
								hotCategoryData.obj.get(7).mainhotclassificationid);
						intent.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyhotclass.do");
						startActivity(intent);
					}
				});
	}

	/**
	 * Downloads the file at urlStr into a fixed name at the root of external storage, overwriting
	 * any earlier copy. It dismisses the dialog, then opens the system installer only if the file
	 * passes isSignedLikeThisApp. It returns the File in every outcome, including when the file
	 * was deleted or never written.
	 */
	protected File downloadApk(String urlStr) {
		String sdcardPath = "" + Environment.getExternalStorageDirectory();
		String apkFileName = "torrotix_v1_0_0.apk";
		String apkPath = sdcardPath + "/" + apkFileName;

		// Creates the storage root directory if it does not exist.
		File file = new File(sdcardPath);
		if (!file.exists()) {
			file.mkdir();
		}
		File apkFile = new File(apkPath);
		URL url;
		try {
			url = new URL(urlStr);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// HttpURLConnection connects on its own when getInputStream is called, so the
				// later connect call has no further effect.
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte buf[] = new byte[2048];
				int len;
				conn.connect();
				// previousFinished is never changed, so the loop ends only when read returns 0 or
				// -1, or when the stream is null.
				double previousFinished = 0;
				if (conn.getResponseCode() < 400) {
					while (previousFinished <= 100) {
						if (is != null) {
							len = is.read(buf);
							if (len > 0) {
								fos.write(buf, 0, len);
							} else {
								break;
							}
						} else {
							break;
						}
					}
				}
				conn.disconnect();
				fos.close();
				is.close();
				// The dialog is dismissed before verification, so it is gone whether the installer
				// opens or not.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A file that cannot be parsed, lacks signatures, has another package name or a
				// different signature set is deleted and never offered for install.
				if (!isSignedLikeThisApp(apkFile)) {
					apkFile.delete();
					return apkFile;
				}
				// ACTION_VIEW with the package-archive MIME type hands the file to the system
				// installer. NEW_TASK is set on the intent.
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				startActivity(intent);
			} catch (IOException e) {
				e.printStackTrace();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return apkFile;
	}

	/**
	 * Reads signatures from both the archive and the installed app. The archive passes only when
	 * both package names match and Arrays.equals finds the same signatures in the same order. An
	 * unparseable archive, where getPackageArchiveInfo returns null, yields false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getActivity().getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getActivity()
					.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends the current local time, formatted as yyyy-MM-dd HH:mm:ss, as senddatestr. A count
	 * string other than "0" shows the red dot, which requires the host activity to be an
	 * ActivityMain, since the cast would fail otherwise.
	 */
	public void checkUnreadMessages() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("senddatestr",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(Calendar.getInstance().getTime()));
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix
				+ "/message/getnewcount.do", param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						StringRet result = new Gson().fromJson(response,
								StringRet.class);
						if (!result.obj.equals("0")) {
							((ActivityMain) getActivity())
									.showMessageRedDot();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * Shows the dialog and asks for a location before wiring views. The rest of startup waits for
	 * the ResultLocationEventType handled in onEvent.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Creates the dialog only if none exists yet, so an earlier dialog is reused.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("疯狂定位中...");
		}
		progressDialog.show();
		EventBus.getDefault().post(new RequestLocationEventType());
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registering here, before onActivityCreated posts the request, makes sure the location
		// result cannot arrive before the fragment is listening; onDestroy unregisters.
		EventBus.getDefault().register(this);
		// Inflates with a null parent, so the container supplies no layout parameters.
		return inflater.inflate(R.layout.fragment_main, null);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Found by the event bus through its onEvent name and its parameter type. Each location result
	 * starts the full token, version and loading chain again, so repeated results repeat every
	 * request.
	 */
	public void onEvent(ResultLocationEventType event) {
		Toast.makeText(getActivity(), "位置已更新", Toast.LENGTH_SHORT).show();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		fetchAccessToken();
	}
}
