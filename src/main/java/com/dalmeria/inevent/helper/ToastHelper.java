/*
 * Shows a long-duration toast from either a plain string or a string resource ID.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void make(String message, Context context){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    public static void make(int messageID, Context context){
        Toast.makeText(context, messageID, Toast.LENGTH_LONG).show();
    }

}
