/*
 * Lists the orders of the user whose id is stored under "userinfoid", ten per page, in a
 * pull-to-refresh list, with per-order actions such as paying, showing a code, reviewing,
 * cancelling, calling the courier and buying again. onResume resets pageNo and starts a refresh,
 * and onRefresh picks the page and calls loadOrders, whose answer replaces or extends orderList
 * before the adapter redraws. StoreItemAdapter draws each order and picks button labels and click
 * actions from the same isservice, isused, orderstatus, paystatus and paytype codes. Orders are
 * changed in place: a missing isservice becomes "2", a missing goods list becomes empty, and a
 * confirmed cancel sets orderstatus to "4".
 */
package com.torrotix.client;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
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
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.herily.dialog.HerilyAlertDialog;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torrotix.model.ListRet;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.OrderConfirmGoods;
import com.torrotix.model.OrderConfirmGoodsStore;
import com.torrotix.model.StoreGoods;
import com.torrotix.model.StoreInfo;
import com.torrotix.model.UserInfo;
import com.torrotix.utility.Cast;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestNoProcess;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.torrotix.utility.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMyOrderList extends FragmentActivity {
	
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
	/**
	 * Wraps the real ListView; whether its header or footer is shown decides in onRefresh between
	 * reloading page 1 and fetching the next page.
	 */
	PullToRefreshListView listView;
	StoreItemAdapter adapter;
	/**
	 * Every order loaded so far, page after page; initViews gives it an empty obj list before the
	 * adapter is attached, and loadOrders clears it only when page 1 arrives.
	 */
	ListRet<OrderNetworkObj> orderList;
	
	/**
	 * Draws one row per order in orderList; the two action buttons live in fields that getView
	 * points at the current row before setOrderOperator reads them, so setOrderOperator must run
	 * after those assignments.
	 */
	public class StoreItemAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        /**
         * These hold the buttons of the row drawn last; the click handlers capture obj instead, so
         * a recycled row's handlers act on the order it shows now.
         */
        private Button operLeftButton;
        private Button operRightButton;
        
        /**
         * Shape that Gson turns into the shoppingcartjson parameter, one entry per goods line,
         * with the field names as the JSON keys.
         */
        public class Carts {
        	public String relstoregoodsid;
        	public String amount;
        }

        public StoreItemAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Asks before phoning and does nothing for null. The positive button carries the cancel
         * label and only dismisses; the negative, confirm button strips hyphens, so "010-8888"
         * dials "0108888", and starts ACTION_CALL, which places the call directly and needs the
         * CALL_PHONE permission.
         */
        final void call(final String number) {
        	if (number == null) {
        		return;
        	}
        	HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(ActivityMyOrderList.this);
    		builder.setTitle("拨打电话").setMessage("确定拨打电话 " + number + " 吗?")
    				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	String callNumber = number.replace("-", "");
                            Intent dialIntent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + callNumber));
                            ActivityMyOrderList.this.startActivity(dialIntent);
                        }
                    });
    		builder.create().show();
        }
        
        /**
         * Service orders (isservice "1") read isused, with orderstatus "4" turning an unused one
         * into cancelled; goods orders (isservice "2") read orderstatus alone, and any other code
         * gives an empty string. A null or empty isservice is written back as "2" on the order
         * itself, which the click handlers rely on because they call isservice.equals without a
         * null check.
         */
        private String getOrderStatus(OrderNetworkObj order) {
        	String status = "";
        	
        	if (order.isservice == null || order.isservice.isEmpty()) {
        		order.isservice = "2";
        	}
        	
        	if (order.isservice.equals("1")) {
        		// isused, and for unused orders orderstatus, must be non-null here, or equals
        		// throws a NullPointerException.
        		if (order.isused.equals("1")) {
        			status = "已使用";
        		} else if (order.isused.equals("2")) {
        			status = "未使用";
        			if (order.orderstatus.equals("4")) {
        				status = "订单取消";
        			}
        		}   		
        	} else if (order.isservice.equals("2")) {
        		String orderstatus = order.orderstatus; //订单状态 1:代付款、2:待配送3:配送中4:取消5:送达6:已退货7:完成8:门店自提9:货已提取
        		if (orderstatus.equals("1")) {
    				status = "等待付款";
    			} else if (orderstatus.equals("2")) {
    				status = "等待配送";
    			} else if (orderstatus.equals("3")) {
    				status = "配送中";
    			} else if (orderstatus.equals("4")) {
    				status = "订单取消";
    			} else if (orderstatus.equals("5")) {
    				status = "货已送达";
    			} else if (orderstatus.equals("6")) {
    				status = "已退货";
    			} else if (orderstatus.equals("7")) {
    				status = "订单完成";
    			} else if (orderstatus.equals("8")) {
    				status = "到店自提";
    			} else if (orderstatus.equals("9")) {
    				status = "货已提取";
    			}
        	}
        	return status;
        }
        
        /**
         * Resets both buttons to hidden with white text first, because rows are recycled and would
         * otherwise keep the previous order's labels and grey color. It then shows labels that
         * match the branches the click handlers in getView take; for example, a goods order in
         * status "1" gets 付款 on the left and 取消订单 on the right, while status "3" shows only 联系配送
         * on the right.
         */
        private void setOrderOperator(View retView, String orderStatus, Boolean isEvaluate, final OrderNetworkObj obj) {
        	operLeftButton.setVisibility(View.INVISIBLE);
        	operRightButton.setVisibility(View.INVISIBLE);
        	
			operLeftButton.setTextColor(Color.WHITE);
			operRightButton.setTextColor(Color.WHITE);
			
			if (obj.isservice == null || obj.isservice.isEmpty()) {
				obj.isservice = "2";
			}
			
        	if (obj.isservice.equals("1")) {     		
        		if (obj.isused.equals("1")) {
            		if (isEvaluate) {
            			operLeftButton.setText("已评价");
        				operLeftButton.setTextColor(Color.GRAY);
        			} else {
        				operLeftButton.setText("评价");
        			}
            		operLeftButton.setVisibility(View.VISIBLE);
                	operRightButton.setVisibility(View.VISIBLE);
        			operRightButton.setText("再次购买");
            	} else if (obj.isused.equals("2")) {
            		if (obj.orderstatus.equals("4")) {
            			operRightButton.setVisibility(View.VISIBLE);
            			operRightButton.setText("再次购买");
            		} else if (obj.paystatus.equals("1")) {
            			if (obj.paytype.equals("1")) {
            				operLeftButton.setVisibility(View.VISIBLE);
                			operRightButton.setVisibility(View.VISIBLE);
                			operLeftButton.setText("付款");
                			operRightButton.setText("取消订单");
                		} else if (obj.paytype.equals("2")) {
                			operLeftButton.setVisibility(View.VISIBLE);
                			operRightButton.setVisibility(View.VISIBLE);
                			operLeftButton.setText("使用");
                			operRightButton.setText("取消订单");
                		} else if (obj.paytype.equals("3")) {
                			operLeftButton.setVisibility(View.VISIBLE);
                			operRightButton.setVisibility(View.VISIBLE);
                			operLeftButton.setText("使用");
                			operRightButton.setText("取消订单");
                		}
            		} else if (obj.paystatus.equals("2")) {         			
            			operLeftButton.setVisibility(View.VISIBLE);
            			operLeftButton.setText("使用");
            			operRightButton.setVisibility(View.VISIBLE);
            			operRightButton.setText("取消订单");
            		} else if (obj.paystatus.equals("3")) {
            			operLeftButton.setVisibility(View.VISIBLE);
            			operLeftButton.setText("使用");
            			operRightButton.setVisibility(View.VISIBLE);
            			operRightButton.setText("取消订单");
            		}
            	}           	
        	} else if (obj.isservice.equals("2")) { 	
        		// orderStatus is obj.orderstatus, as passed in by getView.
        		if (orderStatus.equals("1")) {
        			operLeftButton.setVisibility(View.VISIBLE);
        			operRightButton.setVisibility(View.VISIBLE);
        			operLeftButton.setText("付款");
        			operRightButton.setText("取消订单");
        		} else if (orderStatus.equals("2") || orderStatus.equals("8")) {
        			operRightButton.setVisibility(View.VISIBLE);
        			operRightButton.setText("取消订单");
        		} else if (orderStatus.equals("3")) {
        			operRightButton.setVisibility(View.VISIBLE);
        			operRightButton.setText("联系配送");
        		} else if (orderStatus.equals("4")) {
        			operRightButton.setVisibility(View.VISIBLE);
        			operRightButton.setText("再次购买");
        		} else if (orderStatus.equals("5") || orderStatus.equals("6") || orderStatus.equals("7") || orderStatus.equals("9")) {
        			if (isEvaluate) {
            			operLeftButton.setText("已评价");
        				operLeftButton.setTextColor(Color.GRAY);
        			} else {
        				operLeftButton.setText("评价");
        			}
            		operLeftButton.setVisibility(View.VISIBLE);
                	operRightButton.setVisibility(View.VISIBLE);
        			operRightButton.setText("再次购买");
        		}
        	}
        }

        public int getCount() {
            // Zero while orderList is null; after initViews it is the number of orders loaded so
            // far.
            return orderList == null ? 0 : orderList.obj.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the order; getView reads orderList itself.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a recycled or new row for the order at position: header texts, one inflated line
         * per goods item, the totals, and the two buttons with fresh click listeners bound to this
         * order.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = mInflater.inflate(R.layout.activity_myorder_item, null);
            }
            
            final OrderNetworkObj obj = orderList.obj.get(position);
            
            TextView storeName = ViewHolder.get(retView, R.id.store_name);
            storeName.setText(obj.storeinfo.storename);
            
            TextView order_state = ViewHolder.get(retView, R.id.order_state);
            String status = getOrderStatus(obj);
            order_state.setText(status);
            
            LinearLayout goodsContainer = ViewHolder.get(retView, R.id.goods_container);   
            // A recycled row still holds the goods of the order it showed before; without
            // clearing, lines would pile up.
            goodsContainer.removeAllViews();        	
            double price = 0;
            int count = 0;
            
            // An order that comes without its goods list is shown with no goods.
            if (obj.goodsinfoList == null) {
            	Log.i("lid", "error order: " + obj.orderinfoid);
            	obj.goodsinfoList = new ArrayList<GoodsinfoList>();
            }
            
            for (GoodsinfoList goods : obj.goodsinfoList) {     	
            	View goodsItem = mInflater.inflate(R.layout.activity_myorder_item_goods_item, null);
            	RelativeLayout goodsLayout = ViewHolder.get(goodsItem, R.id.order_goods_layout);
            	// Every goods line opens ActivityDetailOrder for the whole order, not for that
            	// single item.
            	goodsLayout.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    	Intent intent = new Intent(ActivityMyOrderList.this, ActivityDetailOrder.class);
    					intent.putExtra("orderinfoid", obj.orderinfoid);
    					ActivityMyOrderList.this.startActivity(intent);
                    }
                });
            	
            	ImageView imageView = ViewHolder.get(goodsItem, R.id.order_goods_image);
            	UniversalImage.getInstance().display(Define.ImagePrefix + goods.goodstitlepicurl, imageView,
						new ImageSize(SizeCast.getInstance().cast(120), SizeCast.getInstance().cast(120)));
            	
            	TextView title = ViewHolder.get(goodsItem, R.id.order_goods_title);
            	title.setText(goods.goodsname);
            	TextView priceTextView = ViewHolder.get(goodsItem, R.id.order_goods_price);
            	priceTextView.setText(goods.purchaseprice);
            	TextView countTextView = ViewHolder.get(goodsItem, R.id.order_goods_count);
            	countTextView.setText("x" + goods.purchasecount);
                
                price += Double.parseDouble(goods.purchaseprice) * Double.parseDouble(goods.purchasecount);
                count += Integer.parseInt(goods.purchasecount);
                
                goodsContainer.addView(goodsItem);
            }
            
            TextView goodsCountTextView = ViewHolder.get(retView, R.id.order_goods_desc_count);
        	goodsCountTextView.setText(count + "");
        	
        	if (obj.spendcredits != null) {
        		// spendcredits is divided by 100 and subtracted, then 0.005 is added before
        		// get2Double. Example: price 28.0 with spendcredits "300" gives 28.0 - 3.0 + 0.005
        		// = 25.005.
        		price = price - Double.parseDouble(obj.spendcredits) / 100 + 0.005;
        	}
        	
            TextView priceTextView = ViewHolder.get(retView, R.id.order_price);
            // The server's price wins when present; the computed total is shown only when price is
            // null.
            if (obj.price == null) {
            	priceTextView.setText(Cast.getInstance().get2Double(price) + "");
			} else {
				priceTextView.setText(obj.price + "");
			}
            // Used as the payment amount only when obj.price is null, matching the total shown in
            // the row.
            final double authPrice = Cast.getInstance().get2Double(price);
            
            // Reassigning the adapter field here lets setOrderOperator, called at the end, style
            // this row's buttons.
            operLeftButton = ViewHolder.get(retView, R.id.order_oper_left);
            operLeftButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// Request code 4 is used for the payment and code screens and 567 for the
                	// review screen; isservice is non-null here because getOrderStatus normalized
                	// it while the row was drawn.
                	if (obj.isservice.equals("2")) {
                		if (obj.orderstatus.equals("1")) {
                    		Intent intent = new Intent(ActivityMyOrderList.this, ActivityPayMode1.class);
    						intent.putExtra("orderinfoid", obj.orderinfoid);
    						if (obj.price != null) {
    							intent.putExtra("money", obj.price + "");
    						} else {
    							intent.putExtra("money", authPrice + "");
    						}
    						ActivityMyOrderList.this.startActivityForResult(intent, 4);
                    	} else if (obj.orderstatus.equals("2") || obj.orderstatus.equals("8")) {
                    		
                    	} else if (obj.orderstatus.equals("3")) {
                    		
                    	} else if (obj.orderstatus.equals("4")) {
                    		
                    	} else if (obj.orderstatus.equals("5") || obj.orderstatus.equals("6") || obj.orderstatus.equals("7") || obj.orderstatus.equals("9")) {
                    		// A non-null grade means the order counts as reviewed, so the grey 已评价
                    		// button does nothing.
                    		if (obj.grade != null) {
                    		} else {
                    			Intent intent = new Intent(ActivityMyOrderList.this, ActivityComment.class);
                    			// The review screen receives the goods lines as Gson JSON plus the
                    			// order id.
                    			intent.putExtra("goodsinfolist", new Gson().toJson(obj.goodsinfoList));
                    			intent.putExtra("orderinfoid", obj.orderinfoid);
                    			ActivityMyOrderList.this.startActivityForResult(intent, 567);
                    		}
                    	}
                	} else if (obj.isservice.equals("1")) {
                		if (obj.isused.equals("1")) {
                			if (obj.grade != null) {
                			} else {
            					Intent intent = new Intent(ActivityMyOrderList.this, ActivityComment.class);
                    			intent.putExtra("goodsinfolist", new Gson().toJson(obj.goodsinfoList));
                    			intent.putExtra("orderinfoid", obj.orderinfoid);
                    			ActivityMyOrderList.this.startActivityForResult(intent, 567);
            				}
                		} else if (obj.isused.equals("2")) {	
                			if (obj.paystatus.equals("1")) {
                				if (obj.paytype.equals("1")) {
                					Intent intent = new Intent(ActivityMyOrderList.this, ActivityPayMode1.class);
                    				intent.putExtra("orderinfoid", obj.orderinfoid);
                    				if (obj.price != null) {
                    					intent.putExtra("money", obj.price + "");
                    				} else {
										intent.putExtra("money", authPrice + "");
									}
                            		ActivityMyOrderList.this.startActivityForResult(intent, 4);
                                } else if (obj.paytype.equals("2")) {
                                	// Paytypes "2" and "3" open the same screen with ordercode.
                                	Intent intent = new Intent(ActivityMyOrderList.this, ActivityDisplayQRCode.class);
                                	intent.putExtra("code", obj.ordercode);
                                	ActivityMyOrderList.this.startActivityForResult(intent, 4);
                                } else if (obj.paytype.equals("3")) {
                                	Intent intent = new Intent(ActivityMyOrderList.this, ActivityDisplayQRCode.class);
                                	intent.putExtra("code", obj.ordercode);
                                	ActivityMyOrderList.this.startActivityForResult(intent, 4);
                                }
                			} else if (obj.paystatus.equals("2")) {         			
                				Intent intent = new Intent(ActivityMyOrderList.this, ActivityDisplayQRCode.class);
                            	intent.putExtra("code", obj.ordercode);
                            	ActivityMyOrderList.this.startActivityForResult(intent, 4);
                    		} else if (obj.paystatus.equals("3")) {
                    			Intent intent = new Intent(ActivityMyOrderList.this, ActivityDisplayQRCode.class);
                            	intent.putExtra("code", obj.ordercode);
                            	ActivityMyOrderList.this.startActivityForResult(intent, 4);                    			
                    		}
                		}
                	}
               	
                }
            });
            
            operRightButton = ViewHolder.get(retView, R.id.order_oper_right);
            operRightButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// Right button: cancel for goods orders that are unpaid, waiting for delivery
                	// or waiting for pickup, call the courier while delivering, and otherwise put
                	// every goods line back into the cart.
                	if (obj.isservice.equals("2")) {
                    	if (obj.orderstatus.equals("1")) {          		
                    		confirmCancelOrder(obj);
                    	} else if (obj.orderstatus.equals("2") || obj.orderstatus.equals("8")) {
                    		confirmCancelOrder(obj);
                    	} else if (obj.orderstatus.equals("3")) {
                    		call(obj.deliverymantel);
                    	} else if (obj.orderstatus.equals("4") || obj.orderstatus.equals("5") 
                    			|| obj.orderstatus.equals("6") || obj.orderstatus.equals("7") 
                    			|| obj.orderstatus.equals("9")) {
                    		// Each goods line becomes one cart entry with its storegoodsid and
                    		// original count; storegoods must be non-null on every line.
                    		List<Carts> cartsList = new ArrayList<Carts>();
                    		
                    		for (GoodsinfoList goods : obj.goodsinfoList) {
                    			Carts carts = new Carts();
                        		carts.relstoregoodsid = goods.storegoods.storegoodsid;
                        		carts.amount = goods.purchasecount;
                        		cartsList.add(carts);
                    		}         		
                    		String cartsJson = new Gson().toJson(cartsList);
                    		
                    		Map<String, String> params = new HashMap<String, String>();
                            params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
                            params.put("shoppingcartjson", cartsJson);
                            // On success this screen opens the cart, returns result 100 to its
                            // caller and finishes; the error listener does nothing, so a failure
                            // leaves the user on this list.
                            new RequestWithProcess(ActivityMyOrderList.this, "", Define.NetworkPrefix + "/shoppingcart/batchadd.do", params,
                            	new Response.Listener<String>() {

                                    @Override
                                    public void onResponse(String response) {
                                    	Intent intent = new Intent(ActivityMyOrderList.this, ActivityCart1.class);
                                    	ActivityMyOrderList.this.startActivity(intent);
                            			ActivityMyOrderList.this.setResult(100);
                            			ActivityMyOrderList.this.finish();
                                    }
                                },
                                new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                });

                    	}
                	} else if (obj.isservice.equals("1")) {
                		// Used or cancelled service orders are bought again through
                		// goToConfirmOrder, which takes only the first goods line with count 1;
                		// the other service states offer cancelling.
                		if (obj.isused.equals("1")) {
                			goToConfirmOrder(obj);
                    	} else if (obj.isused.equals("2")) {
                    		if (obj.orderstatus.equals("4")) {
                    			goToConfirmOrder(obj);
                    		} else if (obj.paystatus.equals("1")) {
                    			if (obj.paytype.equals("1")) {
                    				confirmCancelOrder(obj);
                    			} else if (obj.paytype.equals("2")) {
                    				confirmCancelOrder(obj);
                    			} else if (obj.paytype.equals("3")) {
                    				confirmCancelOrder(obj);
                    			}
                    		} else if (obj.paystatus.equals("2")) {         			
                    			confirmCancelOrder(obj);
                    		} else if (obj.paystatus.equals("3")) {
                    			confirmCancelOrder(obj);               			
                    		}
                    	}
                	}
                }
            });
            
            // Runs last because it styles operLeftButton and operRightButton, which were just
            // pointed at this row; grade != null tells it whether the review is done.
            setOrderOperator(retView, obj.orderstatus, obj.grade != null, obj);
            
            return retView;
        }

	}
	
	/**
	 * Posts orderstatus "4" to mod.do once the user confirms. On success it reloads the user
	 * record into PreferencesConfig, and the row switches to cancelled locally only when that
	 * second request also succeeds; if that request fails, the row keeps its old status until the
	 * next reload.
	 */
	private void confirmCancelOrder(final OrderNetworkObj obj) {
		HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(this);
		builder.setTitle("取消订单").setMessage("确认取消订单吗?")
				.setPositiveButton("算了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	Map<String, String> params = new HashMap<String, String>();
                        params.put("orderinfoid", obj.orderinfoid);
                        params.put("orderstatus", "4");
                        new RequestWithProcess(ActivityMyOrderList.this, "", Define.NetworkPrefix + "/orderinfo/mod.do", params,
                        	new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                	Map<String, String> params = new HashMap<String, String>();
                                    params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
                                    new RequestWithProcess(ActivityMyOrderList.this, "", Define.NetworkPrefix + "/userinfo/find.do", params,
                                            new Response.Listener<String>() {

                                                @Override
                                                public void onResponse(final String userResponse) {
                                                    ObjectRet<UserInfo> ret = new Gson().fromJson(userResponse, new TypeToken<ObjectRet<UserInfo>>() {}.getType());
                                                    PreferencesConfig.getInstance().save(ret.obj);
                                                    obj.orderstatus = "4";
                                                    adapter.notifyDataSetChanged();
                                                }
                                            },
                                            new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                }
                                            });
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                	// RequestWithProcess already says so when there is no connection.
                                	if (!(error instanceof NoConnectionError)) {
                                		Toast.makeText(ActivityMyOrderList.this, Define.networkErrMsg, Toast.LENGTH_SHORT).show();
                                	}
                                }
                            });
                    }
                });
		builder.create().show();
	}
    
    /**
     * The back arrow finishes the activity; the title text is set once.
     */
    private void setTitleBar(final String title) {
		findViewById(R.id.bar_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView barTitle = (TextView) findViewById(R.id.bar_title);
		barTitle.setText(title);
	}

	/**
	 * Must run after setContentView, since it looks up views from activity_my_order_list;
	 * orderList gets an empty obj list before the adapter so getCount and getView never see a null
	 * list.
	 */
	private void initViews() {
		setTitleBar("我的订单");
		
		orderList = new ListRet<OrderNetworkObj>();
		orderList.obj = new ArrayList<OrderNetworkObj>();

		listView = (PullToRefreshListView) findViewById(R.id.ListView_myorder);
		// BOTH lets a pull from the top reload page 1 and a pull from the bottom fetch the next
		// page.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: after pages 1 and 2 are loaded, a bottom pull sets pageNo to 3 and a
				// top pull sets it back to 1.
				if (listView.isHeaderShown()) {
					pageNo = 1;
				} else {
					pageNo++;
				}

				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				loadOrders();
			}
		});

		ListView actualListView = listView.getRefreshableView();
		adapter = new StoreItemAdapter(this);
		actualListView.setAdapter(adapter);

		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
				});
	}
	
	/**
	 * Buys the order's first goods item again, with count fixed at "1", through the "para" that
	 * ActivityConfirmOrder1 reads, built as buy-now builds it. An order with no goods has nothing to
	 * buy again. storeinfo and storegoods must be non-null.
	 */
	final void goToConfirmOrder(OrderNetworkObj obj) {
		// goodsinfoList is non-null here because getView replaced a missing list with an empty one
		// before any button could be tapped.
		if (obj.goodsinfoList.isEmpty()) {
			return;
		}
		List<OrderConfirmGoodsStore> storeInfoList = new ArrayList<OrderConfirmGoodsStore>();
		
		OrderConfirmGoodsStore store = new OrderConfirmGoodsStore();
		store.goodsList = new ArrayList<OrderConfirmGoods>();
		store.storeId = obj.storeinfo.storeinfoid;
		store.currentActivityInfoIndex = "-1";
		store.currentCouponInfoInfoIndex = "-1";
		OrderConfirmGoods g = new OrderConfirmGoods();
		g.goodsNum = "1";
		g.storegoodsid = obj.goodsinfoList.get(0).storegoods.storegoodsid;
		store.goodsList.add(g);
		storeInfoList.add(store);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("userInfoId", PreferencesConfig.getInstance().get("userinfoid"));
		params.put("storeGoodsJson", new Gson().toJson(storeInfoList));
		
		Intent intent = new Intent(this, ActivityConfirmOrder1.class);
		// ActivityConfirmOrder1 receives the whole parameter map as one JSON string under "para";
		// request code 3 marks its result.
		intent.putExtra("para", new Gson().toJson(params));
		intent.putExtra("from", "lijigoumai");
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Page last requested: 0 before any load, then 1 and up. onRefresh sets it before loadOrders,
	 * and the answer handlers step it back when a later page fails.
	 */
	int pageNo = 0;
	/**
	 * Requests page pageNo of ten orders for the stored user. Page 1 replaces orderList's contents
	 * and later pages are appended, so a top pull after scrolling through pages 1 to 3 leaves only
	 * the fresh first ten.
	 */
	final void loadOrders() {
		Map<String, String> params = new HashMap<String, String>();
        params.put("reluserinfoid", PreferencesConfig.getInstance().get("userinfoid"));
        params.put("pageNo", pageNo + "");
        params.put("pageSize", "10");
        new RequestNoProcess(Define.NetworkPrefix + "/orderinfo/findlistforpage.do", params,
        	new Response.Listener<String>() {

                @Override
                public void onResponse(final String response) {
                	ListRet<OrderNetworkObj> list = new Gson().fromJson(response, new TypeToken<ListRet<OrderNetworkObj>>() {}.getType());
                	// A "fail" answer carries no list: like a failed request, the page is not counted.
                	if (list.obj == null) {
                		// Example: a fail answer for page 3 sets pageNo back to 2; page 1 stays 1
                		// and the old rows stay on screen.
                		if (pageNo > 1) {
                			pageNo--;
                		}
                		listView.onRefreshComplete();
                		return;
                	}
                	
                	if (pageNo == 1) {
                		orderList.obj.clear();
                	}
                	
                	for (OrderNetworkObj obj : list.obj) {
                		orderList.obj.add(obj);
                	}
                	listView.onRefreshComplete();
                	adapter.notifyDataSetChanged();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// The failed page was not loaded, so the next pull up asks for it again.
                	if (pageNo > 1) {
                		pageNo--;
                	}
                	adapter.notifyDataSetChanged();
                	listView.onRefreshComplete();
                	Toast.makeText(ActivityMyOrderList.this, Define.networkErrMsg, Toast.LENGTH_SHORT).show();
                }
            });
	}
	
	/**
	 * One goods line of an order as parsed by Gson, the field names matching the JSON keys; price
	 * and count arrive as strings and are parsed in getView.
	 */
	public class GoodsinfoList {
		public String goodsinfoid;
		public String goodsname;
		public String goodstitlepicurl;
		public String purchaseprice;
		public String purchasecount;
		public StoreGoods storegoods;
	}

	/**
	 * One order as parsed by Gson, its status codes kept as strings and compared with equals:
	 * isservice "1" or "2", isused "1" or "2", orderstatus "1" to "9" as mapped in getOrderStatus.
	 * A non-null grade is treated as reviewed, and price, when present, overrides the computed
	 * total.
	 */
	public class OrderNetworkObj {
		public String orderinfoid;
		public String ordercode;
		public String paytype;
		public String isservice;
		public String isused;
		public String grade;
		public String customerremark;
		public String spendcredits;
		public String paystatus;
		public String deliverymantel;
		public String price;
		public String orderstatus;
		
		public StoreInfo storeinfo;
		public List<GoodsinfoList> goodsinfoList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order_list);
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The Handler is created on the main thread, so the runnable runs there 200 ms later.
		// Resetting pageNo to 0 makes the refresh it starts load page 1 whichever branch onRefresh
		// takes: the header branch sets 1 and the footer branch turns 0 into 1. Because this runs
		// on every resume, returning from the screens this activity starts reloads the list.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				pageNo = 0;
				listView.setRefreshing(true);
			}
		}, 200);
	}

}
