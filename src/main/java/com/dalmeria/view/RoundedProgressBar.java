/*
 * Paints a rounded track across the full padded width and, over it, a rounded fill whose width
 * follows percent. Both use one shared RectF and a corner radius of half the height, so their ends
 * are semicircles. setPercent keeps the value within 0..1 and redraws.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar with round ends, filled from the left by a fraction between 0 and 1.
 */
public class RoundedProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent = 0f;

    public RoundedProgressBar(Context context) {
        super(context);
        init();
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setColor(Color.parseColor("#E0E0E0"));
        progressPaint.setColor(Color.parseColor("#1565C0"));
    }

    /**
     * Values outside 0..1 (or NaN) are clamped.
     */
    public void setPercent(float percent) {
        // NaN needs its own test: every comparison with NaN is false, so it would pass both range
        // checks unchanged.
        if (Float.isNaN(percent) || percent < 0f) {
            percent = 0f;
        } else if (percent > 1f) {
            percent = 1f;
        }
        this.percent = percent;
        invalidate();
    }

    public float getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing to draw before layout or when the padding takes all the space.
        if (width <= 0 || height <= 0) {
            return;
        }
        final float radius = height / 2f;
        final float left = getPaddingLeft();
        final float top = getPaddingTop();

        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        if (percent > 0f) {
            // The fill is never narrower than its height, so its round ends stay round.
            final float fill = Math.max(height, width * percent);
            // Example: a width of 200, a height of 10 and a percent of 0.02 give 4, raised to 10;
            // a percent of 0.5 gives 100.
            rect.set(left, top, left + fill, top + height);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
