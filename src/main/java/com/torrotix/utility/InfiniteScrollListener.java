/*
 * Starts paged loading as an AbsListView nears its end. onScroll treats a rise in the item count
 * as the end of a pending load and advances the page. When the last visible item comes within
 * bufferItemCount of the end, it calls the subclass's loadMore with the next page number.
 * isLoading starts true, so the first items to appear only set the page to 1 without a request.
 */
package com.torrotix.utility;

import android.widget.AbsListView;

public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

	private int bufferItemCount = 10; // 预设值：缓冲项目（item）数
	private int currentPage = 0; // 当前的页码
	private int itemCount = 0; // 总的项目（item）数
	private boolean isLoading = true; // 仍然在加载项？

	public InfiniteScrollListener(int bufferItemCount) {
		this.bufferItemCount = bufferItemCount;
	}

	public abstract void loadMore(int page, int totalItemCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 项目数减少时（列表被重置）同步计数，清空时重新进入加载状态
		if (totalItemCount < itemCount) {
			this.itemCount = totalItemCount;
			if (totalItemCount == 0) {
				this.isLoading = true;
				this.currentPage = 0;
			}
		}

		// 如果数据仍然在加载，且总的项目数增加了
		if (isLoading && (totalItemCount > itemCount)) {
			isLoading = false;
			itemCount = totalItemCount;
			currentPage++;
		}

		// 如果没有载入且加载项目到最底端了
		if (!isLoading
				&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + bufferItemCount)) {
			isLoading = true;
			loadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
