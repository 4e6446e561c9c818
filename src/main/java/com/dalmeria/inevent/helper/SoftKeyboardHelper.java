package com.dalmeria.inevent.helper;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens or closes the on-screen keyboard for one field.
 */
public class SoftKeyboardHelper {

    /** Focuses the field and opens the keyboard on it. */
    public static void showKeyboardEditText(View view, Context context) {
        if (view == null || context == null) return;

        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the keyboard opened for the field's window. */
    public static void hideKeyboardEditText(View view, Context context) {
        if (view == null || context == null) return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
