/*
 * Builds a label for a Tag: an uppercased, single-line, white NewTextView whose background is
 * filled with the tag's color. The two createTag overloads differ only in width, either
 * wrap-content or a fixed dimension resource. Both finish in getView, which does all the styling.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tag;

import nacao.seara.convencao.R;

/**
 * TagView.
 */
public class TagView {

    /**
     * Create a tag view.
     *
     * @param context Context.
     * @param tag     Tag.
     * @return View View.
     */
    public static View createTag(Context context, Tag tag) {
        // Weight 2 selects roboto_medium in NewTextView.TypeFace, and 10 is the text size in dip.
        NewTextView tagTextView = new NewTextView(context, 2, 10);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        return getView(context, tag, tagTextView, layoutParams);
    }

    /**
     * Create a tag view.
     *
     * @param context       Context.
     * @param tag           Tag.
     * @param dimensionsRes Dimensions resource.
     * @return View View.
     */
    public static View createTag(Context context, Tag tag, @DimenRes int dimensionsRes) {
        NewTextView tagTextView = new NewTextView(context, 2, 10);
        // The dimension resource is resolved to a pixel size and used as the width.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                context.getResources().getDimensionPixelSize(dimensionsRes), ViewGroup.LayoutParams.WRAP_CONTENT
        );

        return getView(context, tag, tagTextView, layoutParams);
    }

    @NonNull
    public static View getView(Context context, Tag tag, NewTextView tagTextView, ViewGroup.LayoutParams layoutParams) {
        tagTextView.setHorizontallyScrolling(true);
        tagTextView.setEllipsize(TextUtils.TruncateAt.END);
        tagTextView.setSingleLine(true);
        tagTextView.setMaxLines(1);
        tagTextView.setTextColor(Color.parseColor("#ffffff"));
        tagTextView.setLayoutParams(layoutParams);
        tagTextView.setText(tag.getName().toUpperCase());
        tagTextView.setBackgroundResource(R.drawable.tag_text);

        // Padding is given in dip, 8 at the sides and 4 at top and bottom, and converted to pixels
        // through dipToPixels.
        GlobalContents globalContents = GlobalContents.getGlobalContents(context);
        int horizontalPadding = globalContents.dipToPixels(8.0F);
        int verticalPadding = globalContents.dipToPixels(4.0F);

        tagTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        tagTextView.setGravity(Gravity.CENTER);

        // The cast needs tag_text to inflate as a GradientDrawable. mutate gives this view its own
        // drawable state, so tinting one tag does not recolor others that use the same resource.
        GradientDrawable gradientDrawable = (GradientDrawable) tagTextView.getBackground().mutate();

        // The tag's color string must be a form Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException. Stroke and fill share the color, so the 1-pixel border
        // blends into the fill.
        gradientDrawable.setStroke(1, Color.parseColor(tag.getColor()));
        gradientDrawable.setColor(Color.parseColor(tag.getColor()));

        return tagTextView;
    }
}
