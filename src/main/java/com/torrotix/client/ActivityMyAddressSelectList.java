/*
 * Shows the signed-in user's delivery addresses and lets them pick one, which is handed back to
 * the calling screen as JSON. Each onResume requests the list for the stored userinfoid. The
 * response listener parses it into addressList and refreshes StoreItemAdapter, which reads that
 * same field for its row count and rows. A long press opens a context menu whose three actions set
 * as default, delete or edit the address at the pressed row. The set-default and delete replies
 * change addressList in place rather than reloading it. addressList stays null until the first
 * reply arrives.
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

import com.android.volley.Response;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMyAddressSelectList extends FragmentActivity {
	private ListView listView;
	StoreItemAdapter adapter;
	/**
	 * Null until the first list reply is parsed. The adapter, the item click, the context menu
	 * actions and the add button all read it, and getCount treats null as zero rows.
	 */
	ListRet<AddressInfo> addressList;
	ArrayList<HashMap<String, Object>> items= new ArrayList<HashMap<String, Object>>();
	/*获取当前用户的收货地址*/
	private void loadAddressList() {
		// Only the userinfoid kept in PreferencesConfig is sent, so the list shown is whatever the
		// server holds for that id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance()
				.get("userinfoid"));
		new RequestWithProcess(ActivityMyAddressSelectList.this,
				"",
				Define.NetworkPrefix
						+ "/receiveaddress/findlistbyuserinfo.do", params,
				new AddressListResponseListener(ActivityMyAddressSelectList.this),
				new AddressListErrorListener(ActivityMyAddressSelectList.this));
	}
	private void initViews(){
		findViewById(R.id.bar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView=(ListView)findViewById(R.id.listview_my_address);
		 // The adapter is attached before any data exists; it reports zero rows until addressList
		 // is filled.
		 adapter=new StoreItemAdapter(ActivityMyAddressSelectList.this,ActivityMyAddressSelectList.this);
		 listView.setAdapter(adapter);
		// Taps return the chosen address. Long presses go through the context menu built below and
		// are handled by onContextItemSelected.
		listView.setOnItemClickListener(new AddressItemClickListener(ActivityMyAddressSelectList.this));
		listView.setOnCreateContextMenuListener(new AddressContextMenuCreator(ActivityMyAddressSelectList.this));
		Button addAddressButton=(Button)findViewById(R.id.add_address);
		addAddressButton.setOnClickListener(new AddAddressClickListener(ActivityMyAddressSelectList.this));
	}
	//================================inner class
	
	private class AddressListResponseListener implements Response.Listener<String> {
	AddressListResponseListener(ActivityMyAddressSelectList activity){this.activity=activity;}
		@Override
		public void onResponse(String response) {
			 // A TypeToken subclass keeps the generic ListRet<AddressInfo> type for Gson; a plain
			 // class literal would lose the element type of obj.
			 Type listType = new TypeToken<ListRet<AddressInfo>>() {}.getType();
			// Replacing the whole field and then notifying the adapter is what makes the list show
			// fresh data after each onResume.
			activity.addressList= new Gson().fromJson(response, listType);
			 activity.adapter.notifyDataSetChanged();
		}
		ActivityMyAddressSelectList activity;
	}
	
	static private class AddressListErrorListener implements Response.ErrorListener {
	AddressListErrorListener(ActivityMyAddressSelectList activity){this.activity=activity;}
		/**
		 * On failure nothing changes, so addressList keeps its previous value and the list keeps
		 * showing the last loaded rows, or none.
		 */
		@Override
		public void onErrorResponse(VolleyError error) {
		}
		ActivityMyAddressSelectList activity;
	}
	
	 class AddressItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The ListView position indexes addressList.obj directly, since the adapter draws the
			// rows in list order with nothing in between.
			AddressInfo result=activity.addressList.obj.get(position);
			
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			// The address travels as a JSON string under address_result, so the caller has to
			// parse it back into AddressInfo with Gson.
			bundle.putString("address_result", new Gson().toJson(result));
			intent.putExtras(bundle);
			// This result code marks that an address was picked; leaving through the back button
			// finishes without setting it.
			activity.setResult(Define.ActivityMyAddressSelectList_Select, intent);
			activity.finish();
		}
		AddressItemClickListener(ActivityMyAddressSelectList activity){this.activity=activity;}
		ActivityMyAddressSelectList activity;
	}
	
	private class AddressContextMenuCreator implements OnCreateContextMenuListener {
	AddressContextMenuCreator(ActivityMyAddressSelectList activity){this.activity=activity;}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// Item ids 0, 1 and 2 are the values onContextItemSelected switches on, so changing an
			// id here means changing its case there too.
			menu.add(0, 0, 0, "设为默认");
			menu.add(0, 1, 0, "删除");
			menu.add(0, 2, 0, "编辑");
		}
		ActivityMyAddressSelectList activity;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 // For a ListView context menu the menu info is an AdapterContextMenuInfo, and its
		 // position is the long-pressed row.
		 AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()){
		case 0:
			AddressInfo addressInfo=addressList.obj.get(menuInfo.position);
			Map<String, String> params = new HashMap<String, String>();
			// Only this address id is sent; the other rows are marked non-default locally when the
			// reply arrives.
			params.put("receiveaddressid", addressInfo.receiveaddressid);
			new RequestWithProcess(ActivityMyAddressSelectList.this,
					"",
					Define.NetworkPrefix
							+ "/receiveaddress/moddefault.do", params,
					new SetDefaultResponseListener(ActivityMyAddressSelectList.this,menuInfo),
					new SetDefaultErrorListener(ActivityMyAddressSelectList.this));
			break;
		case 1:
			AddressInfo deleteInfo=addressList.obj.get(menuInfo.position);
			Map<String, String> deleteParams = new HashMap<String, String>();
			deleteParams.put("receiveaddressid", deleteInfo.receiveaddressid);
			new RequestWithProcess(ActivityMyAddressSelectList.this,
					"",
					Define.NetworkPrefix
							+ "/receiveaddress/del.do", deleteParams,
					new DeleteResponseListener(ActivityMyAddressSelectList.this,menuInfo),
					new DeleteErrorListener(ActivityMyAddressSelectList.this));
			break;
		case 2:
			// Editing opens ActivityAddress with this address's fields copied into the intent;
			// when this screen comes back, onResume reloads the list.
			AddressInfo editInfo=addressList.obj.get(menuInfo.position);
			Intent intent=new Intent(this,ActivityAddress.class);
			Utility.getInstance().addPropertyToIntent(editInfo, intent);
			startActivity(intent);
			break;
		default:
			break;
		}
		// Every case ends here and returns the superclass result rather than returning true
		// itself.
		return super.onContextItemSelected(item);
	}
	
	private class SetDefaultResponseListener implements Response.Listener<String> {
	private final AdapterContextMenuInfo menuInfo;
		public SetDefaultResponseListener(ActivityMyAddressSelectList activity,AdapterContextMenuInfo menuInfo) {
			this.activity=activity;
			this.menuInfo=menuInfo;
		}
		@Override
		public void onResponse(String response) {
			//根据menuInfo更改背景颜色和字体色
			for(int i=0;i<activity.addressList.obj.size();i++){
				// Exactly one row ends up with isdefault "1". For example, with three addresses
				// and position 1, the flags become "0", "1", "0", and getView highlights only the
				// middle row.
				if(i==menuInfo.position)
					activity.addressList.obj.get(i).isdefault="1";
				else
					activity.addressList.obj.get(i).isdefault="0";
			}
			activity.adapter.notifyDataSetChanged();
		}
		ActivityMyAddressSelectList activity;
	}
	
	private class SetDefaultErrorListener implements Response.ErrorListener {
		public SetDefaultErrorListener(ActivityMyAddressSelectList activity) {
			this.activity=activity;
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			
		}
		ActivityMyAddressSelectList activity;
	}
	
	private class DeleteResponseListener implements Response.Listener<String> {
	private final AdapterContextMenuInfo menuInfo;
		public DeleteResponseListener(ActivityMyAddressSelectList activity,AdapterContextMenuInfo menuInfo) {
			this.activity=activity;
			this.menuInfo=menuInfo;
		}
		@Override
		public void onResponse(String response) {
			// The row is removed locally by the position saved at the long press, with no reload.
			// The next onResume replaces the whole list with the server's copy.
			activity.addressList.obj.remove(menuInfo.position);
			activity.adapter.notifyDataSetChanged();
		}
		ActivityMyAddressSelectList activity;
	}
	
	private class DeleteErrorListener implements Response.ErrorListener {
		public DeleteErrorListener(ActivityMyAddressSelectList activity) {
			this.activity=activity;
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			
		}
		ActivityMyAddressSelectList activity;
	}
	static private class AddAddressClickListener implements OnClickListener{
	AddAddressClickListener(ActivityMyAddressSelectList activity){this.activity=activity;}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(activity,ActivityAddAddress.class);
			// Sends "y" only when the loaded list is empty, otherwise "n", so that before the list has come
			// (or when it failed to load) the add screen asks whether the new address is the default.
			intent.putExtra("default",activity.addressList!=null&&activity.addressList.obj.size()==0?"y":"n");
			activity.startActivity(intent);
		}
		ActivityMyAddressSelectList activity;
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
		// Loading here rather than in onCreate refreshes the list each time the screen returns,
		// for example after adding or editing an address.
		loadAddressList();
	}

	public class StoreItemAdapter extends BaseAdapter{

		public StoreItemAdapter(ActivityMyAddressSelectList activity,Context context){this.activity=activity;mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);}
		ActivityMyAddressSelectList activity;
		private LayoutInflater mInflater;
		@Override
		public int getCount() {
			// A null addressList means no reply has come yet, so zero rows are drawn and getView
			// is never asked for a position.
			return activity.addressList==null?0:activity.addressList.obj.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the AddressInfo; code in this file reads
			// addressList.obj directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so every text and color below has to be set on
			// each call to overwrite the previous row's state.
			if(convertView==null)
				convertView = mInflater.inflate(R.layout.address_item,null);
			AddressInfo item=activity.addressList.obj.get(position);
			TextView name = ViewHolder.get(convertView, R.id.address_people_label);
			TextView cellphone = ViewHolder.get(convertView, R.id.address_cellphone);
			TextView address = ViewHolder.get(convertView, R.id.address_label);
			name.setText(item.receivename);
			cellphone.setText(item.telphone);
			// For example, province A, city B, district C and street D are shown as "A B C D".
			address.setText(item.province+" "+item.city+" "+item.district+" "+item.address);
			RelativeLayout itemLayout=ViewHolder.get(convertView, R.id.address_item);
			// isdefault must be non-null, since equals is called on it. "1" draws the 0xff34495E
			// background with white text, and any other value swaps the two colors.
			if(item.isdefault.equals("1")){
				itemLayout.setBackgroundColor(0xff34495E);
				name.setTextColor(Color.WHITE);
				cellphone.setTextColor(Color.WHITE);
				address.setTextColor(Color.WHITE);
			}
				
			else{
				itemLayout.setBackgroundColor(Color.WHITE);
				name.setTextColor(0xff34495E);
				cellphone.setTextColor(0xff34495E);
				address.setTextColor(0xff34495E);
			}
			return convertView;
		}
		
	}
}
