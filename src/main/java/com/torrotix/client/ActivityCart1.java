/*
 * Shows the signed-in user's shopping cart, grouped by store, and lets the user check items,
 * change quantities, delete items and send the checked items to order confirmation. The cart is
 * fetched as JSON, parsed with Gson into the network holder classes, and merged into the
 * storeItems list of CartStoreItem and CartGoodsItem. That list is the single model that the
 * adapter, the totals and the commit button all read. Quantity changes and deletions go to the
 * server first, and the local list changes only inside each success callback, followed by
 * notifyDataSetChanged and a redraw of the total.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderConfirmGoods;
import com.torrotix.model.OrderConfirmGoodsStore;
import com.torrotix.model.ShoppingCart;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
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

public class ActivityCart1 extends FragmentActivity {

	/**
	 * One row of the cart response from findgoodslistbyshoppingcart.do; Gson fills the public
	 * fields by name, and mergeCartList reads storeinfo, storegoods, shoppingcart.amount,
	 * goodsname and goodstitlepicurl from it.
	 */
	public class CartNetworkObj {
		public StoreInfo storeinfo;
		public String goodsname;
		public ShoppingCart shoppingcart;
		public String goodstitlepicurl;
		public StoreGoods storegoods;

		// Gson skips transient fields, so this back-reference stays out of parsing.
		final transient ActivityCart1 cart;

		public CartNetworkObj(ActivityCart1 cart) {
			this.cart = cart;
		}
	}

	/**
	 * One store row in the list; goods holds its cart lines, and isCheck is recomputed in getView
	 * as true when at least one of its goods is checked.
	 */
	public class CartStoreItem {
		public String storeid;
		public String image;
		public String title;
		public Boolean isCheck;
		public List<CartGoodsItem> goods;

		final transient ActivityCart1 cart;

		public CartStoreItem(ActivityCart1 cart) {
			this.cart = cart;
			isCheck = true;
		}
	}

	/**
	 * One cart line shown under a store; prices and count are kept as strings and parsed to
	 * numbers in updateTotal and the increment and decrement handlers, so they must hold numeric
	 * text.
	 */
	public class CartGoodsItem {
		public String image;
		public String title;
		public String storegoodsid;
		public String nowPrice;
		public String originPrice;
		public String count;
		public Boolean isCheck;

		final transient ActivityCart1 cart;

		public CartGoodsItem(ActivityCart1 cart) {
			this.cart = cart;
			isCheck = true;
		}
	}

	/**
	 * Goods details nested in the shoppingcart/mod.do response; applyModGoods reads only
	 * goodstitlepicurl and goodsname from it.
	 */
	public class CartGoodsInfo {
		public String goodstitlepicurl;
		public StoreInfo storeinfo;
		public String goodsname;
		public ShoppingCart shoppingcart;
		public StoreGoods storegoods;

		final transient ActivityCart1 cart;

		public CartGoodsInfo(ActivityCart1 cart) {
			this.cart = cart;
		}
	}

	/**
	 * Body of a shoppingcart/mod.do response: the new amount plus the goods and store-goods data
	 * used to refresh the matching cart line.
	 */
	public class ModGoodsNetworkObj {
		public CartGoodsInfo goodsinfo;
		public String amount;
		public StoreGoods storegoods;

		final transient ActivityCart1 cart;

		public ModGoodsNetworkObj(ActivityCart1 cart) {
			this.cart = cart;
		}
	}

	private ListView listView;
	CartItemAdapter adapter;
	ListRet<CartNetworkObj> cartRet;
	ObjectRet<ModGoodsNetworkObj> modGoodsRet;
	List<CartStoreItem> storeItems;
	private TextView totalMoneyView;
	/**
	 * Returns the last goods line of the store whose storegoodsid equals id, or null when item is
	 * null or nothing matches; item.goods must be non-null.
	 */
	private CartGoodsItem findGoodsItem(CartStoreItem item, String id) {
		CartGoodsItem ret = null;
		if (item != null) {
			for (CartGoodsItem g : item.goods) {
				if (g.storegoodsid.equals(id)) {
					ret = g;
				}
			}
		}
		return ret;
	}

	private Button commitButton;
	/**
	 * Sums nowPrice times count over checked goods only, rounds the sum to cents, and enables the
	 * commit button only when the sum is non-zero. For example, 2 × 6.175 gives 12.35, and 12.35 ×
	 * 100 is rounded and then divided back to 12.35. With nothing checked, the total is 0.0, so
	 * the button is disabled and greyed.
	 */
	final void updateTotal() {
		double total = 0.0;
		
		for (CartStoreItem item : storeItems) {
			for (CartGoodsItem g : item.goods) {
				if (g.isCheck) {
					total += Double.parseDouble(g.nowPrice) * Double.parseDouble(g.count);
				}
			}
		}
		
		if (total == 0.0) {
			commitButton.setEnabled(false);
			commitButton.setTextColor(0xffaaaaaa);
		}
		else {
			commitButton.setEnabled(true);
			commitButton.setTextColor(0xffffffff);
		}

		totalMoneyView.setText("总计: ￥" + Math.round(total * 100) / 100.0);
	}
	
	/**
	 * Copies a mod.do response onto every cart line with the same storegoodsid, replacing count,
	 * image, current price, title and original price.
	 */
	private void applyModGoods(ModGoodsNetworkObj obj) {
		for (CartStoreItem item : storeItems) {
			for (CartGoodsItem i : item.goods) {
				if (i.storegoodsid.equals(obj.storegoods.storegoodsid)) {
					i.count = obj.amount;
					i.image = Define.ImagePrefix + obj.goodsinfo.goodstitlepicurl;
					i.nowPrice = obj.storegoods.storeprice;
					i.title = obj.goodsinfo.goodsname;
					i.originPrice = obj.storegoods.origprice;
				}
			}
		}
	}

	/**
	 * Merges the response into storeItems without clearing it, so lines already present but
	 * missing from a later response stay in the list. Lines with amount "0" are skipped. A store
	 * is reused when its id is already listed, otherwise appended. A goods line is updated in
	 * place when its storegoodsid exists in that store, otherwise appended with isCheck true.
	 * Repeated loads therefore refresh fields rather than duplicating rows.
	 */
	private void mergeCartList(ListRet<CartNetworkObj> ret) {
		if (ret.obj != null) {
			for (CartNetworkObj i : ret.obj) {
				if (i.shoppingcart.amount.equals("0")) {
					continue;
				}
				
				CartStoreItem s = findStoreItem(i.storeinfo.storeinfoid);
				
				if (s == null) {
					s = new CartStoreItem(this);
					s.goods = new ArrayList<ActivityCart1.CartGoodsItem>();
					s.isCheck = true;
					storeItems.add(s);
				}
				
				s.storeid = i.storeinfo.storeinfoid;
				s.image = Define.ImagePrefix + i.storeinfo.logourl;
				s.title = i.storeinfo.storename;
				
				CartGoodsItem g = findGoodsItem(s, i.storegoods.storegoodsid);
				
				if (g == null) {
					g = new CartGoodsItem(this);
					g.isCheck = true;
					s.goods.add(g);
				}
				
				g.storegoodsid = i.storegoods.storegoodsid;
				g.image = Define.ImagePrefix + i.goodstitlepicurl;
				g.title = i.goodsname;
				g.nowPrice = i.storegoods.storeprice;
				g.originPrice = i.storegoods.origprice;
				g.count = i.shoppingcart.amount;
			}
		}
	}

	/**
	 * Wires the title bar's back control to close this screen and shows the given title.
	 */
	private void setupTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityCart1.this.finish();
			}
		});

		((TextView)findViewById(R.id.bar_title)).setText(title);
	}

	/**
	 * Fetches the user's cart with the stored userinfoid, merges the parsed result into storeItems
	 * and redraws the list. Redrawing calls getView, which refreshes the total.
	 */
	final void loadCart() {
		Map<String, String> para = new HashMap<String, String>();
		para.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(
			this, "", Define.NetworkPrefix + "/goodsinfo/findgoodslistbyshoppingcart.do", para,
				new Response.Listener<String> () {

					@Override
					public void onResponse(String response) {
						cartRet = new Gson().fromJson(response, new TypeToken<ListRet<CartNetworkObj>>(){}.getType());
						mergeCartList(cartRet);
						adapter.notifyDataSetChanged();
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}
		);
	}

	/**
	 * Asks the server to set the amount of this goods to 0. Only on success does it remove the
	 * first matching line, and it also removes that line's store when the store has no goods left.
	 * The loops break right after each remove, so the list is not iterated further once changed.
	 */
	final void removeGoods(final String id) {
		Map<String, String> para = new HashMap<String, String>();
		para.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		para.put("relstoregoodsid", id);
		para.put("amount", "0");
		new RequestWithProcess(
			this, "", Define.NetworkPrefix + "/shoppingcart/mod.do", para,
				new Response.Listener<String> () {

					@Override
					public void onResponse(String response) {
						boolean ok = false;
						for (CartStoreItem i : storeItems) {
							for (CartGoodsItem j : i.goods) {
								if (j.storegoodsid.equals(id))
								{
									i.goods.remove(j);
									ok = true;
									break;
								}
							}
							if (ok) {
								if (i.goods.isEmpty()) {
									storeItems.remove(i);
								}
								break;
							}
						}
						updateTotal();
						adapter.notifyDataSetChanged();
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				}
		);
	}
	
	/**
	 * Returns the last store in storeItems whose storeid equals id, or null when none matches.
	 */
	private CartStoreItem findStoreItem(String id) {
		CartStoreItem ret = null;
		for (CartStoreItem i : storeItems) {
			if (i.storeid.equals(id)) {
				ret = i;
			}
		}
		return ret;
	}

	/**
	 * Binds the views and click handlers. storeItems and commitButton must exist before
	 * updateTotal runs at the end, and that call starts the screen with the commit button disabled
	 * because the list is still empty.
	 */
	private void initViews() {
		setupTitleBar("购物车");
		
		listView = (ListView) findViewById(R.id.activity_cart_listview);
		storeItems = new ArrayList<ActivityCart1.CartStoreItem>();
		totalMoneyView = (TextView) findViewById(R.id.activity_cart_operator_total_money);
		
		adapter = new CartItemAdapter(this, this);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});

		// The select-all icon decides which way to flip by comparing its drawable's constant state
		// with the checked drawable. If it is checked, every store and goods is unchecked;
		// otherwise all are checked.
		final ImageView selectAllImageView = (ImageView) findViewById(R.id.activity_cart_operator_check);
		selectAllImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectAllImageView.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.cart_checkbox_true).getConstantState())) {
					selectAllImageView.setImageResource(R.drawable.cart_checkbox_false);

					for (CartStoreItem i : storeItems) {
						i.isCheck = false;
						for (CartGoodsItem j : i.goods) {
							j.isCheck = false;
						}
					}
				}
				else {
					selectAllImageView.setImageResource(R.drawable.cart_checkbox_true);

					for (CartStoreItem i : storeItems) {
						i.isCheck = true;
						for (CartGoodsItem j : i.goods) {
							j.isCheck = true;
						}
					}
				}

				adapter.notifyDataSetChanged();
			}
		});

		// The select-all text row repeats the same toggle as the icon, so tapping either one flips
		// every store and goods together.
		findViewById(R.id.activity_cart_operator_select_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectAllImageView.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.cart_checkbox_true).getConstantState())) {
					selectAllImageView.setImageResource(R.drawable.cart_checkbox_false);
					for (CartStoreItem i : storeItems) {
						i.isCheck = false;
						for (CartGoodsItem j : i.goods) {
							j.isCheck = false;
						}
					}
				}
				else {
					selectAllImageView.setImageResource(R.drawable.cart_checkbox_true);
					for (CartStoreItem i : storeItems) {
						i.isCheck = true;
						for (CartGoodsItem j : i.goods) {
							j.isCheck = true;
						}
					}
				}

				adapter.notifyDataSetChanged();
			}
		});
		
		// On commit, one OrderConfirmGoodsStore is built per checked store, holding only its
		// checked goods with their counts. The activity and coupon indexes are set to "-1". The
		// list is serialized to JSON inside a parameter map, and that map is itself serialized
		// into the "para" extra.
		commitButton = (Button) findViewById(R.id.activity_cart_operator_commit);
		commitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadCart();
				
				List<OrderConfirmGoodsStore> orderStores = new ArrayList<OrderConfirmGoodsStore>();
				
				for (CartStoreItem store : storeItems) {
					OrderConfirmGoodsStore s = null;
					
					if (store.isCheck) {
						s = new OrderConfirmGoodsStore();
						s.goodsList = new ArrayList<OrderConfirmGoods>();
						s.storeId = store.storeid;
						for (CartGoodsItem g : store.goods) {
							OrderConfirmGoods o = null;
							
							if (g.isCheck) {
								o = new OrderConfirmGoods();
								o.goodsNum = g.count;
								o.storegoodsid = g.storegoodsid;
								s.goodsList.add(o);
							}
						}
						s.currentActivityInfoIndex = "-1";
						s.currentCouponInfoInfoIndex = "-1";
						orderStores.add(s);
					}
				}
				
				Map<String, String> para = new HashMap<String, String>();
				para.put("userInfoId", PreferencesConfig.getInstance().get("userinfoid"));
				para.put("storeGoodsJson", new Gson().toJson(orderStores));
				
				Intent i = new Intent(ActivityCart1.this, ActivityConfirmOrder1.class);
				i.putExtra("para", new Gson().toJson(para));
				i.putExtra("from", "gouwuche");
				// Request code 3 is the one onActivityResult checks to close the cart after the
				// confirmation screen returns.
				startActivityForResult(i, 3);
			}
		});
		
		updateTotal();
	}
	
		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cart closes when request 3 comes back as cancelled with no data, or when any result
		// code is 100 or more.
		super.onActivityResult(requestCode, resultCode, data);
		// Close the cart when order confirmation was cancelled or reported a finishing result
		if (requestCode == 3 && resultCode == RESULT_CANCELED && data == null)
		{
			finish();
		}
		if (resultCode >= 100) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		
		// initViews must run first, because the loadCart response handler uses adapter and
		// storeItems.
		initViews();
		loadCart();
	}

	/**
	 * Adapter over storeItems with one list row per store; each store's goods are inflated as
	 * child views inside that row rather than as separate list items.
	 */
	public class CartItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		final ActivityCart1 cart;
		
		public CartItemAdapter(ActivityCart1 c, Context context) {
			super();

			cart = c;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return cart.storeItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the row's data is read from storeItems in getView
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one store row. The goods container is emptied and refilled on every call, so a
		 * recycled convertView never keeps the goods views of another store. Every goods view is
		 * inflated fresh.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final CartStoreItem item = cart.storeItems.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_cart_item, null);
			}
			
			ImageView imageView = ViewHolder.get(convertView, R.id.activity_cart_store_image);
			UniversalImage.getInstance().display(item.image, imageView, new ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));

			TextView textView = ViewHolder.get(convertView, R.id.activity_cart_store_text);
			textView.setText(item.title);
			
			final ImageView checkView = ViewHolder.get(convertView, R.id.activity_cart_store_item_check);
			// Tapping the store checkbox flips the store and sets all its goods to the new state,
			// so the later recompute keeps that state.
			checkView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.isCheck = !item.isCheck;

					for (CartGoodsItem i : item.goods) {
						i.isCheck = item.isCheck;
					}

					cart.adapter.notifyDataSetChanged();
				}
			});
			
			RelativeLayout layout = ViewHolder.get(convertView, R.id.activity_cart_store_layout);
			layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(cart, ActivityStore.class);
					i.putExtra("storeinfoid", item.storeid);
					i.putExtra("title", item.title);
					cart.startActivity(i);
				}
			});
			
			// Derives the store's check from its goods: for example, goods checked as false, true
			// gives a checked store. The commit handler relies on this value.
			item.isCheck = false;
			for (CartGoodsItem i : item.goods) {
				if (i.isCheck) {
					item.isCheck = true;
					break;
				}
			}
			
			if (item.isCheck) {
				checkView.setImageResource(R.drawable.cart_checkbox_true);
			}
			else {
				checkView.setImageResource(R.drawable.cart_checkbox_false);
			}

			LinearLayout goodsContainer = ViewHolder.get(convertView, R.id.activity_cart_item_goods_container);
			goodsContainer.removeAllViews();

			for (final CartGoodsItem i : item.goods) {
				View goodsItemView = mInflater.inflate(R.layout.activity_cart_item_goods, null);
				imageView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_image);
				UniversalImage.getInstance().display(i.image, imageView, new ImageSize(SizeCast.getInstance().cast(120), SizeCast.getInstance().cast(120)));

				textView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_text);
				textView.setText(i.title);

				textView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_origin_price);
				textView.setText(i.originPrice);
				
				textView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_now_price);
				textView.setText(i.nowPrice);

				textView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_count);
				textView.setText(i.count);
				
				RelativeLayout goodsLayout = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_layout);
				goodsLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(cart, ActivityGoods.class);
						intent.putExtra("storegoodsid", i.storegoodsid);
						intent.putExtra("title", i.title);
						cart.startActivity(intent);
					}
				});

				final ImageView checkViewItem = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_check);
				checkViewItem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						i.isCheck = !i.isCheck;
						cart.adapter.notifyDataSetChanged();
					}
				});

				ImageView delIcon = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_del);
				delIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cart.removeGoods(i.storegoodsid);
						cart.adapter.notifyDataSetChanged();
					}
				});

				final TextView countTextView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_count);
				ImageView incIcon = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_increment);
				// Reads the current count from the displayed text, not the model, and asks the
				// server for count plus one. The model changes only when applyModGoods runs on the
				// response.
				incIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int nowCount = Integer.parseInt(countTextView.getText().toString());
						nowCount += 1;
						Map<String, String> para = new HashMap<String, String>();
						para.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
						para.put("relstoregoodsid", i.storegoodsid);
						para.put("amount", "" + nowCount);
						new RequestWithProcess(
							cart, "", Define.NetworkPrefix + "/shoppingcart/mod.do", para,
								new Response.Listener<String> () {

									@Override
									public void onResponse(String response) {
										modGoodsRet = new Gson().fromJson(response, new TypeToken<ObjectRet<ModGoodsNetworkObj>>(){}.getType());
										applyModGoods(modGoodsRet.obj);
										adapter.notifyDataSetChanged();
									}
								},
								new ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										
									}
								}
						);
					}
				});

				ImageView decIcon = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_decrement);
				// A count of 1 is the floor, so decrementing stops there and sends no request;
				// deletion goes through the delete icon instead.
				decIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int nowCount = Integer.parseInt(countTextView.getText().toString());
						if (nowCount != 1) {
							nowCount -= 1;
							Map<String, String> para = new HashMap<String, String>();
							para.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
							para.put("relstoregoodsid", i.storegoodsid);
							para.put("amount", "" + nowCount);
							new RequestWithProcess(
								cart, "", Define.NetworkPrefix + "/shoppingcart/mod.do", para,
									new Response.Listener<String> () {

										@Override
										public void onResponse(String response) {
											modGoodsRet = new Gson().fromJson(response, new TypeToken<ObjectRet<ModGoodsNetworkObj>>(){}.getType());
											applyModGoods(modGoodsRet.obj);
											adapter.notifyDataSetChanged();
										}
									},
									new ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											
										}
									}
							);
						}
					}
				});

				TextView originPriceTextView = ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_origin_price);
				// ORs the strike-through flag into the existing paint flags so the original price
				// shows crossed out while the other flags are kept.
				originPriceTextView.getPaint().setFlags(originPriceTextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				if (i.isCheck) {
					((ImageView) ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_check)).setImageResource(R.drawable.cart_checkbox_true);
				}
				else {
					((ImageView) ViewHolder.get(goodsItemView, R.id.activity_cart_goods_item_check)).setImageResource(R.drawable.cart_checkbox_false);
				}

				goodsContainer.addView(goodsItemView);
			}
			
			// Each rebuilt row recomputes the total, so any change that calls notifyDataSetChanged
			// also refreshes the total and the commit button state.
			cart.updateTotal();

			return convertView;
		}
	}

}
