/*
 * Shows the delivery addresses of the user whose id is stored in preferences, and lets that user
 * edit, add, delete or choose the default one. loadAddresses fetches the list on every onResume,
 * so changes made on the add or edit screens appear on return. Its reply replaces addressList,
 * which the adapter, the tap handler and the context menu all index by row position. Tapping a row
 * opens the edit screen with the address fields copied into the intent. A long press opens a
 * context menu whose item ids 0 and 1 choose between making the address default and deleting it.
 * The default address is drawn with swapped background and text colors.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.AddressInfo;
import com.torrotix.model.ListRet;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.Utility;
import com.torrotix.utility.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMyAddressList extends FragmentActivity {

	private ListView listView;
	StoreItemAdapter adapter;
	/**
	 * The last address reply, which is null until the first reply arrives. Row positions
	 * everywhere in this screen index its obj list.
	 */
	ListRet<AddressInfo> addressList;
	ArrayList<HashMap<String , Object>> addressItems = new ArrayList<HashMap<String , Object>>();
	public class StoreItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public StoreItemAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Returns zero rows before the first reply arrives.
			return addressList==null?0:addressList.obj.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				vi = mInflater.inflate(R.layout.address_item,
						null);
			}
			AddressInfo info = addressList.obj.get(position);
			TextView nameView = ViewHolder.get(vi, R.id.address_people_label);
			TextView phoneView = ViewHolder.get(vi, R.id.address_cellphone);
			TextView addressView = ViewHolder.get(vi, R.id.address_label);
			
			nameView.setText(info.receivename);
			phoneView.setText(info.telphone);
			addressView.setText(info.province+" "+info.city+" "+info.district+" "+info.address);
			
			RelativeLayout layout = ViewHolder.get(vi, R.id.address_item);
			// Both branches set the background and all text colors because rows are recycled.
			// Without the else branch, a reused row that showed the default address would keep its
			// dark background for an ordinary address.
			if(info.isdefault.equals("1")){
				layout.setBackgroundColor(0xFF34495E);
				nameView.setTextColor(Color.WHITE);
				phoneView.setTextColor(Color.WHITE);
				addressView.setTextColor(Color.WHITE);
			}
			else{
				layout.setBackgroundColor(Color.WHITE);
				
				nameView.setTextColor(0xFF34495E);
				phoneView.setTextColor(0xFF34495E);
				addressView.setTextColor(0xFF34495E);
			}
			return vi;
		}
	}

	/**
	 * Fetches the addresses for the stored user id and replaces the whole list on success, while
	 * errors leave the current list unchanged. The change handlers call it to refresh after the
	 * server has been updated.
	 */
	final void loadAddresses(){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(  ActivityMyAddressList.this,"",Define.NetworkPrefix+"/receiveaddress/findlistbyuserinfo.do",
				params, new Listener<String>() {
					@Override
					public void onResponse(String result) {
						addressList =new Gson().fromJson(result, new TypeToken<ListRet<AddressInfo>>(){}.getType());
						adapter.notifyDataSetChanged();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
		
					}
				});
	}
	private void initTitleBar(String title) {
		findViewById(R.id.bar_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((TextView) findViewById(R.id.bar_title)).setText(title);
	}
	
	private void initViews() {
		initTitleBar("我的收货地址");
		listView = (ListView)findViewById(R.id.listview_my_address);
		adapter = new StoreItemAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					AddressInfo info = addressList.obj.get(position);
					Intent intent = new Intent(ActivityMyAddressList.this,ActivityAddress.class);
					// Copies the chosen address's fields into the intent for the edit screen.
					Utility.getInstance().addPropertyToIntent(info, intent);
					startActivity(intent);
			}
		});
		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				// Item ids 0 and 1 here must match the cases in onContextItemSelected.
				menu.add(0, 0, 0, "设为默认");
				menu.add(0, 1, 0, "删除");
			}
		});
		
		Button addAddressButton = (Button)findViewById(R.id.add_address);
		addAddressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(ActivityMyAddressList.this,ActivityAddAddress.class);
					// the first address becomes the default one
					intent.putExtra("default", addressList == null || addressList.obj.size() ==0?"y":"n");
					startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is that of the row that was long-pressed when the menu opened.
		final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()){
		case 0:
			// Asks the server to make this address the default, then reloads so the highlight
			// moves to it. Nothing is changed locally beforehand.
			AddressInfo defaultInfo = addressList.obj.get(menuInfo.position); 
			Map<String,String> params = new HashMap<String,String>();
			params.put("receiveaddressid", defaultInfo.receiveaddressid);
			new RequestWithProcess(  ActivityMyAddressList.this,"",Define.NetworkPrefix+"/receiveaddress/moddefault.do",
					params, new Listener<String>() {
						@Override
						public void onResponse(String result) {
							loadAddresses();
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
			
						}
					});		
			break;
		case 1:
			final AddressInfo info = addressList.obj.get(menuInfo.position); 
			Map<String,String> deleteParams = new HashMap<String,String>();
			deleteParams.put("receiveaddressid", info.receiveaddressid);
			new RequestWithProcess(  ActivityMyAddressList.this,"",Define.NetworkPrefix+"/receiveaddress/del.do",
					deleteParams, new Listener<String>() {
						@Override
						public void onResponse(String result) {
							// Removes the row locally at the menu position, so the list updates
							// before the reload finishes. For example, deleting row 2 of 4 leaves
							// 3 rows.
							addressList.obj.remove(menuInfo.position);
							adapter.notifyDataSetChanged();
							// when the default address was deleted, the first remaining one becomes default
							if(info.isdefault.equals("1")&&addressList.obj.size()>0){
								// Uses the first row left after the removal. For example, with
								// rows A (default), B and C, deleting A makes B the default.
								Map<String,String> params = new HashMap<String,String>();
								params.put("receiveaddressid", addressList.obj.get(0).receiveaddressid);
								new RequestWithProcess(  ActivityMyAddressList.this,"",Define.NetworkPrefix+"/receiveaddress/moddefault.do",
										params, new Listener<String>() {
											@Override
											public void onResponse(String result) {
												loadAddresses();
											}
										}, new ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												Toast.makeText(ActivityMyAddressList.this, Define.networkErrMsg, Toast.LENGTH_SHORT).show();
											}
										});
							}
							// Reloads right away whether or not a new default was requested. When
							// one was requested, its own reply reloads again to show the moved
							// highlight.
							loadAddresses();
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(ActivityMyAddressList.this, Define.networkErrMsg, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_address_list);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate on first start, so the initial load happens here as
		// well.
		loadAddresses();
	}
}
