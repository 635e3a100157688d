/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh),
 * which no package registry serves. It is written from this app's callers and has only the
 * members they use. A vertical layout holds the real list between two text indicators.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	/** The sides a refresh may come from. */
	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public static interface OnRefreshListener<V extends AbsListView> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends AbsListView> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** What getLoadingLayoutProxy() returns: the text of the refresh indicators. */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdatedLabel = label;
			showIndicator();
		}
	}

	private final T refreshableView;
	private final TextView headerView;
	private final TextView footerView;
	private final LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();
	private final float pullDistance;

	private Mode mode = Mode.PULL_FROM_START;
	private Mode currentMode = Mode.PULL_FROM_START;
	private boolean refreshing;
	private CharSequence lastUpdatedLabel;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;

	// Where the current drag was when the list last could still scroll up (top) or down (bottom).
	private float topY;
	private float bottomY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;

		headerView = createIndicator(context);
		// The inner list takes no attributes, so it gets no copy of this layout's id.
		refreshableView = createRefreshableView(context);
		footerView = createIndicator(context);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context);

	private static TextView createIndicator(Context context) {
		TextView indicator = new TextView(context);
		indicator.setGravity(Gravity.CENTER);
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		indicator.setPadding(padding, padding, padding, padding);
		indicator.setVisibility(View.GONE);
		return indicator;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return loadingLayoutProxy;
	}

	/** True when the current refresh came from the top. */
	public final boolean isHeaderShown() {
		return currentMode == Mode.PULL_FROM_START;
	}

	/** Starts a refresh: from the bottom in PULL_FROM_END, else from the top. */
	public final void setRefreshing(boolean refreshing) {
		if (refreshing) {
			startRefresh(mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
		} else {
			onRefreshComplete();
		}
	}

	public final void onRefreshComplete() {
		refreshing = false;
		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		refreshableView.setOnScrollListener(listener);
	}

	/** A drag that goes on past the top or the bottom of the list starts a refresh from that side. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			topY = y;
			bottomY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (refreshableView.canScrollVertically(-1)) {
				topY = y;
			}
			if (refreshableView.canScrollVertically(1)) {
				bottomY = y;
			}
			if (y - topY > pullDistance) {
				startRefresh(Mode.PULL_FROM_START);
			} else if (bottomY - y > pullDistance) {
				startRefresh(Mode.PULL_FROM_END);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh(Mode side) {
		if (refreshing || (mode != Mode.BOTH && mode != side)) {
			return;
		}
		refreshing = true;
		currentMode = side;
		showIndicator();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else if (onRefreshListener2 != null) {
			if (side == Mode.PULL_FROM_END) {
				onRefreshListener2.onPullUpToRefresh(this);
			} else {
				onRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	private void showIndicator() {
		if (!refreshing) {
			return;
		}
		TextView indicator = isHeaderShown() ? headerView : footerView;
		indicator.setText(lastUpdatedLabel == null ? "正在加载..." : "正在加载...\n最后更新: " + lastUpdatedLabel);
		indicator.setVisibility(View.VISIBLE);
	}
}
