package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * Paging for a list that grows upwards, like a chat stacked from the bottom: when the first
 * visible row comes within a few rows of the top, onLoadMore asks for the next (older) page. After
 * a request it waits until the list's row count changes before it can ask again.
 */
public abstract class ReverseEndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    public ReverseEndlessScrollListener() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount != previousTotalItemCount) {
            // The list changed: a page arrived (or the list was reset), so a new request may go.
            if (totalItemCount < previousTotalItemCount) {
                currentPage = 0;
            } else if (loading) {
                currentPage++;
            }
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        if (!loading && totalItemCount > 0 && firstVisibleItem <= VISIBLE_THRESHOLD) {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Asks for the page after the ones shown; totalItemsCount is the list's current row count.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
