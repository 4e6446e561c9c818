package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Color;

/**
 * Colour maths for toolbars and the status bar.
 */
public class ColorUtil {

    /**
     * Black on light colours, white on dark ones, by the colour's perceived brightness.
     */
    public static int getBestContrastForColor(Context context, int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The same hue, a fifth darker, as the status bar above a toolbar of that colour.
     */
    public static int calculatePrimaryDark(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
