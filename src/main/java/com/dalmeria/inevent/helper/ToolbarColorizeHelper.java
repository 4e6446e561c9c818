/*
 * Tints a toolbar's menu icons, navigation and overflow icons, and title and subtitle text in one
 * colour. Menu items added after the call keep their own colours.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

/**
 * Tints a toolbar's icons and menu items with one colour, so they read on its background.
 */
public class ToolbarColorizeHelper {

    public static void colorizeToolbar(Menu menu, Toolbar toolbar, int color, Activity activity) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            // Text-only items have no icon and are skipped. mutate() keeps the filter off other
            // views that share the same drawable resource.
            if (icon != null)
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (toolbar.getOverflowIcon() != null)
            toolbar.getOverflowIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
    }
}
