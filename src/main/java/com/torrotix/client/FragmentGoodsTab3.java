/*
 * Lists a goods item's comments page by page, with pull to refresh at both ends. A header pull
 * resets to page 1 and a footer pull moves to the next page. Either way, requestComments posts the
 * goods id from the fragment arguments with the page number and size, and appends the parsed
 * Commentinfo objects to commentList. The adapter reads commentList through its fragment
 * reference, so the two share one list. When nothing is listed, a single placeholder comment
 * stands in, and placeholderShown marks it so that the first real page replaces it.
 */
package com.torrotix.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//商品评论	
public class FragmentGoodsTab3 extends Fragment {  
	 
	PullToRefreshListView listView;
	/**
	 * Shared with the adapter. It is created in initViews and cleared only when page 1 arrives or
	 * the placeholder is replaced.
	 */
	List<Commentinfo> commentList ;
	/**
	 * True while commentList holds only the placeholder entry.
	 */
	Boolean placeholderShown;
	FragmentGoodsTab3ItemAdapter  commentAdapter;
	/**
	 * The page last asked for; 0 before the first request.
	 */
	int pageNo=0;
	private int pageSize;

	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_goods_tab3, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
		placeholderShown=false;
		pageSize=20;
		// Posted so the refresh starts after this lifecycle callback returns. Showing the
		// refreshing state runs the refresh listener, which sends the first request. A fragment
		// whose activity went meanwhile, e.g. on a rotation, loads nothing.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					listView.setRefreshing(true);
				}
			}
		}, 200);
	}
	
	public void refresh(){
	}
	
	private void initViews() {
		commentList = new ArrayList<Commentinfo>();
		
		listView = (PullToRefreshListView)getActivity().findViewById(R.id.fragment_goods_tab3_listview);
        // BOTH lets the header pull reload the list and the footer pull load more.
        listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after pages 1 and 2 a footer pull asks for page 3, while a header
                // pull goes back to 1, and that answer clears the list first.
                if(listView.isHeaderShown()){
                	pageNo=1;
                }
                else{ 
                	pageNo++;
                }
         		// The label shows the time of this pull in the device's abbreviated date and time
         		// form.
         		String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  
        		requestComments();
            }
        }); 
		
		ListView actualListView = listView.getRefreshableView();
		
	  	// The adapter gets this fragment so it reads commentList live; notifyDataSetChanged after
	  	// each answer redraws it.
	  	commentAdapter = new FragmentGoodsTab3ItemAdapter(this,getActivity());
	    actualListView.setAdapter(commentAdapter); 
	    actualListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				
			} 
	    });
	}
	
	
	final void requestComments(){ 
		// The arguments must carry "storegoodsid"; its value goes to the server unchanged.
		String storeGoodsId=getArguments().getString("storegoodsid"); 
		Map<String,String> map =new HashMap<String,String>();
		map.put("storegoodsid",storeGoodsId); 
		map.put("pageNo",String.valueOf(pageNo)); 
		map.put("pageSize",String.valueOf(pageSize));  
		// Both the response and the error callback end the refresh animation, so either outcome
		// frees the list for another pull.
		new  RequestNoProcess(  Define.NetworkPrefix+"/purchaseinfo/findlistforpage.do",map,
	        new Response.Listener<String>() {
	        	 @Override
				public void onResponse(String response) {
					// Gson puts the page's comments in obj; a null result, as from empty text,
					// falls into the placeholder branch below.
					ListRet<Commentinfo> commentRet = new Gson().fromJson(response, new TypeToken<ListRet<Commentinfo>>() {}.getType());
					// Page 1 replaces the list, so a header pull never duplicates comments.
					if(pageNo==1){
						commentList.clear();
					}
					// An empty page, or an answer without its list, adds the placeholder only when
					// nothing is listed, so an empty later page leaves the earlier comments in place.
					if(commentRet==null || commentRet.obj==null || commentRet.obj.isEmpty()){
						if(commentList.isEmpty()){
							placeholderShown=true;
							Commentinfo placeholder=new Commentinfo();
							placeholder.criticism="还没有人评论";
							commentList.add(placeholder);
						}
					}
					else {
						// The placeholder is dropped before real comments are added; for example,
						// an empty first answer followed by a page of 20 leaves 20 items, not 21.
						if(placeholderShown){
							commentList.clear();
							placeholderShown=false;
						}
						for (Commentinfo comment:commentRet.obj  ) {
							commentList.add(comment);
		                }
					} 
					listView.onRefreshComplete();
					commentAdapter.notifyDataSetChanged();
	            } 
	        },
	        new Response.ErrorListener() {
	             @Override
				public void onErrorResponse(VolleyError error) { 
	                 // A failed footer pull gives its page back, so the next pull asks for it again.
	                 if(!listView.isHeaderShown()){
	                	 pageNo--;
	                 }
	                 listView.onRefreshComplete();
	            }
	        }); 
	} 
	
	/**
	 * Draws rows from the fragment's commentList; getItem and getItemId both return the position
	 * itself.
	 */
	public class FragmentGoodsTab3ItemAdapter extends BaseAdapter {
		FragmentGoodsTab3 fragment;
        private LayoutInflater mInflater;
	     public FragmentGoodsTab3ItemAdapter(FragmentGoodsTab3 fragment,Context context) {
	    	 super();
	    	 this.fragment=fragment;
	         mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     }
	
	     @Override
	     public int getCount() {
	         return fragment.commentList.size();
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
	         // Rows are inflated once and then reused; ViewHolder.get finds the child views on the
	         // row.
	         if (convertView == null) {
	             convertView = mInflater.inflate(R.layout.fragment_goods_tab3_item, null);
	         }
	
	         Commentinfo item= fragment.commentList.get(position); 
	         
	         TextView nameText = (TextView)ViewHolder.get(convertView, R.id.fragment_goods_tab3_item_name);
	         if(item.userinfo!=null){
	             nameText.setText(item.userinfo.nickname);
	         }
	         else {
	             // Comments without a user, including the placeholder, show this fixed name.
	             nameText.setText("示例™宝贝");
			}	  
	         
	         TextView commentText = (TextView)ViewHolder.get(convertView, R.id.fragment_goods_tab3_item_content);
	         commentText.setText(item.criticism);
	         
	         TextView dateText = (TextView)ViewHolder.get(convertView, R.id.fragment_goods_tab3_item_time);
	         if(item.cridateStr!=null){
	        	 dateText.setText(item.cridateStr);
	         }
	         else {
	        	 dateText.setText("");
			}	
	         
	         ImageView image = (ImageView)ViewHolder.get(convertView, R.id.fragment_goods_tab3_item_image); 
		     // The avatar URL is the image prefix joined to the user's head picture path,
		     // requested at 120 units converted by SizeCast.
		     if(item.userinfo!=null){
		         UniversalImage.getInstance().display(Define.ImagePrefix+item.userinfo.headpicurl, image,new ImageSize(SizeCast.getInstance().cast(120),SizeCast.getInstance().cast(120)));
		     } 
		     else {
		         // A reused row is cleared so it does not keep the previous user's picture, and
		         // its tag is reset too.
		         image.setImageDrawable(null);
		         image.setTag(null);
		     }
	         return convertView;
	     }
     }
	

	/**
	 * Gson fills these public fields by name from each comment in the answer.
	 */
	public class Commentinfo  {
		 public String storegoodsid;
		 public String cridateStr;
		 public UserInfo userinfo;
		 
		 public String criticism;	
	}
}
