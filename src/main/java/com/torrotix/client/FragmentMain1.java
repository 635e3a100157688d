/*
 * Runs a home screen: it shows a blocking dialog and asks for a location through EventBus. When a
 * location result arrives it fetches an access token and then checks the server's latest version.
 * If the server version is higher, it downloads a package to external storage and offers it for
 * install only when its signature matches the running app; otherwise it re-logs in with stored
 * credentials, checks for new messages and starts the loads that fill the header and the first
 * page of goods. The list is a pull-to-refresh ListView whose header holds an auto-advancing ad
 * pager, four hot-goods tiles, promotion banners and shortcuts. Parsed replies are kept in fields
 * that the click handlers, the pager adapter and the banner timer read later.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.event.RequestLocationEventType;
import com.torrotix.event.ResultLocationEventType;
import com.torrotix.model.ActivityInfo;
import com.torrotix.model.Advertise;
import com.torrotix.model.HotGoods;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.StoreGoods;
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
import com.torrotix.utility.SimpleBaseAdapter;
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

public class FragmentMain1 extends Fragment {

	/**
	 * Next page of discounted goods to request. A pull from the top resets it to initialPage, and
	 * it advances only after a non-empty page arrives, so a failed or empty load asks for the same
	 * page again.
	 */
	int pageNo = 1;
	final private int initialPage = 1;
	private View rootView;
	private View headerView;
	StringRet tokenRet;
	CustomProgressDialog progressDialog;
	PullToRefreshListView listView;
	TestFoodListAdapter foodListAdapter;
	/**
	 * These parsed replies stay null until their request succeeds, which is what the click
	 * handlers and the ad adapter test for.
	 */
	ListRet<ActivityInfo> activityInfos;
	ListRet<Advertise> advertises;
	ListRet<HotGoods> hotGoods;
	Handler handler = new Handler();
	/**
	 * Index the banner timer moved to last; it runs from 0 up to the ad count inclusive before
	 * wrapping, as traced in initAdvertisement.
	 */
	int adPosition = 0;
	/**
	 * Read by the banner timer on every tick. It is set true before the timer is first posted and
	 * false in onDestroy, which stops the timer from re-posting itself.
	 */
	Boolean isActive;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Pairs with the unregister in onDestroy; EventBus calls the onEvent method below only
		// while this fragment is registered.
		EventBus.getDefault().register(this);
		rootView = inflater.inflate(R.layout.fragment_main1, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dialog is created once per fragment instance and reused; it is not cancelable, so it
		// stays up until onEvent dismisses it.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("疯狂定位中...");
		}
		progressDialog.show();
		isActive = true;

		// Starts the whole load chain: no request is sent until a ResultLocationEventType is
		// posted back.
		EventBus.getDefault().post(new RequestLocationEventType());
		// The list and its header are built right away, so their views exist before any response
		// arrives to fill them.
		initListView();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		isActive = false;
		super.onDestroy();
	}

	/**
	 * EventBus delivers a location result here. The handler closes the locating dialog and moves
	 * on to the token request, which leads to checkVersion and then the data loads. Every result
	 * event runs that chain again.
	 */
	public void onEvent(ResultLocationEventType event) {
		Toast.makeText(getActivity(), "位置已更新", Toast.LENGTH_SHORT).show();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		requestToken();
	}

	private void initListView() {
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.ListView_main);
		// Mode.BOTH enables pulls at both ends: a pull from the top reloads the first page, and a
		// pull from the bottom asks for pageNo as it stands, that is, the next page.
		listView.setMode(Mode.BOTH);

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a header pull resets paging; a footer pull keeps pageNo, which
				// loadStoreGoods advanced after the last non-empty page.
				if (listView.isHeaderShown()) {
					pageNo = initialPage;
				}
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadStoreGoods();
			}
		});

		ListView actualListView = listView.getRefreshableView();
		// Starts with no rows; loadStoreGoods fills it with GoodsRow pairs.
		foodListAdapter = new TestFoodListAdapter(getActivity(), null);
		actualListView.setAdapter(foodListAdapter);
		actualListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		headerView = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_main_head, null);
		// The header is added before the list has data. The init methods below look up their views
		// in it and keep references for the loaders to fill.
		actualListView.addHeaderView(headerView);

		initAdvertisement();
		initPopItems();
		initShortcuts();
	}

	ImageView pop1Image;
	ImageView pop2Image;
	ImageView pop3Image;
	ImageView pop4Image;
	TextView pop1Text1;
	TextView pop2Text1;
	TextView pop3Text1;
	TextView pop4Text1;
	TextView pop1Text2;
	TextView pop2Text2;
	TextView pop3Text2;
	TextView pop4Text2;

	private void initPopItems() {
		// Kept in fields so loadHotGoods can fill the tiles once hot goods arrive; tile n shows
		// hotGoods.obj index n-1.
		pop1Image = (ImageView) headerView.findViewById(R.id.pop_1_image);
		pop2Image = (ImageView) headerView.findViewById(R.id.pop_2_image);
		pop3Image = (ImageView) headerView.findViewById(R.id.pop_3_image);
		pop4Image = (ImageView) headerView.findViewById(R.id.pop_4_image);
		pop1Text1 = (TextView) headerView.findViewById(R.id.pop_1_text1);
		pop2Text1 = (TextView) headerView.findViewById(R.id.pop_2_text1);
		pop3Text1 = (TextView) headerView.findViewById(R.id.pop_3_text1);
		pop4Text1 = (TextView) headerView.findViewById(R.id.pop_4_text1);
		pop1Text2 = (TextView) headerView.findViewById(R.id.pop_1_text2);
		pop2Text2 = (TextView) headerView.findViewById(R.id.pop_2_text2);
		pop3Text2 = (TextView) headerView.findViewById(R.id.pop_3_text2);
		pop4Text2 = (TextView) headerView.findViewById(R.id.pop_4_text2);


		LinearLayout pop1Layout = (LinearLayout) headerView
				.findViewById(R.id.pop_1_layout);
		pop1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens the goods at the tile's own index and uses the tile's current name
				// text as the screen title; before hot goods load, the tap does nothing.
				if (hotGoods != null) {
					if (hotGoods.obj.size() == 4) {
						String storegoodsid = hotGoods.obj.get(0).storegoodsid;
						Intent i = new Intent(getActivity(),
								ActivityGoods.class);
						i.putExtra("storegoodsid", storegoodsid);
						i.putExtra("title", pop1Text1.getText().toString());
						startActivity(i);
					}
				}
			}
		});

		RelativeLayout pop2Layout = (RelativeLayout) headerView
				.findViewById(R.id.pop_2_layout);
		pop2Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hotGoods != null) {
					if (hotGoods.obj.size() == 4) {
						String storegoodsid = hotGoods.obj.get(1).storegoodsid;
						Intent i = new Intent(getActivity(),
								ActivityGoods.class);
						i.putExtra("storegoodsid", storegoodsid);
						i.putExtra("title", pop2Text1.getText().toString());
						startActivity(i);
					}
				}
			}
		});

		LinearLayout pop3Layout = (LinearLayout) headerView
				.findViewById(R.id.pop_3_layout);
		pop3Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hotGoods != null) {
					if (hotGoods.obj.size() == 4) {
						String storegoodsid = hotGoods.obj.get(2).storegoodsid;
						Intent i = new Intent(getActivity(),
								ActivityGoods.class);
						i.putExtra("storegoodsid", storegoodsid);
						i.putExtra("title", pop3Text1.getText().toString());
						startActivity(i);
					}
				}
			}
		});

		LinearLayout pop4Layout = (LinearLayout) headerView
				.findViewById(R.id.pop_4_layout);
		pop4Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hotGoods != null) {
					if (hotGoods.obj.size() == 4) {
						String storegoodsid = hotGoods.obj.get(3).storegoodsid;
						Intent i = new Intent(getActivity(),
								ActivityGoods.class);
						i.putExtra("storegoodsid", storegoodsid);
						i.putExtra("title", pop4Text1.getText().toString());
						startActivity(i);
					}
				}
			}
		});
	}

	protected final void loadHotGoods() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("latitude", Location.getInstance().lat + "");
		map.put("longitude", Location.getInstance().lon + "");
		// Asks for one batch of four near the current location, one item per header tile.
		map.put("pageNo", "0");
		map.put("pageSize", "4");

		new RequestNoProcess(
				Define.NetworkPrefix + "/goodsinfo/findhotlistformain.do", map,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						// The field the tile click handlers read is replaced here, even when fewer
						// than four goods come back.
						hotGoods = gson.fromJson(response,
								new TypeToken<ListRet<HotGoods>>() {
								}.getType());
						// the four tiles, like their taps, need four goods
						if (hotGoods.obj.size() < 4) {
							return;
						}

						// Images are requested at decode sizes 256, 180, 122 and 122, each passed
						// through SizeCast, so the first tile is loaded largest.
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(0).goodspicurl,
								pop1Image, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast
										.getInstance().cast(256), SizeCast
										.getInstance().cast(256)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(1).goodspicurl,
								pop2Image, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast
										.getInstance().cast(180), SizeCast
										.getInstance().cast(180)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(2).goodspicurl,
								pop3Image, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast
										.getInstance().cast(122), SizeCast
										.getInstance().cast(122)));
						UniversalImage.getInstance().display(
								Define.ImagePrefix
										+ hotGoods.obj.get(3).goodspicurl,
								pop4Image, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast
										.getInstance().cast(122), SizeCast
										.getInstance().cast(122)));

						pop1Text1.setText(hotGoods.obj.get(0).goodsname);
						pop2Text1.setText(hotGoods.obj.get(1).goodsname);
						pop3Text1.setText(hotGoods.obj.get(2).goodsname);
						pop4Text1.setText(hotGoods.obj.get(3).goodsname);

						pop1Text2.setText(hotGoods.obj.get(0).description);
						pop2Text2.setText(hotGoods.obj.get(1).description);
						pop3Text2.setText(hotGoods.obj.get(2).description);
						pop4Text2.setText(hotGoods.obj.get(3).description);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	private void initShortcuts() {

		LinearLayout shortcutCategory = (LinearLayout) headerView
				.findViewById(R.id.fragment_home_shortcut_category);
		shortcutCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ActivityCategory.class);
				startActivity(i);
			}
		});

		LinearLayout shortcutCheckin = (LinearLayout) headerView
				.findViewById(R.id.fragment_home_shortcut_checkin);
		shortcutCheckin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored userinfoid counts as logged out and sends the user to the login
				// screen instead of check-in.
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				} else if (!PreferencesConfig.getInstance().get("userinfoid")
						.isEmpty()) {
					// Logs in again with the stored phone and password, and opens check-in only
					// after saveUserinfo has stored the returned user. If the login fails, the
					// empty error listener means check-in never opens.
					Map<String, String> map = new HashMap<String, String>();
					map.put("telphone", PreferencesConfig.getInstance().get(
							"telphone"));
					map.put("password", PreferencesConfig.getInstance().get(
							"password"));
					map.put("clienttype", "1");
					new RequestWithProcess(
							getActivity(), "", Define.NetworkPrefix
									+ "/userinfo/login.do", map,
							new Listener<String>() {
								@Override
								public void onResponse(String response) {
									Gson gson = new Gson();
									ObjectRet<UserInfo> result = gson
											.fromJson(
													response,
													new TypeToken<ObjectRet<UserInfo>>() {
													}.getType());
									PreferencesConfig.getInstance()
											.saveUserinfo(
													result.obj,
													PreferencesConfig
															.getInstance()
															.get("password"));
									Intent i = new Intent(getActivity(),
											ActivityCheckin.class);
									startActivity(i);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
				}
			}
		});

		LinearLayout shortcutHistory = (LinearLayout) headerView
				.findViewById(R.id.fragment_home_shortcut_history);
		shortcutHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent i = new Intent(getActivity(), ActivityLogin.class);
					startActivity(i);
				} else {
					Intent i = new Intent(getActivity(),
							ActivityCategoryGoodsList_New.class);
					// The key extra names which extra carries the filter, here userinfoid, and url
					// is the endpoint the list screen queries.
					i.putExtra("key", "userinfoid");
					i.putExtra("userinfoid", PreferencesConfig.getInstance()
							.get("userinfoid"));
					i.putExtra("url", Define.NetworkPrefix
							+ "/storegoods/findboughtlist.do");
					startActivity(i);
				}
			}
		});

		LinearLayout shortcutDiscount = (LinearLayout) headerView
				.findViewById(R.id.fragment_home_shortcut_discount);
		shortcutDiscount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the history shortcut, no key extra is passed here, only the endpoint.
				Intent i = new Intent(getActivity(),
						ActivityCategoryGoodsList_New.class);
				i.putExtra(
						"url",
						Define.NetworkPrefix
								+ "/storegoods/findpreferentiallist.do");
				startActivity(i);
			}
		});
	}

	final void loadPromotion() {
		Log.i("lid", "getPromotion");
		// Sent with no parameters; each returned activity becomes a banner in the header.
		HashMap<String, String> params = new HashMap<String, String>();

		new RequestNoProcess(Define.NetworkPrefix
				+ "/activityinfo/find.do", params,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						activityInfos = gson
								.fromJson(
										response,
										new TypeToken<ListRet<ActivityInfo>>() {
										}.getType());
						// Views are appended, not replaced, so each successful call adds another
						// full set of banners under activity_layout.
						addActivityViews(activityInfos.obj);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("lid", error.toString());
					}
				});
	}

	private void addActivityViews(List<ActivityInfo> items) {
		ViewGroup vGroup = (ViewGroup) headerView
				.findViewById(R.id.activity_layout);

		// In server order, each activity gets a spacer and then its full-width image. Tapping the
		// image opens the goods list filtered by that activity's id and titled with its slogan.
		for (final ActivityInfo item : items) {
			ImageView view = new ImageView(getActivity());
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
							ActivityGoodsList_New.class);
					i.putExtra("key", "activityInfoId");
					i.putExtra("url", Define.NetworkPrefix
							+ "/goodsinfo/findlistbyactivity.do");
					i.putExtra("activityInfoId", item.activityInfoId);
					i.putExtra("title", item.activitySlogan);
					startActivity(i);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The LinearLayout params are wrapped into plain ViewGroup.LayoutParams, keeping only
			// width and height.
			view.setLayoutParams(new LayoutParams(params));
			UniversalImage.getInstance().display(
					Define.ImagePrefix + item.activityPicUrl, view);

			// white spacer above each activity banner
			View space = new View(getActivity());
			space.setBackgroundColor(Color.WHITE);
			// The spacer height is 16 raw pixels and is not scaled for screen density.
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 16);
			space.setLayoutParams(new LayoutParams(spaceParams));
			vGroup.addView(space);
			vGroup.addView(view);
		}
	}

	ViewPager viewPager;
	ViewPagerAdapter viewPagerAdapter;

	private void initAdvertisement() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// banner keeps a 992:420 aspect ratio across the screen width
		RelativeLayout advertisementLayout = (RelativeLayout) headerView
				.findViewById(R.id.advertisement_layout);
		ViewGroup.LayoutParams params = advertisementLayout.getLayoutParams();
		// Uses integer division; for a 1080-pixel-wide screen the height is 1080 × 420 / 992 = 457
		// pixels.
		params.height = (dm.widthPixels * 420) / 992;
		advertisementLayout.setLayoutParams(params);

		LinearLayout advertisementContentLayout = (LinearLayout) headerView
				.findViewById(R.id.advertisement_content);
		viewPager = new ViewPager(getActivity());
		// The pager gets the same computed size, and the adapter uses it as the decode size for
		// each banner image.
		viewPager.setLayoutParams(new LayoutParams(dm.widthPixels,
				(dm.widthPixels * 420) / 992));

		advertisementContentLayout.addView(viewPager);
		viewPagerAdapter = new ViewPagerAdapter(dm.widthPixels,
				(dm.widthPixels * 420) / 992);

		viewPager.setAdapter(viewPagerAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) headerView
				.findViewById(R.id.advertisement_indicator);
		indicator.setViewPager(viewPager);

		// auto-advance the banner every 3 seconds while the fragment is alive
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The timer re-posts itself every three seconds while isActive is true, even
				// before any ads arrive. Once isActive is false, it returns without re-posting,
				// which ends the loop.
				if (isActive) {
					if (advertises != null) {
						// adPosition counts up to the ad count itself before wrapping. With three
						// ads it goes 1, 2, 3, 0, 1…; at 3 the bounds check below skips the move,
						// so the last ad stays on screen for one more tick.
						if (adPosition == advertises.obj.size()) {
							adPosition = 0;
						} else {
							adPosition++;
						}
						if (viewPager != null
								&& adPosition < viewPagerAdapter.getCount()) {
							viewPager.setCurrentItem(adPosition);
						}
					}
					handler.postDelayed(this, 3000);
				}
			}
		}, 3000);
	}

	/**
	 * Creates pages on demand from the advertises field, which is non-null whenever getCount is
	 * above zero. loadAdvertise replaces that field and then calls notifyDataSetChanged.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		/**
		 * Every created page is appended here and never removed, even after destroyItem takes it
		 * out of the container.
		 */
		private List<View> views = new ArrayList<View>();
		/**
		 * Pixel size passed through SizeCast as the decode size for each banner image.
		 */
		private int width;
		private int height;

		public ViewPagerAdapter(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView, so the key and the view are the same
			// instance.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			if (advertises == null)
				return 0;
			else
				return advertises.obj.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Captured by the click listener, so a banner keeps its own Advertise even after a
			// reload replaces the list.
			final Advertise item = advertises.obj.get(position);
			ImageView bannerImage = new ImageView(getActivity());
			bannerImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// adtype picks the target: 1 opens a store with parameter as its id, 2 opens
					// goods with parameter as its id, 3 opens the goods list for this ad's
					// mainadid, and 4 opens an image screen with parameter. Any other value makes
					// the tap do nothing.
					if (item.adtype.equals("1")) {
						Intent i = new Intent(getActivity(),
								ActivityStore.class);
						i.putExtra("storeinfoid", item.parameter);
						startActivity(i);
					} else if (item.adtype.equals("2")) {
						Intent i = new Intent(getActivity(),
								ActivityGoods.class);
						i.putExtra("storegoodsid", item.parameter);
						startActivity(i);
					} else if (item.adtype.equals("3")) {
						Intent i = new Intent(getActivity(),
								ActivityCategoryGoodsList_New.class);
						i.putExtra("url", Define.NetworkPrefix
								+ "/storegoods/findlistbyad.do");
						i.putExtra("key", "mainadid");
						i.putExtra("mainadid", item.mainadid);
						startActivity(i);
					} else if (item.adtype.equals("4")) {
						Intent i = new Intent(getActivity(),
								ActivityAdvertiseType4.class);
						i.putExtra("image", item.parameter);
						startActivity(i);
					}
				}
			});

			UniversalImage.getInstance().display(
					Define.ImagePrefix + item.picurl, bannerImage,
					new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast.getInstance().cast(width), SizeCast
							.getInstance().cast(height)));
			container.addView(bannerImage);
			views.add(bannerImage);
			return bannerImage;
		}

	}

	final void loadAdvertise() {
		Log.i("lid", "getAdvertiseData");

		Map<String, String> map = new HashMap<String, String>();

		// Location is read when the request is built, so the ads match the position known at that
		// moment.
		map.put("latitude", Location.getInstance().lat + "");
		map.put("longitude", Location.getInstance().lon + "");

		new RequestNoProcess(Define.NetworkPrefix
				+ "/mainad/getlist.do", map, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				advertises = gson.fromJson(response,
						new TypeToken<ListRet<Advertise>>() {
						}.getType());
				// Only the pager is notified. getCount now returns the new list size, and the
				// timer reads the same list for its wrap point.
				viewPagerAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	/**
	 * First network step after a location arrives. A successful reply stores the token in Define
	 * and only then starts checkVersion, so every later load depends on this call; on failure the
	 * chain stops here.
	 */
	private void requestToken() {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		new RequestWithProcessNoToken(
				getActivity(), "", Define.NetworkPrefix
						+ "/accesstoken/get.do", requestParams,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						tokenRet = gson.fromJson(response, StringRet.class);
						Define.getInstance().setToken(tokenRet.obj);
						checkVersion();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// nothing loads without a token; a missing network is told already
						if (!(error instanceof NoConnectionError)) {
							Toast.makeText(getActivity(), "连接服务器失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	final void checkVersion() {
		Map<String, String> map = new HashMap<String, String>();
		// The app's package name is sent as appname.
		map.put("appname", "com.torrotix.client");

		new RequestWithProcess(getActivity(),
				"", Define.NetworkPrefix + "/appversionsinfo/findlatest.do",
				map, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						ObjectRet<Version> result = gson.fromJson(response,
								new TypeToken<ObjectRet<Version>>() {
								}.getType());
						// Both version strings are converted by Cast.string2int and compared as
						// integers. Only a strictly higher server value triggers the download; an
						// equal value loads the home screen.
						if (Cast.getInstance().string2int(result.obj.versions) > Cast
								.getInstance().string2int(
										getString(R.string.version))) {

							// A new dialog replaces the field, and downloadApk dismisses whichever
							// dialog the field holds when it finishes.
							progressDialog = CustomProgressDialog
									.createDialog(getActivity());
							progressDialog.setCancelable(false);
							progressDialog.setMessage("发现新版本,正在下载");
							progressDialog.show();

							// The download runs in a BackgroundTask, off the UI thread; the home
							// data is not loaded on this path.
							new BackgroundTask(result.obj.appurl).execute();
						} else {
							// These six requests are sent together, so their replies may arrive in
							// any order; each reply fills only its own part of the screen.
							autoLogin();
							checkNewMessageCount();
							loadHotGoods();
							loadPromotion();
							loadStoreGoods();
							loadAdvertise();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// no word of a new version: load the home as it is
						autoLogin();
						checkNewMessageCount();
						loadHotGoods();
						loadPromotion();
						loadStoreGoods();
						loadAdvertise();
					}
				});
	}

	final void autoLogin() {
		// Runs only when a user id is stored. It logs in again with the stored phone and password
		// and saves the returned user with that same password; a failed login is ignored.
		if (!PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("telphone",
					PreferencesConfig.getInstance().get("telphone"));
			map.put("password",
					PreferencesConfig.getInstance().get("password"));
			map.put("clienttype", "1");
			new RequestWithProcess(getActivity(), "",
					Define.NetworkPrefix + "/userinfo/login.do", map,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							Gson gson = new Gson();
							ObjectRet<UserInfo> result = gson.fromJson(
									response,
									new TypeToken<ObjectRet<UserInfo>>() {
									}.getType());
							PreferencesConfig.getInstance().saveUserinfo(
									result.obj,
									PreferencesConfig.getInstance().get(
											"password"));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
		}
	}

	/**
	 * Runs downloadApk on a worker thread. The result is discarded, and the task holds only the
	 * URL it was built with.
	 */
	class BackgroundTask extends AsyncTask<Object, Object, Object> {
		private String url;

		BackgroundTask(String url) {
			this.url = url;
		}

		@Override
		protected Object doInBackground(Object... args) {
			downloadApk(url);
			return null;
		}
	}

	protected File downloadApk(String loadUrl) {
		// The package is written to the root of external storage under a fixed file name,
		// overwriting any earlier download at that path.
		String sdPath = Environment.getExternalStorageDirectory() + "";
		String fileName = "torrotix_v1_0_0.apk";
		String apkPath = sdPath + "/" + fileName;
		File file = new File(sdPath);
		if (!file.exists()) {
			file.mkdir();
		}
		File apkFile = new File(apkPath);

		try {
			URL url = new URL(loadUrl);
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				int ch = 0;
				byte[] buf = new byte[2048];
				conn.connect();
				// The body is copied only for status codes below 400. On an error status the file
				// created above stays empty, and the signature check below rejects it.
				if (conn.getResponseCode() < 400) {
					// Copies in 2048-byte chunks until read returns -1 at end of stream, or 0.
					while (is != null && (ch = is.read(buf)) > 0) {
						fos.write(buf, 0, ch);
					}
				}
				conn.disconnect();
				fos.close();
				is.close();

				// The dialog is closed before the check, so it is dismissed whether or not an
				// install follows.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// the file lies in shared storage: install only a package signed like this app
				if (!isSignedLikeThisApp(apkFile)) {
					// A rejected package is deleted and no install is offered; the returned File
					// then names a file that no longer exists.
					apkFile.delete();
					return apkFile;
				}

				Intent newIntent = new Intent();
				// NEW_TASK together with ACTION_VIEW and the package-archive MIME type hands the
				// file to the system installer.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.setAction(Intent.ACTION_VIEW);
				newIntent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				startActivity(newIntent);

			} catch (IOException e) {
				e.printStackTrace();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Also reached after a malformed URL, in which case nothing was downloaded.
		return apkFile;
	}

	/**
	 * Returns true only when the archive parses with at least one signature and both its package
	 * name and its full signature array equal those of the running app. A parse failure or a
	 * missing installed package gives false.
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
			// Arrays.equals compares element by element in order, so the archive must carry the
			// same signatures in the same order.
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Binds one GoodsRow per list row, two goods side by side; tapping either half opens that
	 * goods' detail screen.
	 */
	public class TestFoodListAdapter extends SimpleBaseAdapter<GoodsRow> {

		public TestFoodListAdapter(Context context, List<GoodsRow> items) {
			super(context, items);
		}

		@Override
		public int getItemResource() {
			return R.layout.fragment_main_item;
		}

		@Override
		public View getItemView(int position, View convertView,
				ViewHolder holder) {
			// The row's views are set through the holder, and convertView is returned unchanged.
			final GoodsRow item = getItem(position);
			// The left goods is used without a null check; buildGoodsRows sets left in every row
			// it builds.
			setContentLeft(holder, item.left);
			holder.getView(R.id.layout1).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									ActivityGoods.class);
							intent.putExtra("storegoodsid",
									item.left.storegoodsid);

							startActivity(intent);
						}
					});

			setContentRight(holder, item.right);
			holder.getView(R.id.layout2).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// the last row may have no right-hand item
							if (item.right == null) {
								return;
							}
							Intent intent = new Intent(getActivity(),
									ActivityGoods.class);
							intent.putExtra("storegoodsid",
									item.right.storegoodsid);

							startActivity(intent);
						}
					});

			return convertView;
		}

		public void setContentLeft(ViewHolder holder, StoreGoods item) {
			ImageView image = (ImageView) holder
					.getView(R.id.layout1_item_image);
			TextView title = (TextView) holder
					.getView(R.id.layout1_item_title);
			TextView price = (TextView) holder.getView(R.id.layout1_item_price);
			TextView originPrice = (TextView) holder
					.getView(R.id.layout1_item_origin_price);
			TextView distance = (TextView) holder
					.getView(R.id.layout1_item_distance);

			String url = Define.ImagePrefix + item.goodsinfo.goodstitlepicurl;
			UniversalImage.getInstance().display(url, image);
			title.setText(item.goodsinfo.goodsname);
			price.setText("￥ " + item.storeprice);
			originPrice.setText("￥ " + item.origprice);
			// The strike-through flag is OR-ed onto the existing flags, so binding a recycled row
			// again leaves it set just once.
			originPrice.setPaintFlags(originPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// Distance is cut to its first four characters, so "1.23456" shows as "1.23 km" while
			// "0.5" stays "0.5 km". A null distance leaves the view's text unchanged.
			if (item.distance != null) {
				distance.setText(item.distance.substring(0, Math.min(4, item.distance.length())) + " km");
			}
		}

		public void setContentRight(ViewHolder holder, StoreGoods item) {
			// a recycled row must not keep the right card of the row it showed before
			holder.getView(R.id.layout2).setVisibility(item != null ? View.VISIBLE : View.INVISIBLE);
			// A present right goods is bound the same way as the left one.
			if (item != null) {

				ImageView image = (ImageView) holder
						.getView(R.id.layout2_item_image);
				TextView title = (TextView) holder
						.getView(R.id.layout2_item_title);
				TextView price = (TextView) holder
						.getView(R.id.layout2_item_price);
				TextView originPrice = (TextView) holder
						.getView(R.id.layout2_item_origin_price);
				TextView distance = (TextView) holder
						.getView(R.id.layout2_item_distance);

				String url = Define.ImagePrefix + item.goodsinfo.goodstitlepicurl;
				UniversalImage.getInstance().display(url, image);
				title.setText(item.goodsinfo.goodsname);
				price.setText("￥ " + item.storeprice);
				originPrice.setText("￥ " + item.origprice);
				originPrice.setPaintFlags(originPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				if (item.distance != null) {
					distance.setText(item.distance.substring(0, Math.min(4, item.distance.length())) + " km");
				}
			}
		}
	}

	public class GoodsRow {
		/**
		 * buildGoodsRows always sets left; right is null in the last row when the goods count is
		 * odd.
		 */
		StoreGoods left;
		StoreGoods right;
	}

	// pairs the goods up into two-column rows
	final List<GoodsRow> buildGoodsRows(List<StoreGoods> input) {
		List<GoodsRow> result = new ArrayList<GoodsRow>();
		// Steps by two, so five goods give the rows (0,1), (2,3) and (4, null).
		for (int i = 0; i < input.size(); i += 2) {
			GoodsRow row = new GoodsRow();
			row.left = input.get(i);
			if (i + 1 < input.size()) {
				row.right = input.get(i + 1);
			}
			result.add(row);
		}
		return result;
	}

	final void loadStoreGoods() {
		Log.i("lid", "getStoreGoods");
		Map<String, String> map = new HashMap<String, String>();

		map.put("latitude", Location.getInstance().lat + "");
		map.put("longitude", Location.getInstance().lon + "");
		// pageNo is read when the request is built but incremented only in the success handler, so
		// two pulls before a reply ask for the same page.
		map.put("pageNo", pageNo + "");
		map.put("pageSize", "24");

		new RequestNoProcess(Define.NetworkPrefix
				+ "/storegoods/findListForDiscount.do", map,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						ListRet<StoreGoods> result = gson
								.fromJson(
										response,
										new TypeToken<ListRet<StoreGoods>>() {
										}.getType());
						if (!result.obj.isEmpty()) {
							// Page 1 replaces all rows and later pages append; pageNo then moves
							// on to the next page.
							if (pageNo == initialPage) {
								foodListAdapter
										.replaceAll(buildGoodsRows(result.obj));
							} else {
								foodListAdapter
										.addAll(buildGoodsRows(result.obj));
							}
							pageNo++;
						} else {
							// An empty first page means there are no goods at all, and an empty
							// later page means the end of the list. In both cases pageNo stays
							// put, so another footer pull asks for that page again.
							if (pageNo == initialPage) {
								Toast.makeText(getActivity(), "没有商品",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "已经是全部数据了",
										Toast.LENGTH_SHORT).show();
							}
						}

						foodListAdapter.notifyDataSetChanged();
						// Both handlers end the refresh, so the pull indicator stops whether the
						// request succeeded or failed.
						listView.onRefreshComplete();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						foodListAdapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
				});
	}

	public void checkNewMessageCount() {
		Map<String, String> map = new HashMap<String, String>();
		// The current local time, formatted to the second, is sent as senddatestr.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		String dateStr = sdf.format(c.getTime());
		map.put("senddatestr", dateStr);
		new RequestWithProcess(getActivity(), "",
				Define.NetworkPrefix + "/message/getnewcount.do", map,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						StringRet result = gson.fromJson(response,
								StringRet.class);
						// Any count other than the string "0" shows the red dot; the host activity
						// must be an ActivityMain for this cast to succeed.
						if (!result.obj.equals("0")) {
							((ActivityMain) getActivity()).showMessageRedDot();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
}
