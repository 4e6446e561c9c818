/*
 * Flow layout that places every child not GONE left to right in child order, wrapping to a new row
 * when the next child would pass the right padding edge. A fixed gap separates neighbours and
 * rows. onMeasure and onLayout run the same wrapping walk: the first sizes the view from the
 * widest row and the summed row heights, and the second places children using the widths the first
 * measured, so layout relies on a prior measure.
 */
package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and starts a new row when the next child does not fit
 * (tags, check boxes).
 */
public class RowLayout extends ViewGroup {

    /** Gap between two children of a row and between two rows, in dp. */
    private static final int SPACING_DP = 4;

    private final int spacing;

    public RowLayout(Context context) {
        this(context, null);
    }

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the dp gap to pixels once; at density 2, 4 dp becomes 8 px.
        spacing = Math.round(SPACING_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, every child stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // The x > 0 test keeps the first child of a row from wrapping. A child wider than the
            // whole width then sits alone on its row instead of leaving an empty row before it.
            if (x > 0 && x + childWidth > maxWidth) {
                // Next row.
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }

            x += childWidth;
            // widest is taken before the trailing gap is added, so a row's last gap never counts
            // toward the measured width.
            widest = Math.max(widest, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }

        int contentHeight = y + rowHeight;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int left = getPaddingLeft();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            if (x > left && x + childWidth > maxRight) {
                x = left;
                y += rowHeight + spacing;
                rowHeight = 0;
            }

            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + spacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
