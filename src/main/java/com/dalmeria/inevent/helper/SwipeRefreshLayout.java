package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pull-to-refresh layout whose list need not be its direct child: the view given to setScrollView
 * decides when the list is at its top, where a pull starts a refresh.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    private View scrollView;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        return scrollView != null ? scrollView.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
