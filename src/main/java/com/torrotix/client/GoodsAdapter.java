/*
 * Binds each GoodsItem to one grid cell in ActivityPopGoods: the image, the title, the store
 * price, the struck-through original price and the distance. SimpleBaseAdapter supplies the row
 * layout via getItemResource and a holder that caches the cell's child views, and getItemView
 * fills those views for the given position.
 */
package com.torrotix.client;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotix.utility.Define;
import com.torrotix.utility.SimpleBaseAdapter;
import com.torrotix.utility.UniversalImage;

import java.util.List;

public class GoodsAdapter extends SimpleBaseAdapter<GoodsItem> {
	
	final ActivityPopGoods activity;
	
	public GoodsAdapter(ActivityPopGoods activity, Context context, List<GoodsItem> data) {
		super(context, data);
		this.activity = activity;
	}

	@Override
	public int getItemResource() {
		return R.layout.fragment_store1_goods_item;
	}

	@Override
	public View getItemView(int position, View convertView,
			SimpleBaseAdapter<GoodsItem>.ViewHolder holder) {
		GoodsItem item = this.getItem(position);
		
		ImageView itemImage = (ImageView) holder.getView(R.id.item_image);
		TextView itemTitle = (TextView) holder.getView(R.id.item_title);		
		TextView itemPrice = (TextView) holder.getView(R.id.item_price);
		TextView itemOriginPrice = (TextView) holder.getView(R.id.item_origin_price);
		TextView itemDistance = (TextView) holder.getView(R.id.item_distance);	
		
		// The item's relative image path is joined to the shared prefix. The image is loaded
		// asynchronously into the cell.
		String image = Define.ImagePrefix + item.imageUrl;
		UniversalImage.getInstance().display(image, itemImage);
		
		itemTitle.setText(item.title);
		
		itemPrice.setText("￥ " + item.goods.storeprice);		
		itemOriginPrice.setText("￥ " + item.goods.origprice);
		// Adds the strike-through to the paint's flags. It is applied on every bind.
		itemOriginPrice.setPaintFlags(itemOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		String distance = item.goods.distance;
		if (distance != null) {
			// Truncates rather than rounds, so "3.14159" shows as "3.14 km". A null distance skips
			// the update.
			itemDistance.setText(distance.substring(0, Math.min(4, distance.length())) + " km");
		}
		return convertView;
	}

}
