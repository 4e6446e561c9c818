package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * Paging trigger for a ListView: once the last rows come into view it asks for the next page
 * through onLoadMore. It waits for the list to grow before it asks again, and starts over when
 * the list shrinks (for example after the adapter was emptied for a refresh).
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * How many rows may still be below the visible ones when the next page is asked for.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list shrank: paging starts again from the first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The list grew: the page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        if (!loading && totalItemCount > 0 && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Called when more rows should be loaded. page counts from 1; totalItemsCount is the number of
     * rows the list holds now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
