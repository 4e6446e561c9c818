/*
 * Opens the app bar from code through setExpanded(true, ...), with or without an animation.
 */
package com.dalmeria.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * App bar that code can open or close.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context) {
        super(context);
    }

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandToolbar() {
        // Without an argument the bar opens at once, with no animation.
        expandToolbar(false);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }
}
