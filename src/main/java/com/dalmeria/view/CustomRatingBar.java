/*
 * Draws five vector stars, with the filled part of each clipped to the score, and lets the user
 * set the score by touching along the row. Drawing and touch share one geometry: starSize picks a
 * square cell that fits the padded area, and the row is centred horizontally, so a touch's x maps
 * straight to a star count. Scores set from code are rounded to the nearest whole or half star,
 * while touches round up, and each change made by touch is reported through the
 * IRatingBarCallbacks listener.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalmeria.inevent.R;

/**
 * A row of five stars the user taps or drags across to give a score; whole stars, or half stars
 * when enabled.
 */
public class CustomRatingBar extends View {

    private static final int STARS = 5;

    public interface IRatingBarCallbacks {
        void scoreChanged(float newCount);
    }

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    private float score = 0f;
    private boolean halfStars = false;
    private IRatingBarCallbacks onScoreChanged;

    public CustomRatingBar(Context context) {
        super(context);
        init(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        filledPaint.setColor(ContextCompat.getColor(context, R.color.ratingStarFilled));
        emptyPaint.setColor(ContextCompat.getColor(context, R.color.ratingStarEmpty));
        setClickable(true);
    }

    public void setScore(float score) {
        // Rounds to the nearest step, then clamps to 0..5: 3.4 gives 3 with whole stars and 3.5
        // with half stars (round(6.8) = 7, 7 / 2 = 3.5); -1 gives 0 and 9 gives 5. The listener is
        // not called here.
        this.score = Math.max(0f, Math.min(STARS, halfStars ? Math.round(score * 2f) / 2f : Math.round(score)));
        invalidate();
    }

    public float getScore() {
        return score;
    }

    public void setHalfStars(boolean halfStars) {
        this.halfStars = halfStars;
        // Reapplies the rounding under the new mode, so turning half stars off moves a score of
        // 2.5 to 3.
        setScore(score);
    }

    public void setOnScoreChanged(IRatingBarCallbacks onScoreChanged) {
        this.onScoreChanged = onScoreChanged;
    }

    private float round(float value) {
        // Rounds up, so any touch inside a star counts that star: with whole stars 2.3 becomes 3,
        // and with half stars ceil(4.6) / 2 = 2.5.
        return halfStars ? (float) Math.ceil(value * 2f) / 2f : (float) Math.ceil(value);
    }

    private float starSize() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each star gets a square cell, the smaller of a fifth of the width and the full height.
        return Math.min(width / STARS, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40 dp per star plus padding; resolveSize lets an exact or at-most size from the
        // parent win.
        int star = Math.round(40 * getResources().getDisplayMetrics().density);
        int width = resolveSize(star * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(star + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                // Keeps a scrolling parent from taking over the gesture while the finger drags
                // across the stars.
                getParent().requestDisallowInterceptTouchEvent(true);
                float size = starSize();
                float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * STARS) / 2f;
                float newScore = size <= 0 ? 0 : (event.getX() - left) / size;
                // A touch never clears the rating: the least it gives is one star, or half a star,
                // even for a touch left of the first star.
                newScore = Math.max(halfStars ? 0.5f : 1f, Math.min(STARS, round(newScore)));

                // The listener fires only when the value changes, so a drag within one step
                // reports once.
                if (newScore != score) {
                    score = newScore;
                    invalidate();
                    if (onScoreChanged != null) {
                        onScoreChanged.scoreChanged(score);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                // Consuming DOWN keeps the MOVE and UP of the same gesture coming to this view.
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        if (size <= 0) return;

        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * STARS) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;

        for (int i = 0; i < STARS; i++) {
            float x = left + i * size;
            // An outer radius of 0.45 of the cell leaves a small gap between neighbouring stars.
            buildStar(x + size / 2f, top + size / 2f, size * 0.45f);

            canvas.drawPath(starPath, emptyPaint);

            // The covered part of star i: with a score of 2.5, stars 0 and 1 get 1, star 2 gets
            // 0.5 and the rest get 0.
            float fill = Math.max(0f, Math.min(1f, score - i));
            if (fill > 0f) {
                int save = canvas.save();
                // Clipping the filled star to the left fraction of its cell draws a partial star
                // over the empty one.
                canvas.clipRect(x, top, x + size * fill, top + size);
                canvas.drawPath(starPath, filledPaint);
                canvas.restoreToCount(save);
            }
        }
    }

    /** A five-pointed star centred on (cx, cy). */
    private void buildStar(float cx, float cy, float outerRadius) {
        float innerRadius = outerRadius * 0.45f;
        starPath.reset();
        for (int i = 0; i < 10; i++) {
            // Ten points 36 degrees apart, starting straight up, alternate between outer tips and
            // inner corners; y is subtracted because canvas y grows downward.
            double angle = Math.PI / 2 + i * Math.PI / 5;
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float px = cx + (float) (radius * Math.cos(angle));
            float py = cy - (float) (radius * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(px, py);
            } else {
                starPath.lineTo(px, py);
            }
        }
        starPath.close();
    }
}
