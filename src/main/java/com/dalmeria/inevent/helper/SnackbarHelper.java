/*
 * Every public overload ends in show, which builds a long-duration Snackbar, tints it when given a
 * colour resource, and shows it at once. The string-resource overloads first resolve the text
 * through the view's context, so each checks for a null view itself. Callers get the shown
 * Snackbar, or null when nothing was shown, and must check before using it.
 */
package com.dalmeria.inevent.helper;

import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * Shortcuts for showing a message at the bottom of the screen: plain, error (red) or success (green).
 * A null view (screen already gone) shows nothing.
 */
public class SnackbarHelper {

    public static Snackbar make(View view, String text) {
        return show(view, text, 0);
    }

    public static Snackbar make(View view, @StringRes int text) {
        // This check has to come before getContext, because the one in show runs only after the
        // text is resolved.
        if (view == null) return null;
        return make(view, view.getContext().getString(text));
    }

    /** A message with an action button. */
    public static Snackbar make(View view, @StringRes int text, @StringRes int actionText, View.OnClickListener action) {
        // The action is added to a snackbar that is already showing; a null result (no view, or a
        // detached one) skips setAction.
        Snackbar snackbar = make(view, text);
        if (snackbar != null) {
            snackbar.setAction(actionText, action);
        }
        return snackbar;
    }

    public static Snackbar error(View view, String text) {
        return show(view, text, R.color.snackbarError);
    }

    public static Snackbar error(View view, @StringRes int text) {
        if (view == null) return null;
        return error(view, view.getContext().getString(text));
    }

    public static Snackbar success(View view, String text) {
        return show(view, text, R.color.snackbarSuccess);
    }

    public static Snackbar success(View view, @StringRes int text) {
        if (view == null) return null;
        return success(view, view.getContext().getString(text));
    }

    private static Snackbar show(View view, String text, int backgroundColor) {
        if (view == null) return null;

        Snackbar snackbar;
        try {
            // A null text becomes an empty message rather than being passed on.
            snackbar = Snackbar.make(view, text == null ? "" : text, Snackbar.LENGTH_LONG);
        } catch (IllegalArgumentException e) {
            // The view is not attached to a window yet: nothing to show on.
            return null;
        }

        // 0 means the default look: make passes 0, while error and success pass their colour
        // resources.
        if (backgroundColor != 0) {
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(view.getContext(), backgroundColor));
            TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
            // If the design library's layout has no such text view, the text keeps its default
            // colour on the tinted background.
            if (textView != null) {
                textView.setTextColor(ContextCompat.getColor(view.getContext(), android.R.color.white));
            }
        }

        snackbar.show();
        return snackbar;
    }
}
