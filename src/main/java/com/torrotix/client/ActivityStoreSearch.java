/*
 * A store-scoped goods search screen. With the box empty it lists past keywords; once text is
 * typed it asks the server for completions on every change and lists those. Tapping a row or the
 * search button records the keyword and opens a goods list for the store. The fields
 * showingHistory, history and searchResult are shared by the text watcher, the click handler and
 * StoreItemAdapter, which must all read the same list for a given mode so that row positions line
 * up.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.GoodsInfo;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreGoods;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.ViewHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityStoreSearch extends FragmentActivity {
	private ListView listView;

	StoreItemAdapter adapter;
	/**
	 * Past keywords in the order they were first searched. searchGoods adds a keyword only if it
	 * is not already present, so the list holds no duplicates. It is mirrored as a JSON array
	 * under the preference key "storesearchhistory".
	 */
	List<String> history;
	/**
	 * Selects which list the adapter and the row click read. It is true while the box is empty and
	 * false once text is present.
	 */
	Boolean showingHistory;
	EditText searchEdit;
	
	/**
	 * The last accepted suggestion reply. It is null until the first one arrives and is kept when
	 * the box is cleared, so typing again first shows the old suggestions.
	 */
	ListRet<GoodsInfo> searchResult;

	TextView clearHistoryView;
	
	private void initBackButton() {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	/**
	 * Called on every text change. Each response for the text still in the box replaces
	 * searchResult whole and redraws the list. Errors, answers without a list and answers for older
	 * text are ignored, so the previous suggestions stay on screen.
	 */
	final void requestSuggestions(final String goodsname) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("goodsname", goodsname);
		new RequestNoProcess(Define.NetworkPrefix + "/goodsinfo/completekeyword.do", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
				        Gson gson = new Gson();
				        ListRet<GoodsInfo> result = gson.fromJson(response, new TypeToken<ListRet<GoodsInfo>>(){}.getType());
				        if (result == null || result.obj == null || !goodsname.equals(searchEdit.getText().toString())) {
				        	return;
				        }
				        searchResult = result;
				        
				        adapter.notifyDataSetChanged();
					}
					
				},
				
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					
				}
				);
	}
	
	private void initViews() {
		initBackButton();
		
		showingHistory = true;
		
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        // A missing stored value makes Gson return null, and the check below turns that into an
        // empty list, so history is never null after this.
        history = gson.fromJson(PreferencesConfig.getInstance().get("storesearchhistory"), listType);
        if (history == null) {
        	history = new ArrayList<String>();
        }
        
		listView = (ListView) findViewById(R.id.activity_main_search_listview);
		
		adapter = new StoreItemAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				String keyword;
				// This mirrors getCount. In history mode, or before any suggestions exist,
				// positions index history; otherwise they index the suggestion list.
				if (showingHistory || searchResult == null) {
					keyword = history.get(position);
				} else {
					keyword = searchResult.obj.get(position).goodsname;
				}
				
				searchGoods(keyword);
			}
		});
		
		clearHistoryView = (TextView) findViewById(R.id.activity_main_search_clear_history);
		clearHistoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the list and its stored copy, as ActivityMainSearch does.
				history.clear();
				PreferencesConfig.getInstance().put("storesearchhistory", new Gson().toJson(history));
				
				adapter.notifyDataSetChanged();
			}
			
		});
		
		searchEdit = (EditText) findViewById(R.id.actionbar_search_edit);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty box means history mode with the clear link shown. Otherwise the list is
				// redrawn at once, with the previous suggestions or none, and a fresh request
				// follows for the current text.
				if (searchEdit.getText().toString().isEmpty()) {
					clearHistoryView.setVisibility(View.VISIBLE);
					showingHistory = true;
					
					adapter.notifyDataSetChanged();
				} else {
					clearHistoryView.setVisibility(View.GONE);
					showingHistory = false;
					
					adapter.notifyDataSetChanged();
					requestSuggestions(searchEdit.getText().toString());
				}
			}
			
		});

		ImageView btnDel = (ImageView) findViewById(R.id.actionbar_search_del);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, which switches the list back to history.
				searchEdit.setText("");
			}
			
		});
		
		findViewById(R.id.actionbar_search_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty box is ignored, so no blank keyword reaches history.
				if (!searchEdit.getText().toString().isEmpty()) {
					searchGoods(searchEdit.getText().toString());
				}
			}
			
		});
	}
	
	final void searchGoods(String goodsname) {
		// A repeated keyword keeps its first position and is not saved again. A new one is
		// appended and the whole list is written back at once.
		if (!history.contains(goodsname)) {
			history.add(goodsname);
			
	        Gson gson = new Gson();
	        String json = gson.toJson(history);
	        PreferencesConfig.getInstance().put("storesearchhistory", json);
		}

		// key and key1 carry the names under which the two search values are also stored.
		// storeinfoid is passed on from this screen's own launch intent and is null if that intent
		// lacked it.
		Intent intent = new Intent(this, ActivityCategoryGoodsList_New.class);
		
		intent.putExtra("url", Define.NetworkPrefix + "/storegoods/findlistforstore.do");
		
		intent.putExtra("key", "goodsname");
		intent.putExtra("goodsname", goodsname);
		
		intent.putExtra("key1", "storeinfoid");
		intent.putExtra("storeinfoid", getIntent().getStringExtra("storeinfoid"));
		
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_search);
		
		// Must run after setContentView, because initViews looks up views in this layout.
		initViews();
	}

	public class StoreItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;


		public StoreItemAdapter(Context context){

			mInflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (showingHistory) {
				return history.size();
			} else {
				return searchResult == null ? 0 : searchResult.obj.size();
			}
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
		public View getView( final int position, View convertView,
				ViewGroup parent) {
			// Rows are recycled. A new row is inflated only when the list has none to reuse.
			if(convertView==null){
				
				convertView = mInflater.inflate(R.layout.activity_main_search_item, null);

			}

			String keyword;
			if (showingHistory) {
				keyword = history.get(position);
			} else {
				// Shows an empty row if suggestion mode has no reply yet. That case cannot arise,
				// because getCount reports 0 then.
				keyword = (searchResult == null) ? "" : searchResult.obj.get(position).goodsname;
			}
			
			TextView textView = ((TextView) ViewHolder.get(convertView, R.id.activity_main_search_item_text));
			textView.setText(keyword);
			
			return convertView;
		}
	}
	
	public class GoodsNetworkObj {
		public StoreGoods storegoods;
	}
	
}
