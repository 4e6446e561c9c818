package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

/**
 * Gives the pull-to-refresh layouts around the app's lists one look.
 */
public class RecyclerRefreshView {

    public static void setRefreshViewForRecyclerView(RecyclerRefreshLayout refreshLayout) {
        if (refreshLayout == null) return;

        refreshLayout.setColorSchemeResources(R.color.swipeRefreshColor1, R.color.swipeRefreshColor2,
                R.color.swipeRefreshColor3);
    }
}
