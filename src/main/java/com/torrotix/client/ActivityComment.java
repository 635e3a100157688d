/*
 * Lets a user grade an order with one to five stars and give each purchased item a good, middle or
 * bad rate plus optional text, then posts everything to the server. The item list arrives as JSON
 * in the "goodsinfolist" intent extra and Gson turns it into GoodsinfoList objects.
 * StoreItemAdapter draws one row per item, keeps each row view in itemViews and writes the rate
 * tapped in a row straight into that row's GoodsinfoList object. submitComment later reads the
 * rates from those objects and the typed text from the kept rows. onCreate must set the layout
 * before initViews, because every view lookup uses findViewById.
 */
package com.torrotix.client;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.torrotix.model.StoreGoods;
import com.torrotix.utility.Define;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityComment extends FragmentActivity {
    
    private ListView listView;
    
    /**
     * Parsed in initViews. If the extra is absent Gson yields null, and getCount then reports 0
     * rows, so nothing is drawn or sent.
     */
    List<GoodsinfoList> goodsInfoList;
    
    /**
     * Keyed by adapter position. Each row is inflated once and never recycled, so its EditText
     * keeps what was typed and submitComment can read it after the row scrolls away.
     */
    Map<Integer,View> itemViews;
    
    StoreItemAdapter storeItemAdapter;
    
    /**
     * Order-level star grade from 1 to 5. It starts at 5 in initViews and is sent as "grade".
     */
    int rating;
    
    /**
     * Adapter position of the comment box last touched, or -1 before any touch. getView uses it to
     * decide which box regains focus when rows are rebuilt.
     */
    int selectedPosition=-1;
    
    private void initViews(){
        initTitleBar("评论");
        itemViews = new HashMap<Integer, View>();
        listView = (ListView)findViewById(R.id.activity_comment_listview);
        // The TypeToken subclass keeps the generic element type, so Gson builds GoodsinfoList
        // objects instead of untyped maps.
        goodsInfoList = new Gson().fromJson(getIntent().getStringExtra("goodsinfolist"), new TypeToken<ArrayList<GoodsinfoList>>(){}.getType());
        storeItemAdapter = new StoreItemAdapter(this);
        listView.setAdapter(storeItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position ,long id) {
                
            }
         }); 
        
        final ImageView star1 = (ImageView)findViewById(R.id.activity_comment_rate_order_star1);
        final ImageView star2 = (ImageView)findViewById(R.id.activity_comment_rate_order_star2);
        final ImageView star3 = (ImageView)findViewById(R.id.activity_comment_rate_order_star3);
        final ImageView star4 = (ImageView)findViewById(R.id.activity_comment_rate_order_star4);
        final ImageView star5 = (ImageView)findViewById(R.id.activity_comment_rate_order_star5);
        // All five stars start lit, which matches the default rating of 5 set below.
        star1.setImageResource(R.drawable.rate_star_new);
        star2.setImageResource(R.drawable.rate_star_new);
        star3.setImageResource(R.drawable.rate_star_new);
        star4.setImageResource(R.drawable.rate_star_new);
        star5.setImageResource(R.drawable.rate_star_new);
        rating = 5;
        // Each star listener lights every star up to and including itself and dims the rest.
        // Tapping star 3, for example, lights stars 1 to 3, dims 4 and 5 and sets rating to 3.
        star1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.rate_star_new);
                star2.setImageResource(R.drawable.rate_unstar_new);
                star3.setImageResource(R.drawable.rate_unstar_new);
                star4.setImageResource(R.drawable.rate_unstar_new);
                star5.setImageResource(R.drawable.rate_unstar_new);
                rating = 1;
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.rate_star_new);
                star2.setImageResource(R.drawable.rate_star_new);
                star3.setImageResource(R.drawable.rate_unstar_new);
                star4.setImageResource(R.drawable.rate_unstar_new);
                star5.setImageResource(R.drawable.rate_unstar_new);
                rating = 2;
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.rate_star_new);
                star2.setImageResource(R.drawable.rate_star_new);
                star3.setImageResource(R.drawable.rate_star_new);
                star4.setImageResource(R.drawable.rate_unstar_new);
                star5.setImageResource(R.drawable.rate_unstar_new);
                rating = 3;
            }
        });
        star4.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.rate_star_new);
                star2.setImageResource(R.drawable.rate_star_new);
                star3.setImageResource(R.drawable.rate_star_new);
                star4.setImageResource(R.drawable.rate_star_new);
                star5.setImageResource(R.drawable.rate_unstar_new);
                rating = 4;
            }
        });     
        star5.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.rate_star_new);
                star2.setImageResource(R.drawable.rate_star_new);
                star3.setImageResource(R.drawable.rate_star_new);
                star4.setImageResource(R.drawable.rate_star_new);
                star5.setImageResource(R.drawable.rate_star_new);
                rating = 5;
            }
        });
        
        // Nothing stops repeated taps, so each tap builds and sends a new request.
        findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               submitComment();
            }
        });
    }
    
    /**
     * Wires the back button to finish the activity and shows the given title text.
     */
    private void initTitleBar(String titleName){      
        findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); 
            }
        });
        TextView barTitle = (TextView) findViewById(R.id.bar_title);
        barTitle.setText(titleName);
    }
    
    public class StoreItemAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        
        public StoreItemAdapter(Context context){ 
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        }
        
        @Override
        public int getCount() {
            // Guards against a null list when the intent carried no JSON.
            return goodsInfoList == null ? 0:goodsInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the GoodsinfoList entry, so callers of getItem get
            // an Integer.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            // The recycled itemView from the ListView is ignored. A recycled view would carry
            // another row's typed text, so the view cached for this position is reused or a new
            // one is inflated.
            View v = itemViews.get(position);            
            if(v == null){
               v = mInflater.inflate(R.layout.activity_comment_item, null); 
               itemViews.put(position, v); 
            }
            final GoodsinfoList goodsInfo = goodsInfoList.get(position);
            ImageView goodsImage = ViewHolder.get(v, R.id.order_goods_image); 
            // The image URL is Define.ImagePrefix followed by the item's picture path, and both
            // target dimensions are 96 passed through SizeCast.
            UniversalImage.getInstance().display(Define.ImagePrefix + goodsInfo.goodstitlepicurl, goodsImage,new ImageSize(SizeCast.getInstance().cast(96),SizeCast.getInstance().cast(96)));
            TextView goodsName = ViewHolder.get(v, R.id.order_goods_title);    
            goodsName.setText(goodsInfo.goodsname);
            TextView goodsPrice = ViewHolder.get(v, R.id.order_goods_price);  
            goodsPrice.setText("￥"+goodsInfo.storegoods.storeprice);
            TextView goodsCount = ViewHolder.get(v, R.id.order_goods_count);
            goodsCount.setText("x"+goodsInfo.purchasecount);
            EditText commentEdit = ViewHolder.get(v, R.id.activity_comment_item_comment_edit);
            
            /* setOnTouchListener里的ontouch必须返回false()，否则其他监听事件无法响应而导致listview中的item不能选中而不能取消选中*/
            commentEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift records the row, so a touch that starts here but is
                    // cancelled does not move focus.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        selectedPosition=position;
                    }
                    return false;
                }
            });          
            // Focus is cleared on every rebuilt row, and only the row in selectedPosition asks for
            // it back. If the user last touched row 2's box, a later rebuild refocuses row 2 and
            // puts the cursor after its last character.
            commentEdit.clearFocus();
            // give focus back to the comment box that was last touched
            if(selectedPosition!=-1){
                if(selectedPosition==position){
                    commentEdit.requestFocus();
                    commentEdit.setSelection(commentEdit.getText().length());
                }
            }
            
            final TextView goodComment = ViewHolder.get(v, R.id.activity_comment_item_good_comment);
            final TextView middleComment = ViewHolder.get(v, R.id.activity_comment_item_middle_comment);
            final TextView badComment = ViewHolder.get(v, R.id.activity_comment_item_bad_comment);
            
            // A missing rate is shown as good and stored as "1", so any row drawn at least once
            // always holds a rate. A value other than "1", "2" or "3" leaves both the tag styles
            // and the value as they are.
            if(goodsInfo.goodsrate == null){
                goodComment.setBackgroundColor(0xffe67e22);
                goodComment.setTextColor(Color.WHITE);
                middleComment.setBackgroundColor(Color.WHITE);
                middleComment.setTextColor(0xff34495e);
                badComment.setBackgroundColor(Color.WHITE);
                badComment.setTextColor(0xff34495e); 
                goodsInfo.goodsrate = "1";
            }else{
                if(goodsInfo.goodsrate.equals("1")){
                    goodComment.setBackgroundColor(0xffe67e22);
                    goodComment.setTextColor(Color.WHITE);
                    middleComment.setBackgroundColor(Color.WHITE);
                    middleComment.setTextColor(0xff34495e);
                    badComment.setBackgroundColor(Color.WHITE);
                    badComment.setTextColor(0xff34495e); 
                    goodsInfo.goodsrate = "1";
                }else if(goodsInfo.goodsrate.equals("2")){
                    goodComment.setBackgroundColor(Color.WHITE);
                    goodComment.setTextColor(0xff34495e);
                    middleComment.setBackgroundColor(0xffe67e22);
                    middleComment.setTextColor(Color.WHITE);
                    badComment.setBackgroundColor(Color.WHITE);
                    badComment.setTextColor(0xff34495e); 
                    goodsInfo.goodsrate = "2";
                }else if(goodsInfo.goodsrate.equals("3")){
                    goodComment.setBackgroundColor(Color.WHITE);
                    goodComment.setTextColor(0xff34495e);
                    middleComment.setBackgroundColor(Color.WHITE);
                    middleComment.setTextColor(0xff34495e);
                    badComment.setBackgroundColor(0xffe67e22);
                    badComment.setTextColor(Color.WHITE); 
                    goodsInfo.goodsrate = "3";
                }      
            }
            
              
            // The three listeners are bound again on each getView call and capture this row's
            // goodsInfo, so a tap changes the data object, which outlives any rebuild. The chosen
            // tag gets an orange background with white text, the other two a white background with
            // dark text.
            goodComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goodComment.setBackgroundColor(0xffe67e22);
                    goodComment.setTextColor(Color.WHITE);
                    middleComment.setBackgroundColor(Color.WHITE);
                    middleComment.setTextColor(0xff34495e);
                    badComment.setBackgroundColor(Color.WHITE);
                    badComment.setTextColor(0xff34495e); 
                    goodsInfo.goodsrate = "1";
                }
            });
            middleComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goodComment.setBackgroundColor(Color.WHITE);
                    goodComment.setTextColor(0xff34495e);
                    middleComment.setBackgroundColor(0xffe67e22);
                    middleComment.setTextColor(Color.WHITE);
                    badComment.setBackgroundColor(Color.WHITE);
                    badComment.setTextColor(0xff34495e); 
                    goodsInfo.goodsrate = "2";
                }
            });
            badComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goodComment.setBackgroundColor(Color.WHITE);
                    goodComment.setTextColor(0xff34495e);
                    middleComment.setBackgroundColor(Color.WHITE);
                    middleComment.setTextColor(0xff34495e);
                    badComment.setBackgroundColor(0xffe67e22);
                    badComment.setTextColor(Color.WHITE); 
                    goodsInfo.goodsrate = "3";
                }
            });
            
            return v;
        }  
    }
    
    /**
     * Gson fills these public fields by name, so each name must match a key in the incoming JSON.
     * goodsrate holds "1", "2" or "3" for good, middle or bad.
     */
    public class GoodsinfoList{
        public String goodsrate;
        public String goodsinfoid;
        public StoreGoods storegoods;
        public String goodsname;
        public String goodstitlepicurl;
        public String purchasecount;
        
    }
    
    /**
     * Gson writes one object per item with these field names as keys, and the resulting array
     * becomes the storegoodsJson parameter.
     */
    public class StoregoodsJson{
        public String storegoodsid;
        public String goodandbad;
        public String criticism;
    }
    
    //发布评论
    final void submitComment(){
        // Sends one entry per adapter row, in list order, together with the order id and the star
        // grade.
        String url = Define.NetworkPrefix + "/orderinfo/grade.do";
        List<StoregoodsJson> storegoodsJsonList = new ArrayList<StoregoodsJson>();
        // Every goods row is sent. A row that getView has not built yet (never scrolled to) has
        // no view in itemViews, so it goes with the good rate it would show and no comment text.
        for(int i=0;i<storeItemAdapter.getCount();i++){
            View v = itemViews.get(i);
            GoodsinfoList goods = goodsInfoList.get(i);
            StoregoodsJson sj = new StoregoodsJson();
            // Each item needs a non-null storegoods, since its id is read here without a check.
            sj.storegoodsid = goods.storegoods.storegoodsid;
            sj.goodandbad = goods.goodsrate == null ? "1" : goods.goodsrate;
            // The EditText is found through the row view kept in itemViews, so text typed in a row
            // that has since scrolled away is still read.
            sj.criticism = v == null ? "" : ((EditText)ViewHolder.get(v, R.id.activity_comment_item_comment_edit)).getText().toString();
            storegoodsJsonList.add(sj);
        }
        Map<String,String> param=new HashMap<String,String>();
        // The order id comes from the "orderinfoid" extra, which the caller must supply alongside
        // the goods list.
        param.put("orderinfoid",getIntent().getStringExtra("orderinfoid"));
        param.put("grade", rating+"");
        // For two items rated good and bad, the value looks like
        // [{"storegoodsid":"a","goodandbad":"1","criticism":"fine"},{"storegoodsid":"b","goodandbad":"3","criticism":""}].
        param.put("storegoodsJson",new Gson().toJson(storegoodsJsonList));
        new RequestWithProcess(this,"", url,param,new Response.Listener<String>(){ 
            
            @Override 
            public void onResponse(String response) { 
                // Result code 100 tells the calling screen the grade was accepted before this
                // screen closes.
                setResult(100);
                finish();
            } 
            
        }, 
        new Response.ErrorListener() { 
            
            @Override 
            public void onErrorResponse(VolleyError error) { 
            
            } 
        }); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, or every findViewById there returns null.
        setContentView(R.layout.activity_comment);
        initViews();
    }
    
}
