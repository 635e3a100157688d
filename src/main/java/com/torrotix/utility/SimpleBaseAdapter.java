/*
 * Base list adapter that keeps its own copy of the items, inflates a row layout chosen by the
 * subclass and lets the subclass fill it through getItemView. getView stores one ViewHolder in
 * each new row's tag and reuses it when the row is recycled, so each child is looked up by id only
 * once per row. Every mutator edits the copy and then calls notifyDataSetChanged so the list
 * redraws.
 */
package com.torrotix.utility;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

// I use this BaseAdapter to simplify some endless BaseAdapter implementing
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> data;

	public SimpleBaseAdapter(Context ctx, List<T> new_data) {
		context = ctx;
		// Copying means later changes to the caller's list do not reach the adapter; a null list
		// gives an empty adapter.
		data = (new_data == null) ? new ArrayList<T>() : new ArrayList<T>(new_data);
	}	
	
	public void addAll(List<T> new_list) {
		data.addAll(new_list);
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public T getItem(int index) {
		// Positions past the end give null instead of throwing.
		if (index >= data.size()) {
			return null;
		}
		return data.get(index);
	}
	
	public long getItemId(int index) {
		return index;
	}
	
	public abstract int getItemResource();
	public abstract View getItemView(int index, View convert_view, ViewHolder holder);

	public View getView(int index, View convert_view, ViewGroup group) {
		ViewHolder holder;
		if (convert_view == null) {
			convert_view = View.inflate(context, getItemResource(), null);
			holder = new ViewHolder(convert_view);
			convert_view.setTag(holder);
		} else {
			holder = (ViewHolder)convert_view.getTag();
		}
		return getItemView(index, convert_view, holder);
	}

	public void remove(int index) {
		data.remove(index);
		this.notifyDataSetChanged();
	}

	public void remove(T object) {
		data.remove(object);
		this.notifyDataSetChanged();
	}

	public void replaceAll(List<T> new_list) {
		data.clear();
		data.addAll(new_list);
		this.notifyDataSetChanged();
	}
	
	public class ViewHolder
	{
		private SparseArray<View> views;
		private View convertView;

		public ViewHolder(View view) {
			views = new SparseArray<View>();
			this.convertView = view;
		}

		public <T extends View> T getView(int id) {
			View view = views.get(id);
			if (view == null) {
				view = convertView.findViewById(id);
				views.put(id, view);
			}
			return (T) view;
		}
	}
}
