package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the on-screen keyboard and remembers whether it was asked to show.
 */
public class KeyboardUtils {

    /** A rise of the visible area bigger than this (dp) means the keyboard is on screen. */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private static boolean showing = false;

    public interface OnKeyboardVisibiltyListener {
        /** Hands over the layout listener, so the caller can remove it later. */
        void onAttach(ViewTreeObserver.OnGlobalLayoutListener listener);

        void onVisibilityChange(boolean isVisible);
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean isShowing) {
        showing = isShowing;
    }

    public static void showKeyboard(Context context) {
        if (context == null) return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
            if (focus != null) {
                imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        showing = true;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;

        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        showing = false;
    }

    /**
     * Watches the layout of the view's window and reports when the keyboard appears or goes away.
     */
    public static void addKeyboardVisibilityListener(final View rootView, final OnKeyboardVisibiltyListener listener) {
        if (rootView == null || listener == null) return;

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible = false;
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                View root = rootView.getRootView();
                root.getWindowVisibleDisplayFrame(rect);
                int heightDiff = root.getHeight() - (rect.bottom - rect.top);
                float minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, KEYBOARD_MIN_HEIGHT_DP,
                        rootView.getResources().getDisplayMetrics());
                boolean isVisible = heightDiff > minHeight;

                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    showing = isVisible;
                    listener.onVisibilityChange(isVisible);
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        listener.onAttach(layoutListener);
    }
}
