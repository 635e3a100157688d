/*
 * Shows the signed-in user's shopping cart as a list of stores, each with its goods, and lets the
 * user tick lines, raise or lower counts and delete lines before passing the cart on to order
 * confirmation. onCreate builds the views and calls loadCart. Its response is parsed with Gson
 * into CartNetworkObj rows, and applyCartList merges them into storeItems, the single list the
 * adapter renders. Count changes post to the cart mod endpoint, and applyModGoods copies the
 * returned price, title, image and amount onto the matching lines. A deletion drops the line
 * locally once the server answers. Every row rebuild calls updateTotal, so the sum and the commit
 * button follow the check flags.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.ShoppingCart;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityCart extends FragmentActivity {
	/**
	 * Shape of one element of the cart list response. Gson fills the public fields by name and
	 * skips the transient activity back-reference both when reading and when writing JSON.
	 */
	public static class CartNetworkObj {
		final transient ActivityCart activity;
		public StoreGoods storegoods;
		public StoreInfo storeinfo;
		public ShoppingCart shoppingcart;
		public String goodsname;
		public String goodstitlepicurl;
		public CartNetworkObj(ActivityCart activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Shape of the obj inside the mod endpoint response. applyModGoods reads storegoods for the id
	 * and prices, goodsinfo for the name and picture, and amount as the new count.
	 */
	public static class ModGoodsNetworkObj {
		public StoreGoods storegoods;
		public CartGoodsInfo goodsinfo;
		public String amount;
		final transient ActivityCart activity;
		public ModGoodsNetworkObj(ActivityCart activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Holds the goods name and title picture nested inside ModGoodsNetworkObj.
	 */
	public static class CartGoodsInfo {
		public String goodsname;
		public String goodstitlepicurl;
		public StoreInfo storeinfo;
		final transient ActivityCart activity;
		public ShoppingCart shoppingcart;
		public StoreGoods storegoods;
		public CartGoodsInfo(ActivityCart activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * One displayed goods line. Prices and count stay as the server's strings and are parsed only
	 * by updateTotal and the count buttons. isCheck starts true, so a new line counts toward the
	 * total. The whole list is turned into JSON on commit, and the transient activity is left out
	 * of it.
	 */
	public static class CartGoodsItem {
		public String nowPrice;
		public String originPrice;
		public String image;
		public String title;
		public String storegoodsid;
		public String count;
		final transient ActivityCart activity;
		public Boolean isCheck;
		public CartGoodsItem(ActivityCart activity) {
			this.activity = activity;
			isCheck = Boolean.valueOf(true);
		}
	}
	
	/**
	 * One displayed store group. goods is the list the adapter renders under the store header, and
	 * isCheck is the store tick that the store checkbox copies down to each goods line.
	 */
	public static class CartStoreItem { 
		public String storeid; 
		public String title; 
		public String image; 
		public Boolean isCheck;
		public List<CartGoodsItem> goods;
		final transient ActivityCart activity;
		public CartStoreItem(ActivityCart activity) {
			this.activity = activity;
			isCheck = Boolean.valueOf(true);
		}
	}
	
	private Button commitButton;
	/**
	 * Last parsed response of a count change. It is kept on the activity so the listener inside
	 * the adapter can reach it.
	 */
	ObjectRet<ModGoodsNetworkObj> modGoodsResponse;
	CartItemAdapter adapter;
	/**
	 * Last parsed cart list response.
	 */
	ListRet<CartNetworkObj> cartResponse;
	private ListView listView;
	/**
	 * Model behind the adapter. initViews creates it empty and applyCartList fills it in place, so
	 * it must exist before loadCart's response arrives.
	 */
	List<CartStoreItem> storeItems;
	private TextView totalMoneyTextView;
	
	/**
	 * Scans every goods line of the store and returns the last one whose storegoodsid matches. It
	 * returns null when storeItem is null or nothing matches.
	 */
	private CartGoodsItem findGoodsItem(CartStoreItem storeItem, String storegoodsid) {
		CartGoodsItem goodsItem;
		CartGoodsItem found = null;
		if (storeItem != null) {
			Iterator<CartGoodsItem> iterator = storeItem.goods.iterator();
			while(iterator.hasNext()) {
				goodsItem = iterator.next();
				if (goodsItem.storegoodsid.equals(storegoodsid))
					found = goodsItem;
			}
		}
		return found;
	}
	
	/**
	 * Sums nowPrice times count over ticked lines only, e.g. "19.99" x "3" = 59.97, then rounds to
	 * cents with Math.round(total * 100) / 100.0, so 5997 becomes 59.97. A parse error on either
	 * string throws.
	 */
	final void updateTotal() {
		Iterator<CartStoreItem> iterator = storeItems.iterator();
		double total = 0.0;
		while(iterator.hasNext()) {
			
			for (CartGoodsItem goodsItem : iterator.next().goods) {
				if (!goodsItem.isCheck.booleanValue()) 
					continue;
				total += Double.parseDouble(goodsItem.nowPrice) * Double.parseDouble(goodsItem.count);
			}
		}
		// An exact zero, from nothing ticked or an empty cart, disables commit and greys its text.
		if (total == 0.0) {
			commitButton.setEnabled(false);
			commitButton.setTextColor(0xffaaaaaa);
		} else {
			commitButton.setEnabled(true);
			commitButton.setTextColor(0xffffffff);
		}
		totalMoneyTextView.setText("总计: ￥" + Math.round(total * 100) / 100.0);
	}

	/**
	 * Updates every line in any store whose storegoodsid matches the response, so the same goods
	 * listed under two stores get the same values.
	 */
	private void applyModGoods(ModGoodsNetworkObj modGoods) {
		Iterator<CartStoreItem> iterator = storeItems.iterator();
		while(iterator.hasNext())
			for (CartGoodsItem cartGoodsItem : iterator.next().goods) {
				if (!cartGoodsItem.storegoodsid.equals(modGoods.storegoods.storegoodsid)) 
					continue;
				cartGoodsItem.count = modGoods.amount;
				// Image paths from the server are relative and get Define.ImagePrefix, as in
				// applyCartList.
				cartGoodsItem.image = Define.ImagePrefix + modGoods.goodsinfo.goodstitlepicurl;
				cartGoodsItem.nowPrice = modGoods.storegoods.storeprice;
				cartGoodsItem.title = modGoods.goodsinfo.goodsname;
				cartGoodsItem.originPrice = modGoods.storegoods.origprice;
			}
	}

	/**
	 * Merges the cart list into storeItems rather than rebuilding it. Stores are matched by
	 * storeinfoid and goods by storegoodsid; new ones are appended in response order, and existing
	 * ones are overwritten so repeated loads don't double lines. A null obj leaves the list as it
	 * was.
	 */
	private void applyCartList(ListRet<CartNetworkObj> cartList) {
		if (cartList.obj != null) {
			String storeinfoid;
		    for (CartNetworkObj cartNetworkObj : cartList.obj) {
		        // Rows whose amount is the string "0" are skipped; removeGoods sends that amount
		        // to drop a line.
		        if (!cartNetworkObj.shoppingcart.amount.equals("0")) {
		        	storeinfoid = cartNetworkObj.storeinfo.storeinfoid;
		        	CartStoreItem storeItem = findStoreItem(storeinfoid);
		        	if (storeItem == null) {
		        		storeItem = new CartStoreItem(this);
		        		storeItem.goods = new ArrayList<CartGoodsItem>();
		        		storeItem.isCheck = Boolean.valueOf(true);
		        		storeItems.add(storeItem);
		        	}
		        	storeItem.storeid = cartNetworkObj.storeinfo.storeinfoid;
		        	storeItem.image = Define.ImagePrefix + cartNetworkObj.storeinfo.logourl;
		        	storeItem.title = cartNetworkObj.storeinfo.storename;
		        	CartGoodsItem goodsItem = findGoodsItem(storeItem, cartNetworkObj.storegoods.storegoodsid);
		        	if (goodsItem == null) {
		        		goodsItem = new CartGoodsItem(this);
		        		goodsItem.isCheck = Boolean.valueOf(true);
		        		storeItem.goods.add(goodsItem);
		        	}
		        	goodsItem.storegoodsid = cartNetworkObj.storegoods.storegoodsid;
		        	goodsItem.image = Define.ImagePrefix + cartNetworkObj.goodstitlepicurl;
		        	goodsItem.title = cartNetworkObj.goodsname;
		        	goodsItem.nowPrice = cartNetworkObj.storegoods.storeprice;
		        	goodsItem.originPrice = cartNetworkObj.storegoods.origprice;
		        	goodsItem.count = cartNetworkObj.shoppingcart.amount;
		        }
		    }
		}
	}
	
	private void setupTitleBar(String title)
	{
		// The shared title bar's back control finishes this activity.
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		} );
		((TextView)findViewById(R.id.bar_title)).setText(title);
	}
	
	/**
	 * Posts the user id from preferences to the cart list endpoint. On success the JSON is parsed,
	 * merged through applyCartList and the list redrawn. Errors are ignored, leaving the current
	 * list shown.
	 */
	final void loadCart()
	{
		String url = Define.NetworkPrefix + "/goodsinfo/findgoodslistbyshoppingcart.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(this, "", url, map, 
				new Response.Listener<String>() {
					public void onResponse(String response) {
						cartResponse = new Gson().fromJson(response, new TypeToken<ListRet<CartNetworkObj>>(){
								}.getType());
						
						applyCartList(cartResponse);
						adapter.notifyDataSetChanged();
					} 
				},
				new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
					} 
				}
				);
		
	}
	  
	/**
	 * Sets the line's amount to "0" on the server. Once the server answers, it removes that line
	 * locally and also removes a store left with no goods, then refreshes the total and the list.
	 */
	final void removeGoods(final String storegoodsid)
	{
		String url = Define.NetworkPrefix + "/shoppingcart/mod.do";
	    Map<String, String> map = new HashMap<String, String>();
	    map.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
	    map.put("relstoregoodsid", storegoodsid);
	    map.put("amount", "0");
	    new RequestWithProcess(this, "", url, map, 
	    		new Response.Listener<String>() {
	    			public void onResponse(String response) {
	    				boolean isdel = false;
	    				// Each loop stops right after its remove, so neither list is iterated
	    				// again after it changes. isdel carries the hit out of the inner loop.
	    				for (CartStoreItem cartStoreItem : storeItems) {
	    					for (CartGoodsItem cartGoodsItem : cartStoreItem.goods) {
	    						if (cartGoodsItem.storegoodsid.equals(storegoodsid)) {
	    							cartStoreItem.goods.remove(cartGoodsItem);
	    							isdel = true;
	    							break;
	    						}
	    					}
	    					if (!isdel) {
	    						continue;
	    					}
	    					if (cartStoreItem.goods.isEmpty()) {
	    						storeItems.remove(cartStoreItem);
	    					}
	    					break;
	    				}
	    			// Called here and not only from getView, because with no stores left no row is
	    			// drawn and getView would not refresh the total.
	    			updateTotal();
	    			adapter.notifyDataSetChanged();
	    			}
	    		},
		    	new Response.ErrorListener() {
		    		public void onErrorResponse(VolleyError error) {
		    		}
		    	}
		    	);
	 }
	 
	
	/**
	 * Returns the last store whose storeid matches, or null. The loop goes on after a hit, so with
	 * duplicate ids the later entry wins.
	 */
	private CartStoreItem findStoreItem(String storeinfoid) {
		CartStoreItem found = null;
		for (CartStoreItem storeItem : storeItems) {
			if (storeItem.storeid.equals(storeinfoid)) {
				found = storeItem;
				continue;
			}
		}
		return found;
	}
	
	/**
	 * storeItems and the adapter are created here, before onCreate calls loadCart.
	 */
	private void initViews(){
		
		setupTitleBar("购物车");
		
		listView = (ListView) findViewById(R.id.activity_cart_listview);
		storeItems = new ArrayList<CartStoreItem>();
		totalMoneyTextView = (TextView) findViewById(R.id.activity_cart_operator_total_money);
		
		adapter = new CartItemAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
			}
		});

		final ImageView selectAllImageView = (ImageView) findViewById(R.id.activity_cart_operator_check);

		// Select-all works out the current state by comparing the shown drawable's constant state
		// with the checked drawable. If it shows checked, every store and goods line is unticked;
		// otherwise all are ticked. The redraw then recomputes the total.
		selectAllImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Drawable shown = selectAllImageView.getDrawable(), checked = getResources()
						.getDrawable(R.drawable.cart_checkbox_true);
				if (shown.getConstantState().equals(
						checked.getConstantState()))
				{
					selectAllImageView
							.setImageResource(R.drawable.cart_checkbox_false);
					for (ActivityCart.CartStoreItem storeItem : storeItems)
					{
						storeItem.isCheck = false;
						for (ActivityCart.CartGoodsItem goodsItem : storeItem.goods)
						{
							goodsItem.isCheck = false;
						}
					}
				}
				else
				{
					selectAllImageView
							.setImageResource(R.drawable.cart_checkbox_true);
					for (ActivityCart.CartStoreItem storeItem : storeItems)
					{
						storeItem.isCheck = true;
						for (ActivityCart.CartGoodsItem goodsItem : storeItem.goods)
						{
							goodsItem.isCheck = true;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		TextView selectAll = (TextView) findViewById(R.id.activity_cart_operator_select_all);
		// The text label next to the select-all image toggles the same way, reading and setting
		// that image.
		selectAll.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Drawable shown = selectAllImageView.getDrawable(), checked = getResources()
						.getDrawable(R.drawable.cart_checkbox_true);
				if (shown.getConstantState().equals(
						checked.getConstantState()))
				{
					selectAllImageView
							.setImageResource(R.drawable.cart_checkbox_false);
					for (ActivityCart.CartStoreItem storeItem : storeItems)
					{
						storeItem.isCheck = false;
						for (ActivityCart.CartGoodsItem goodsItem : storeItem.goods)
						{
							goodsItem.isCheck = false;
						}
					}
				}
				else
				{
					selectAllImageView
							.setImageResource(R.drawable.cart_checkbox_true);
					for (ActivityCart.CartStoreItem storeItem : storeItems)
					{
						storeItem.isCheck = true;
						for (ActivityCart.CartGoodsItem goodsItem : storeItem.goods)
						{
							goodsItem.isCheck = true;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});

		commitButton = (Button) findViewById(R.id.activity_cart_operator_commit);
		// Commit calls loadCart, then right away serializes storeItems with Gson, saves the JSON
		// in preferences and passes it to ActivityConfirmOrder. Unticked lines are included, with
		// their check flags in the JSON. Request code 3 is sent, and onActivityResult does not
		// look at it.
		commitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadCart();
				String json = new Gson().toJson(storeItems);
				PreferencesConfig.getInstance().put("shoppingcart", json); 
				Intent intent = new Intent(ActivityCart.this, ActivityConfirmOrder.class);
				intent.putExtra("shoppingcart", json);
				intent.putExtra("from", "gouwuche");
				startActivityForResult(intent, 3);
			}
		});

		// Sets the total and the commit state for the still empty list.
		updateTotal();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// result codes of 100 and above close the cart as well
		if (resultCode >= 100)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before initViews looks up views, and initViews must run before
		// loadCart so storeItems and the adapter exist for its response.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		initViews();
		loadCart();
	}
	
	/**
	 * Renders one row per store: a header with picture, name and tick, followed by that store's
	 * goods, rebuilt on each call. Every click handler changes the model in storeItems and calls
	 * notifyDataSetChanged, and the redraw then refreshes the checkboxes and the total.
	 */
	public class CartItemAdapter extends BaseAdapter {
		final ActivityCart activity;
		private LayoutInflater mInflater;
		  
		public CartItemAdapter(ActivityCart activity, Context context) {
			this.activity = activity;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		  
		public int getCount() {
			return activity.storeItems.size();
		}
		  
		public Object getItem(int position) {
			// Returns the position boxed, not the store item.
			return Integer.valueOf(position);
		}
		  
		public long getItemId(int position) {
			return position;
		}
		  
		public View getView(int position, View convertView, ViewGroup parent) {
			final CartStoreItem storeItem = activity.storeItems.get(position);
			// Recycled rows are reused; the goods container is cleared below so they show only
			// this store's lines.
			if (convertView == null)
		          convertView = mInflater.inflate(R.layout.activity_cart_item, null);
			ImageView storeImageView = ViewHolder.get(convertView, R.id.activity_cart_store_image);
			UniversalImage.getInstance().display(storeItem.image, storeImageView, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast.getInstance().cast(96), SizeCast.getInstance().cast(96)));
			((TextView)ViewHolder.get(convertView, R.id.activity_cart_store_text)).setText(storeItem.title);
			final ImageView storeCheck = ViewHolder.get(convertView, R.id.activity_cart_store_item_check);
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				  public void onClick(View v) {
				  	// Flips the store tick and copies the new value onto each of its goods lines.
				  	storeItem.isCheck = !storeItem.isCheck;
				  	Iterator<CartGoodsItem> iterator = storeItem.goods.iterator();
				  	while (iterator.hasNext()) {
				  		iterator.next().isCheck = storeItem.isCheck;
				  	}
				  	activity.adapter.notifyDataSetChanged();
				  }
			};

			storeCheck.setOnClickListener(onClickListener);
			
			((RelativeLayout)ViewHolder.get(convertView, R.id.activity_cart_store_layout)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the store header opens ActivityStore with the store's id and name.
					Intent intent = new Intent(activity, ActivityStore.class);
					intent.putExtra("storeinfoid", storeItem.storeid);
					intent.putExtra("title", storeItem.title);
					activity.startActivity(intent);
				}
			});
			
			if (storeItem.isCheck)
				storeCheck.setImageResource(R.drawable.cart_checkbox_true);
			else {
				storeCheck.setImageResource(R.drawable.cart_checkbox_false);
				}
			
			//商品条目
			final  LinearLayout goodsContainer = ViewHolder.get(convertView, R.id.activity_cart_item_goods_container);
			// Without this, a recycled row would keep the previous store's goods views and add
			// these on top.
			goodsContainer.removeAllViews();
			for (final ActivityCart.CartGoodsItem goodsItem : storeItem.goods) {
				// Goods views are inflated fresh for every line; only the store row is recycled.
				View goodsView = mInflater.inflate(R.layout.activity_cart_item_goods, null);
				ImageView goodsImage = ViewHolder.get(goodsView, R.id.activity_cart_goods_item_image);
				UniversalImage.getInstance().display(goodsItem.image, goodsImage, new com.nostra13.universalimageloader.core.assist.ImageSize(SizeCast.getInstance().cast(120), SizeCast.getInstance().cast(120)));
				((TextView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_text)).setText(goodsItem.title);
				
				((TextView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_origin_price)).setText(goodsItem.originPrice);
				((TextView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_now_price)).setText(goodsItem.nowPrice);
				((TextView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_count)).setText(goodsItem.count);
				
				((RelativeLayout)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_layout)).setOnClickListener(new View.OnClickListener() {
				      public void onClick(View v) {
				    	  Intent intent = new Intent(activity, ActivityGoods.class);
				    	  // Tapping a goods line opens ActivityGoods with its storegoodsid and
				    	  // title.
				    	  intent.putExtra("storegoodsid", goodsItem.storegoodsid);
				    	  intent.putExtra("title", goodsItem.title);
				    	  activity.startActivity(intent);
				      }
				    });
				
				((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_check)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Boolean checked;
						// Toggles only this line; the store's own flag is left as it is.
						if (goodsItem.isCheck)
							checked = Boolean.valueOf(false);
						else {
								checked = Boolean.valueOf(true);
							}
						goodsItem.isCheck = checked.booleanValue();
						activity.adapter.notifyDataSetChanged();
					}
				});

				((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_del)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The line leaves storeItems only in removeGoods' response listener, so
						// this redraw shows the state before the server answers.
						activity.removeGoods(goodsItem.storegoodsid);
						activity.adapter.notifyDataSetChanged();
					}
				});

				// The count buttons read the shown text, which was set from goodsItem.count above.
				final TextView countView = ViewHolder.get(goodsView, R.id.activity_cart_goods_item_count);

				((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_increment)).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	// Sends the shown count plus one, e.g. shown "2" sends "3". The text
			        	// changes only when applyModGoods applies the returned amount and the list
			        	// redraws.
			        	int count = Integer.parseInt(countView.getText().toString()) + 1;
			        	String url = Define.NetworkPrefix + "/shoppingcart/mod.do";
			        	Map<String, String> map = new HashMap<String, String>();
			        	map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
			        	map.put("relstoregoodsid", goodsItem.storegoodsid);
			        	map.put("amount", String.valueOf(count));
			        	new RequestWithProcess(activity, "", url,
			        		map, 
			        		new Response.Listener<String>() {
			        			public void onResponse(String response) {
			        				activity.modGoodsResponse = new Gson().fromJson(response,	new TypeToken<ObjectRet<ModGoodsNetworkObj>>(){
			        					}.getType());
			        					// Copies the returned values onto every line with this
			        					// storegoodsid, then redraws the list, which also updates
			        					// the total.
			        					activity.applyModGoods(activity.modGoodsResponse.obj);
			        					activity.adapter.notifyDataSetChanged();
			        				}
			        			},
			        		new Response.ErrorListener() {
			        			public void onErrorResponse(VolleyError error) {
			        				}
			        		}
			        	 );
			        }
			      });

				((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_decrement)).setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	// Lowering stops at 1: a shown "1" sends nothing, so dropping a line to
			        	// zero is left to the delete button. A shown "3" sends "2".
			        	int count = Integer.parseInt(countView.getText().toString());
			        	if (count != 1) {
			        		count--;
			        		String url = Define.NetworkPrefix + "/shoppingcart/mod.do";
			        		Map<String, String> map = new HashMap<String, String>();
				        	map.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
				        	map.put("relstoregoodsid", goodsItem.storegoodsid);
				        	map.put("amount", String.valueOf(count));
				        	new RequestWithProcess(activity, "", url,
				        		map, 
				        		new Response.Listener<String>() {
				        			public void onResponse(String response) {
				        				activity.modGoodsResponse = new Gson().fromJson(response,	new TypeToken<ObjectRet<ModGoodsNetworkObj>>(){
				        					}.getType());
				        					activity.applyModGoods(activity.modGoodsResponse.obj);
				        					activity.adapter.notifyDataSetChanged();
				        				}
				        			},
				        		new Response.ErrorListener() {
				        			public void onErrorResponse(VolleyError error) {
				        				}
				        		}
				        	 );
			        	}
			        }
			    });
				
				// strike through the original price
				TextView originPriceView = ViewHolder.get(goodsView, R.id.activity_cart_goods_item_origin_price);
				originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				
				// Sets this line's checkbox from isCheck on every rebuild, so a toggle shows after
				// notifyDataSetChanged.
				if (goodsItem.isCheck)
					((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_check)).setImageResource(R.drawable.cart_checkbox_true);
				else{
					((ImageView)ViewHolder.get(goodsView, R.id.activity_cart_goods_item_check)).setImageResource(R.drawable.cart_checkbox_false);
				}
				goodsContainer.addView(goodsView);
			}
			
			// Recomputes the total each time a store row is drawn, which keeps it in step after
			// each notifyDataSetChanged.
			activity.updateTotal();
			return convertView;
		}
	}
}
