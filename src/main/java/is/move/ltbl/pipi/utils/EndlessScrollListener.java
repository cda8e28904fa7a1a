package is.move.ltbl.pipi.utils;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled within visibleThreshold rows of its end. It
 * starts as loading, since the caller fetches the first page itself; a page that adds no rows
 * keeps it loading, which ends the list.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	private final int visibleThreshold;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			loading = true;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);
}
