package com.dalmeria.inevent.helper;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * Bottom bar settings shared by the screens with tabs.
 */
public class BottomNavigationViewHelper {

    /**
     * Every tab keeps its label and its place, also with more than three tabs (no shifting).
     */
    public static void disableShiftMode(BottomNavigationView view) {
        if (view == null) return;

        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
