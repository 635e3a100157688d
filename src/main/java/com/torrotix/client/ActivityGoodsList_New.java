/*
 * Shows a paged, two-column grid of store goods fetched from a URL that the launching intent
 * supplies, and opens a goods detail screen when an item is tapped. onCreate sets the layout and
 * calls initViews, which sets up the grid, the title bar and the listeners, then starts a refresh
 * after a short delay. Pull-up gestures, scroll-triggered loads and that first refresh all go
 * through the refresh listener into requestGoods. The shared field pageNo decides both which page
 * is asked for and whether the response replaces or extends the adapter's items.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.torrotix.model.ListRet;
import com.torrotix.model.StoreGoods;
import com.torrotix.utility.Define;
import com.torrotix.utility.InfiniteScrollListener;
import com.torrotix.utility.Location;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.SimpleBaseAdapter;
import com.torrotix.utility.UniversalImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityGoodsList_New extends FragmentActivity {
    PullToRefreshGridView gridView;
    /**
     * Next page to request. It is reset to initialPage on pull-down and advanced only after a
     * non-empty page arrives, so after pages 1 and 2 load it holds 3.
     */
    int pageNo;
    TestFoodListAdapter adapter;
    final private int initialPage = 1;

    /**
     * One element of the response list, filled by Gson from matching field names. The adapter and
     * the click handler dereference storegoods, so each element needs it present.
     */
    public class GoodsNetworkObj {
        public StoreGoods storegoods;
        public String goodsname;
        public String goodstitlepicurl;
        public String goodsinfoid;
    }
    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            // A missing or empty "title" extra falls back to the default heading, as does a
            // missing intent.
            if (title != null && !title.isEmpty()) {
                showTitle(title);
            } else {
                showTitle("商品列表");
            }
        } else {
            showTitle("商品列表");
        }

        pageNo = initialPage;
        gridView = (PullToRefreshGridView) findViewById(R.id.gridview);
        // Only pulling from the bottom starts a refresh, which lands in onPullUpToRefresh and
        // keeps the current pageNo.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Starts with a null list; requestGoods fills it later through replaceAll or addAll.
        adapter = new TestFoodListAdapter(this, null);
        gridView.setAdapter(adapter);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                // Resetting pageNo makes the next response replace the grid's items instead of
                // appending to them.
                pageNo = initialPage;
                requestGoods();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                requestGoods();
            }
        });
        gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoodsNetworkObj item = adapter.getItem(position);
                Intent intent = new Intent(ActivityGoodsList_New.this, ActivityGoods.class);
                // The detail screen gets the store goods id and uses the goods name as its title.
                intent.putExtra("storegoodsid", item.storegoods.storegoodsid);
                intent.putExtra("title", item.goodsname);

                startActivity(intent);
            }
        });
        // loadMore issues no request itself. It sets the grid refreshing after 200 ms, so the next
        // page comes through the same refresh listener as a pull-up.
        gridView.setOnScrollListener(new InfiniteScrollListener(10) {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        gridView.setRefreshing(true);
                    }
                }, 200);
            }
        });

        // First load: setting the grid refreshing shortly after setup lets the refresh listener
        // fetch page initialPage.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                gridView.setRefreshing(true);
            }
        }, 200);
    }

    public class TestFoodListAdapter extends SimpleBaseAdapter<GoodsNetworkObj> {

        public TestFoodListAdapter(Context context, List<GoodsNetworkObj> list) {
            super(context, list);
        }

        @Override
        public int getItemResource() {
            return R.layout.fragment_store1_goods_item;
        }

        @Override
        public View getItemView(int position, View convertView, ViewHolder holder) {
            GoodsNetworkObj item = getItem(position);

            ImageView itemImage = (ImageView)holder.getView(R.id.item_image);
            TextView title = (TextView)holder.getView(R.id.item_title);
            TextView price = (TextView)holder.getView(R.id.item_price);
            TextView originalPrice = (TextView)holder.getView(R.id.item_origin_price);
            TextView distance = (TextView)holder.getView(R.id.item_distance);

            // The stored picture path is relative, so the shared prefix is prepended before the
            // image is displayed.
            String imageurl = Define.ImagePrefix + item.goodstitlepicurl;
            UniversalImage.getInstance().display(imageurl, itemImage);
            title.setText(item.goodsname);
            price.setText("￥ " + item.storegoods.storeprice);
            originalPrice.setText("￥ " + item.storegoods.origprice);
            // OR-ing the strike-through flag into the existing paint flags keeps the others intact
            // and crosses out the original price.
            originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            String dis = item.storegoods.distance;
            // A distance of "12.3456" shows as "12.3 km", and "3.5" stays "3.5 km". When the
            // distance is null, the text is left unchanged.
            if (dis != null) {
                // Show at most the first four characters of the distance
                distance.setText(dis.substring(0, Math.min(4, dis.length())) + " km");
            }
            return convertView;
        }
    }

    /**
     * Binds the bar's back view to finish() and sets the bar title. It must run after
     * setContentView so that both views exist.
     */
    private void showTitle (String title) {
        View barBack = findViewById(R.id.bar_back);
        barBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        TextView barTitle = (TextView) findViewById(R.id.bar_title);
        barTitle.setText(title);
    }
    /**
     * Builds the paged query from the current location, pageNo and a fixed page size of 25. The
     * endpoint comes from the "url" extra. If a "key" extra is present, it names another extra
     * whose value is sent under that same name. For example, key "id" forwards the "id" extra as
     * id=value.
     */
    final void requestGoods() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("latitude",
                "" + Location.getInstance().lat);
        params.put("longitude",
                "" + Location.getInstance().lon);
        params.put("pageNo", "" + pageNo);
        params.put("pageSize", "25");

        String url = getIntent().getStringExtra("url");
        String key = getIntent().getStringExtra("key");
        if (key != null) {
            params.put(key, getIntent().getStringExtra(key));
        }

        new RequestNoProcess(url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        ListRet<GoodsNetworkObj> ret = new Gson().fromJson(
                                response,
                                new TypeToken<ListRet<GoodsNetworkObj>>() {
                                }.getType());
                        // A "fail" result shows a toast saying the activity is no longer valid,
                        // and the items stay unchanged.
                        if (ret.ret.equals("fail")) {
                            Toast.makeText(ActivityGoodsList_New.this, "此活动已无效",
                                    Toast.LENGTH_SHORT).show();
                        } else if (!ret.obj.isEmpty()) {
                            // Page initialPage replaces all items, as after a pull-down reset. Any
                            // later page is appended.
                            if (pageNo == initialPage) {
                                adapter.replaceAll(ret.obj);
                            } else {
                                adapter.addAll(ret.obj);
                            }

                            // pageNo advances only on a non-empty page. An empty page shows an
                            // "all data loaded" toast and keeps the same number for the next pull.
                            pageNo++;
                        } else {
                            Toast.makeText(ActivityGoodsList_New.this,
                                    "已经是全部数据了", Toast.LENGTH_SHORT).show();
                        }

                        // These two calls run on every branch, so the grid is redrawn and the
                        // refresh indicator always stops.
                        adapter.notifyDataSetChanged();
                        gridView.onRefreshComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error pageNo is unchanged, so the next refresh asks for the
                        // same page again.
                        adapter.notifyDataSetChanged();
                        gridView.onRefreshComplete();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list_new);
        // initViews must follow setContentView because it looks up views in that layout.
        initViews();
    }
}
