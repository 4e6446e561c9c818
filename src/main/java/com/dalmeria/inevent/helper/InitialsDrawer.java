package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a person's initials on a round coloured badge, the placeholder shown while a picture loads
 * or when there is none.
 */
public class InitialsDrawer {

    private static final int SIZE = 128;
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F};

    public static Bitmap draw(Context context, String name) {
        String initials = getInitials(name);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(COLORS[Math.abs(initials.hashCode()) % COLORS.length]);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, background);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(SIZE * 0.4f);
        text.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        text.getTextBounds(initials, 0, initials.length(), bounds);
        canvas.drawText(initials, SIZE / 2f, SIZE / 2f + bounds.height() / 2f, text);
        return bitmap;
    }

    /**
     * The first letters of the first and last words, upper-case: "Ana Maria Souza" gives "AS".
     */
    static String getInitials(String name) {
        if (name == null)
            return "";
        String[] words = name.trim().split("\\s+");
        if (words[0].isEmpty())
            return "";
        String initials = words[0].substring(0, 1);
        if (words.length > 1)
            initials += words[words.length - 1].substring(0, 1);
        return initials.toUpperCase();
    }
}
