/*
 * Acts as a RecyclerView item decoration in two matched steps: getItemOffsets reserves a gap after
 * each item except the last, and onDraw paints the divider drawable into exactly that gap. Both
 * steps use the drawable's intrinsic size along the list's axis and both skip the last adapter
 * item, so the reserved space and the drawing stay in step. Any orientation value other than
 * VERTICAL is treated as horizontal.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the rows (vertical list) or columns (horizontal list) of a RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    /**
     * @param orientation {@link LinearLayoutManager#VERTICAL} (1) or {@link LinearLayoutManager#HORIZONTAL} (0)
     */
    public DividerItemDecoration(Context context, int orientation, @DrawableRes int dividerRes) {
        this.divider = ContextCompat.getDrawable(context, dividerRes);
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // When the drawable is null, nothing is drawn here and getItemOffsets reserves no space.
        if (divider == null) return;

        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            // The divider spans the list's width inside its padding.
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isLast(child, parent)) continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Starts just below the child's bottom margin and follows its translationY, so the
                // divider moves with the item during animations.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                int bottom = top + dividerHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isLast(child, parent)) continue;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The same rule on the x axis: right after the child's right margin, following
                // translationX.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                int right = left + dividerWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        boolean last = isLast(view, parent);

        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, last ? 0 : dividerHeight());
        } else {
            outRect.set(0, 0, last ? 0 : dividerWidth(), 0);
        }
    }

    /** No divider after the last item. */
    private boolean isLast(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // NO_POSITION, which a view no longer bound to an item reports, counts as last, so such a
        // view gets neither a gap nor a divider. With no adapter the count is 0, and only
        // NO_POSITION (-1) can match.
        return position == RecyclerView.NO_POSITION || position == count - 1;
    }

    private int dividerHeight() {
        // A drawable without an intrinsic size, such as a plain colour, reports -1, so the gap is
        // at least 1 px.
        return Math.max(divider.getIntrinsicHeight(), 1);
    }

    private int dividerWidth() {
        return Math.max(divider.getIntrinsicWidth(), 1);
    }
}
