/*
 * Shows the user's messages in a list that reloads from the header and loads further pages from
 * the footer. Each pull sets pageNo and calls requestMessages, which sends the page number, the
 * page size and the current time to the message list service. The parsed messages are appended to
 * messageList, which the adapter reads through its fragment reference. When a request fails or
 * returns no list, pageNo is recomputed from the number of messages already shown, so the next
 * pull asks again for the page that did not arrive. The first refresh starts 200 ms after
 * onActivityCreated.
 */
package com.torrotix.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torrotix.model.ListRet;
import com.torrotix.model.Message;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMyMessages extends Fragment {   
	
	PullToRefreshListView listView; 	 
    StoreItemAdapter messageAdapter;
	/**
	 * Holds the last parsed answer; only its obj list is read.
	 */
	ListRet<Message> response ; 
	List<Message> messageList;
	ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();	 
	 
	/**
	 * The rollback formula below counts each earlier page as holding this many messages.
	 */
	private int pageSize =15;
	/**
	 * 0 until the first pull; the first page is 1.
	 */
	int pageNo=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		return inflater.inflate(R.layout.fragment_my_messages, null); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setRefreshing(true);
			}
		}, 200);
	}
	final void requestMessages(){  
		 
		Map<String,String> map =new HashMap<String,String>(); 
		map.put("pageNo",String.valueOf(pageNo)); 
		map.put("pageSize",String.valueOf(pageSize));  
		// The current local time is sent with a 24-hour clock, since HH runs from 00 to 23.
		SimpleDateFormat   sDateFormat  =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		String  date  =  sDateFormat.format(Calendar.getInstance().getTime());   
		map.put("senddatestr",date);    
		new RequestNoProcess(Define.NetworkPrefix+"/message/findlistforpage.do",map,
        new Response.Listener<String>() {
	        @Override
			public void onResponse(String result) { 
				 response = new Gson().fromJson(result, new TypeToken<ListRet<Message>>() {}.getType());
				 // a "fail" answer has no list: like a failed request, the page is not counted
				 if(response.obj==null){
					 // This is a ceiling division: with 15 per page, 31 shown messages give
					 // (31+14)/15 = 3, and none shown give 0.
					 pageNo=(messageList.size()+pageSize-1)/pageSize;
					 listView.onRefreshComplete();
					 return;
				 }
				 // A header pull starts from an empty list, so reloaded messages are not doubled.
				 if(pageNo==1){
					 messageList.clear();
				 }
				 // response.obj is the page's list; it is copied into messageList in order.
				 for (Message message:response.obj  ) {
					   messageList.add(message);
		          } 
				 listView.onRefreshComplete();
				 messageAdapter.notifyDataSetChanged();	
           } 
        },
        new Response.ErrorListener() {
             @Override
			public void onErrorResponse(VolleyError error) { 
				// the page is not counted: the number goes back to the pages shown, so the next pull asks for it again
				pageNo=(messageList.size()+pageSize-1)/pageSize;
				listView.onRefreshComplete();
            }
        });
	}
	
	private void initViews() {   
		
		messageList = new ArrayList<Message>();
	  
		// Found through the activity, so the list must be in the layout that onCreateView inflated
		// and that is attached by now.
		listView = (PullToRefreshListView)getActivity().findViewById(R.id.fragment_message_listview);
        // Set a listener to be invoked when the list should be refreshed.
        listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull restarts at page 1, and a footer pull asks for the page after the
                // last one requested.
                if(listView.isHeaderShown()){
                	pageNo=1;
                }
                else{ 
                	pageNo++;
                }
        		requestMessages();
            }
        });
 
		ListView actualListView = listView.getRefreshableView();
		
	  	// The adapter gets this fragment so it reads messageList directly; notifyDataSetChanged
	  	// after each answer redraws it.
	  	messageAdapter = new StoreItemAdapter(this,getActivity());
	    actualListView.setAdapter(messageAdapter); 
	    actualListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			} 
	    });
	} 
	
	
	public class StoreItemAdapter extends BaseAdapter {
	     FragmentMyMessages fragment;
         private LayoutInflater mInflater;
	     public StoreItemAdapter(FragmentMyMessages  fragment,Context context) {
	    	 super();
	    	 this.fragment=fragment;
	         mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     }
	
	     @Override
	     public int getCount() {
	         // Reports zero rows before initViews creates the list.
	         return fragment.messageList == null ? 0 : fragment.messageList.size();
	     }
	
	     @Override
	     public Object getItem(int i) {
	         return i;
	     }
	
	     @Override
	     public long getItemId(int i) {
	         return i;
	     }
	
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         if (convertView == null) {
	             convertView = mInflater.inflate(R.layout.fragment_my_message_item, null);
	         }
	
	         // Each row shows only the message's title and content.
	         Message item= fragment.messageList.get(position); 
	         
	         TextView titleText = ViewHolder.get(convertView, R.id.title);
	         titleText.setText(item.title);
	           
	         TextView contentText = ViewHolder.get(convertView, R.id.content);  
	         contentText.setText(item.content);
	         
	         return convertView;
	     }
     }
}
