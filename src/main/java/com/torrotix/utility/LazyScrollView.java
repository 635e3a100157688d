package com.torrotix.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener about every scroll, and when the top or the bottom of its
 * child is reached.
 */
public class LazyScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();
	}

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The scrolled child, or null while there is none.
	 */
	public View getView() {
		return getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View view = getView();
		if (onScrollListener == null || view == null) {
			return;
		}
		onScrollListener.onScroll();
		int bottom = view.getMeasuredHeight() - getHeight();
		// Only the arrival at an end counts, so staying there does not repeat the call.
		if (t >= bottom && oldt < bottom) {
			onScrollListener.onBottom();
		} else if (t <= 0 && oldt > 0) {
			onScrollListener.onTop();
		}
	}
}
