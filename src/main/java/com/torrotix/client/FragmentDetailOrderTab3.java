/*
 * An order-detail tab showing the store, the delivery person with both phone numbers, and the
 * delivery time. It is filled from the same DetailOrder event JSON the other tabs receive. onEvent
 * stores the parsed order and calls bindOrder. Tapping a phone row opens a confirm dialog that
 * then places the call; the row handlers do nothing until an order has arrived.
 */
package com.torrotix.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.herily.dialog.HerilyAlertDialog;
import com.torrotix.model.DetailOrder;
import com.torrotix.model.ObjectRet;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentDetailOrderTab3 extends Fragment {
	private TextView storeNameView;
	private TextView storePhoneView;
	private TextView postmanNameView;
	private TextView postmanPhoneView;
	private TextView deliveryTimeView;
	
	ObjectRet<FragmentDetailOrderTab1.OrderNetworkObj> order;
	
	/**
	 * Requires order, order.obj and storeinfo to be non-null.
	 */
	private void bindOrder() {
		storeNameView.setText(order.obj.storeinfo.storename);
		storePhoneView.setText(order.obj.storeinfo.storetelphone);
		postmanNameView.setText(order.obj.deliveryman);
		postmanPhoneView.setText(order.obj.deliverymantel);
		
		// deliverydate is an epoch-milliseconds string, formatted in the device's default time
		// zone. When it is null the view keeps its previous text.
		if (order.obj.deliverydate != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String dateStr = format.format(new Date(Long.parseLong(order.obj.deliverydate)));
			deliveryTimeView.setText(dateStr);
		}
	}
	
	/**
	 * A null number opens no dialog.
	 */
	final void dialPhone(final String phone) {
		if (phone != null) {
			HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
			// The positive button only dismisses the dialog. The negative button places the call.
			builder.setTitle("拨打电话").setMessage("确定拨打电话 "+phone+" 吗?").setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hyphens are removed before dialing, so "12-34-56" dials "123456".
					String number = phone.replace("-", "");
					// ACTION_CALL dials without a further prompt, which Android allows only when
					// the app holds the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
					startActivity(intent);
					
					((ActivityDetailOrder)getActivity()).showTestToast();
				}
			});
			builder.create().show();
		}
	}

	private void initViews() {
		getActivity().findViewById(R.id.order_detail3_store_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read at tap time, so it comes from the latest event received. Until
				// the first one, there is no number to dial.
				if (order != null) {
					dialPhone(order.obj.storeinfo.storetelphone);
				}
			}
			
		});
		
		getActivity().findViewById(R.id.order_detail3_postman_cellphone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order != null) {
					dialPhone(order.obj.deliverymantel);
				}
			}
			
		});
		
		storeNameView = (TextView)getActivity().findViewById(R.id.order_detail3_store_text);
		storePhoneView = (TextView)getActivity().findViewById(R.id.order_detail3_store_phone_text);
		postmanNameView = (TextView)getActivity().findViewById(R.id.order_detail3_postman_text);
		postmanPhoneView = (TextView)getActivity().findViewById(R.id.order_detail3_postman_cellphone_text);
		deliveryTimeView = (TextView)getActivity().findViewById(R.id.order_detail3_epress_time_text);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		
		// Registered after initViews so bindOrder finds its views. It pairs with unregister in
		// onDestroy; a view rebuilt while the fragment lives (a page the pager left and comes back
		// to) runs this again with the subscriber still registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false, so the fragment manager adds the view to the container itself.
		return inflater.inflate(R.layout.fragment_detail_order_tab3, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}
	
	public void onEvent(DetailOrder detailOrder) {
		order = new Gson().fromJson(detailOrder.data, new TypeToken<ObjectRet<FragmentDetailOrderTab1.OrderNetworkObj>>(){}.getType());

		bindOrder();
	}
}
