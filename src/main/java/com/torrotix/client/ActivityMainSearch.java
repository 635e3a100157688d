/*
 * Lets the user search goods by name. While the search box is empty, the list shows past searches
 * stored in preferences as a JSON string list; once text is typed, it shows name suggestions
 * fetched from the server for that text. The shared showHistory flag decides which of the two
 * sources the adapter reads and the row click handler picks from, so both always follow the same
 * mode. Picking a row or pressing the search button runs searchGoods, which records the keyword in
 * history and opens the goods list screen for it.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.GoodsInfo;
import com.torrotix.model.ListRet;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.ViewHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMainSearch extends FragmentActivity {

	private ListView listView;
	EditText searchEditText;
	/**
	 * The latest suggestion reply accepted for the current text. It stays null until the first one
	 * arrives, and the old value keeps being shown after the text changes until a newer reply
	 * replaces it.
	 */
	ListRet<GoodsInfo> goodsResult;
	/**
	 * Past keywords in the order they were first searched, without duplicates. They are loaded in
	 * initViews and written back under the searchhistory key on every change.
	 */
	List<String> searchHistory;
	StoreItemAdapter adapter;
	/**
	 * A boxed flag read by getCount and getView. It must be set before the adapter is attached,
	 * because unboxing a null here throws when the list first asks for its count.
	 */
	Boolean showHistory;
	TextView clearHistoryView;
	
	public class StoreItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public StoreItemAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Example: an empty box with three saved keywords gives 3 rows, and typed text before
			// any suggestion reply gives 0 rows.
			if(showHistory){
				return searchHistory.size();
			}
			else
				return goodsResult==null?0:goodsResult.obj.size();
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
				// Inflates only when no recycled row is given. Recycled rows get their text
				// overwritten below, so no earlier name stays on screen.
				vi = mInflater.inflate(R.layout.activity_main_search_item,
						null);
			}
			
			String name = "";
			if(showHistory)
				name = searchHistory.get(position);
			else
				name = goodsResult==null?"":goodsResult.obj.get(position).goodsname;
			TextView textView = (TextView)ViewHolder.get(vi, R.id.activity_main_search_item_text);
			textView.setText(name);
			return vi;
		}
	}
	private void initBackButton() {
		findViewById(R.id.bar_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	
	/**
	 * Sends the typed text to the completion endpoint. The keyword is captured so the reply can be
	 * compared with the box content when it arrives, since replies may return after further
	 * typing. Errors are dropped and the list keeps what it showed.
	 */
	final void fetchKeywordSuggestions(final String keyword){
		Map<String,String> params = new HashMap<String,String>();
		params.put("goodsname", keyword);
		new RequestNoProcess(  Define.NetworkPrefix+"/goodsinfo/completekeyword.do",
				params, new Listener<String>() {
					@Override
					public void onResponse(String result) {
						Gson gson = new Gson();
						// Each response for the text still in the box replaces the whole suggestion
						// list; answers without a list and answers for older text are ignored.
						ListRet<GoodsInfo> suggestions=gson.fromJson(result, new TypeToken<ListRet<GoodsInfo>>(){}.getType());
						if(suggestions==null||suggestions.obj==null||!keyword.equals(searchEditText.getText().toString())){
							return;
						}
						goodsResult=suggestions;
						adapter.notifyDataSetChanged();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
		
					}
				});
	}
	
	private void initViews() {
		initBackButton();
		// Set before the adapter is created and attached, so the first getCount sees history mode
		// instead of a null flag.
		showHistory=true;
		Gson gson = new Gson();
		
		Type type = new TypeToken<ArrayList<String>>(){}.getType();
		// Falls back to an empty list when the stored value parses to null, so later add, clear
		// and contains calls always have a list to work on.
		searchHistory = gson.fromJson(PreferencesConfig.getInstance().get("searchhistory"), type);
		if(searchHistory == null)
			searchHistory = new ArrayList<String>();
		listView = (ListView)findViewById(R.id.activity_main_search_listview);
		
		adapter = new StoreItemAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String goodsname = null;
				// pick from the same source the adapter is currently showing
				if(showHistory || goodsResult == null)
					goodsname = searchHistory.get(position);
				else
					goodsname = goodsResult.obj.get(position).goodsname;
				searchGoods(goodsname);
			}
		});
		
		clearHistoryView = (TextView)findViewById(R.id.activity_main_search_clear_history);
		clearHistoryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the list and stores the empty JSON array, so the next launch also starts
				// with no history.
				searchHistory.clear();
				Gson gson = new Gson();
				String historyJson = gson.toJson(searchHistory);
				PreferencesConfig.getInstance().put("searchhistory", historyJson);
				adapter.notifyDataSetChanged();
			}
		});
		searchEditText = (EditText)findViewById(R.id.actionbar_search_edit);
		searchEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the empty text set by the delete icon, so clearing
				// the box returns to history mode and shows the clear-history control again.
				if(searchEditText.getText().toString().isEmpty()){
					clearHistoryView.setVisibility(View.VISIBLE);
					showHistory=true;
					adapter.notifyDataSetChanged();
				}
				else{
					clearHistoryView.setVisibility(View.GONE);
					// Switches to suggestion mode before the request is sent. Until the reply
					// arrives, the list shows the previous suggestions, or no rows at first.
					showHistory=false;
					adapter.notifyDataSetChanged();
					fetchKeywordSuggestions(searchEditText.getText().toString());
				}
					
			}});
		
		ImageView del = (ImageView)findViewById(R.id.actionbar_search_del);
		del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		
		findViewById(R.id.actionbar_search_search).setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Empty text starts no search, so no blank keyword enters history.
				if(!searchEditText.getText().toString().isEmpty())
					searchGoods(searchEditText.getText().toString());
			}
		});
	}
	
	
	
	final void searchGoods(String keyword){
		// Uses an exact string match: a keyword already in history keeps its place and is not
		// saved again, while a new one is appended and the whole list is written back.
		if(!searchHistory.contains(keyword))
		{
			searchHistory.add(keyword);
			Gson gson = new Gson();
			String historyJson = gson.toJson(searchHistory);
			PreferencesConfig.getInstance().put("searchhistory", historyJson);
		}
		// Passes the endpoint, the parameter name and the keyword value to the goods list screen
		// as extras.
		Intent intent = new Intent(ActivityMainSearch.this,ActivityGoodsList_New.class); 
		intent.putExtra("key", "goodsname");
		intent.putExtra("url", Define.NetworkPrefix+"/goodsinfo/findlistforpage.do");
		intent.putExtra("goodsname", keyword);
		startActivity(intent);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up its views by id.
		setContentView(R.layout.activity_main_search);
		initViews();
	}
}
