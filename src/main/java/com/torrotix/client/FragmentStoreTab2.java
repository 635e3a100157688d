/*
 * Shows one store's details in views that it looks up through the hosting activity: name,
 * distance, opening time, phone, address, policy, logo and a star rating. The data comes by two
 * paths that write to the same views. The first is a JSON StoreInfo under "storeinfo" in the
 * fragment's arguments, which is parsed once in onActivityCreated. The second is each
 * StoreBaseInfoEventType posted on the default EventBus, which overwrites the earlier values. Both
 * paths need initViews to have run first. Tapping the phone row asks for confirmation and then
 * places the call.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.herily.dialog.HerilyAlertDialog;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torrotix.event.StoreBaseInfoEventType;
import com.torrotix.model.StoreInfo;
import com.torrotix.utility.Define;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;

import de.greenrobot.event.EventBus;

public class FragmentStoreTab2 extends Fragment{	
	/**
	 * Package-visible and read by the phone row's click listener, so the dialog always offers the
	 * number that was bound last, whichever path bound it.
	 */
	TextView phoneText;
	private TextView addressText;	
	private TextView expressText;
	
	private ImageView storeImage;
	private TextView storeTitle;
	private TextView rateText;
	private TextView storeDistance;
	private TextView storeTime;
	
	private void bindStoreInfo(StoreInfo storeInfo) {
		this.storeTitle.setText(storeInfo.storename);		
		// The distance is cut to its first four characters, not rounded: 0.987 gives "0.98 km",
		// while 2.5 has only three characters and gives "2.5 km".
		String distance = String.valueOf(storeInfo.distance);
		this.storeDistance.setText(distance.substring(0, Math.min(4, distance.length())) + " km");		
		this.storeTime.setText(storeInfo.openingtime);
		this.phoneText.setText(storeInfo.storetelphone);
		this.addressText.setText(storeInfo.address);
		this.expressText.setText(storeInfo.storepolicy);

		// The logo URL is the shared prefix plus the store's relative path, and the image is
		// loaded at a square size of 96 passed through SizeCast.
		UniversalImage.getInstance().display(
				Define.ImagePrefix + storeInfo.logourl, storeImage,
				new ImageSize(SizeCast.getInstance().cast(96), 
						SizeCast.getInstance().cast(96)));
				
		// A half grade shows the lower whole number of stars, so 3.5 shows three. A value not in
		// the list, such as 0 or 3.2, leaves the rating text as it was. A null or non-numeric
		// grade makes parseDouble throw.
		if(Double.parseDouble(storeInfo.storegrade) == 1.0 || Double.parseDouble(storeInfo.storegrade) == 1.5)
			rateText.setText("★☆☆☆☆");
		else if(Double.parseDouble(storeInfo.storegrade) == 2.0 || Double.parseDouble(storeInfo.storegrade) == 2.5)
			rateText.setText("★★☆☆☆");
		else if(Double.parseDouble(storeInfo.storegrade) == 3.0 || Double.parseDouble(storeInfo.storegrade) == 3.5)
			rateText.setText("★★★☆☆");
		else if(Double.parseDouble(storeInfo.storegrade) == 4.0 || Double.parseDouble(storeInfo.storegrade) == 4.5)
			rateText.setText("★★★★☆");
		else if(Double.parseDouble(storeInfo.storegrade) == 5.0)
			rateText.setText("★★★★★");	
	}
	
	/**
	 * Finds views through getActivity() rather than through the fragment's own root, so it can
	 * only run once the activity's view hierarchy holds the inflated layout, which is why it is
	 * called from onActivityCreated.
	 */
	private void initViews() {
		this.storeImage = (ImageView) getActivity().findViewById(R.id.store_image);
		this.storeTitle = (TextView) getActivity().findViewById(R.id.store_title);
		this.rateText = (TextView) getActivity().findViewById(R.id.store_rate);
		this.storeDistance = (TextView) getActivity().findViewById(R.id.store_distance);
		this.storeTime = (TextView) getActivity().findViewById(R.id.store_time);

		this.phoneText = (TextView)getActivity().findViewById(R.id.store_phone_text);
		getActivity().findViewById(R.id.store_phone).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCallDialog(phoneText.getText().toString());
			}			
		});
		this.addressText = (TextView)getActivity().findViewById(R.id.store_address_text);
		this.expressText = (TextView)getActivity().findViewById(R.id.store_express_text);
		
		// A missing or empty string skips the binding, and the views keep their layout defaults
		// until an event fills them.
		String storeInfoJson = getArguments().getString("storeinfo");
		if (storeInfoJson != null && !storeInfoJson.isEmpty()) {
			StoreInfo storeInfo = new Gson().fromJson(storeInfoJson, StoreInfo.class);
			this.bindStoreInfo(storeInfo);
		}
	}
	
	/**
	 * A null number shows no dialog. In the dialog, the positive button only dismisses it and the
	 * negative button places the call.
	 */
	private void showCallDialog(final String phoneNumber) {
		if (phoneNumber != null) {
			HerilyAlertDialog.Builder builder = new HerilyAlertDialog.Builder(getActivity());
			String message = "确定拨打电话 " + phoneNumber + " 吗?";
			builder.setTitle("拨打电话").setMessage(message)
			.setPositiveButton("取消", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			}).setNegativeButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hyphens are removed before the tel: URI is built, so "010-1234-5678" dials
					// 01012345678. ACTION_CALL dials at once without showing the dialer.
					String phone = phoneNumber.replace("-", "");
					Intent intent = new Intent(
							Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					startActivity(intent);					
				}
				
			});
			builder.create().show();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.initViews();

		// Registered after initViews, so an event never reaches views that have not been looked
		// up. A view built again (the fragment itself kept) finds it still registered.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_store_tab2, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated. Until this runs, events still reach
		// the fields even when the view has been torn down.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus delivers to this method by its name and parameter type. It applies the same
	 * formatting as bindStoreInfo, but reads the grade from rate, so 4.5 shows four stars.
	 */
	public void onEvent(StoreBaseInfoEventType event) {		
		this.storeTitle.setText(event.storename);		
		String distance = String.valueOf(event.distance);
		this.storeDistance.setText(distance.substring(0, Math.min(4, distance.length())) + " km");		
		this.storeTime.setText(event.openingtime);
		this.phoneText.setText(event.storetelphone);
		this.addressText.setText(event.address);
		this.expressText.setText(event.storepolicy);

		UniversalImage.getInstance().display(
				Define.ImagePrefix + event.logourl, storeImage,
				new ImageSize(SizeCast.getInstance().cast(96), 
						SizeCast.getInstance().cast(96)));
				
		if(Double.parseDouble(event.rate) == 1.0 || Double.parseDouble(event.rate) == 1.5)
			rateText.setText("★☆☆☆☆");
		else if(Double.parseDouble(event.rate) == 2.0 || Double.parseDouble(event.rate) == 2.5)
			rateText.setText("★★☆☆☆");
		else if(Double.parseDouble(event.rate) == 3.0 || Double.parseDouble(event.rate) == 3.5)
			rateText.setText("★★★☆☆");
		else if(Double.parseDouble(event.rate) == 4.0 || Double.parseDouble(event.rate) == 4.5)
			rateText.setText("★★★★☆");
		else if(Double.parseDouble(event.rate) == 5.0)
			rateText.setText("★★★★★");		
	}
}
