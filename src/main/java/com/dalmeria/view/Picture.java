/*
 * Draws its image clipped to the largest circle that fits the view, with the image centre-cropped
 * to fill it. The circle path is rebuilt only when the size changes and is reused on each draw. A
 * static helper makes a bitmap of a short text label on a coloured disc or square, which callers
 * can set as the image.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * A person's picture, shown in a circle.
 */
public class Picture extends AppCompatImageView {

    /** Size of the bitmaps drawn by {@link #drawTextToBitmap}, in px. */
    private static final int TEXT_BITMAP_SIZE = 160;
    /**
     * Background colours for the text bitmaps; the label's hash picks one.
     */
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F};

    private final Path clipPath = new Path();

    public Picture(Context context) {
        super(context);
        init();
    }

    public Picture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Picture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The diameter is the shorter side: a 200x120 view gets a circle of radius 60 centred at
        // (100, 60).
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // The clip applies to everything super draws; restoring afterwards keeps it from affecting
        // later drawing on this canvas.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Draws a short text (a person's initials) in white on a coloured background, for people
     * without a picture.
     *
     * @param round a round background when true, a square one otherwise
     */
    public static Bitmap drawTextToBitmap(Context context, String text, boolean round) {
        // A null text draws an empty label, and upper case makes the same initials look alike
        // however they are passed.
        String label = text == null ? "" : text.trim().toUpperCase();
        int size = TEXT_BITMAP_SIZE;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The same label always gets the same colour, since the choice depends only on the label's
        // hash.
        background.setColor(COLORS[Math.abs(label.hashCode()) % COLORS.length]);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, background);
        } else {
            canvas.drawRect(0, 0, size, size, background);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // Align.CENTER centres the text on x; on y the baseline goes half the glyph height below
        // the centre, so the glyphs sit about centred. At size 160 the text is 64 px.
        canvas.drawText(label, size / 2f, size / 2f + bounds.height() / 2f, paint);

        return bitmap;
    }
}
