/*
 * Text view that applies a bundled font chosen by a numeric weight and can outline its glyphs.
 * Both constructors set the font through setThickness and a size in dip; the XML constructor reads
 * weight, outline width, outline color and size from styled attributes. With an outline width set,
 * onDraw paints the text twice: first a stroke in the outline color, then a fill in the normal
 * color. Fonts are cached per weight in a static map shared by all instances.
 */
package com.dalmeria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.HashMap;
import java.util.Map;

public class NewTextView extends TextView {

    private int outlineTextColor;

    private Context context = null;

    private int textThickness = 4;

    private int outlineTextSize = 0;

    private String textFor = "";

    /**
     * The second argument picks the font weight for TypeFace and the third is the text size in
     * dip; for example, (context, 2, 10) gives roboto_medium at 10dip.
     */
    public NewTextView(Context context, int thickness, int textFor) {
        super(context);
        this.context = context;

        this.setThickness(thickness);
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textFor);
    }

    public NewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NewTextView);
        try {
            // Indexes into the NewTextView styleable: 3 is the weight (default 4, light), 1 the
            // outline width (0 means no outline), 0 the outline color resource (-1 when absent)
            // and 2 the size string.
            this.textThickness = typedArray.getInt(3, 4);
            this.outlineTextSize = typedArray.getInt(1, 0);
            this.outlineTextColor = typedArray.getResourceId(0, -1);
            this.textFor = typedArray.getString(2);

            if (this.textFor == null)
                this.textFor = "14";

            setThickness(this.textThickness);

            // A size of "-1" keeps the size the base view already has; any other string must parse
            // as a float, so "18" becomes 18dip.
            if (!this.textFor.equals("-1"))
                this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(this.textFor));
        } finally {
            typedArray.recycle();
        }
    }

    private void setThickness(int thickness) {
        // In the layout editor the default font is kept and no asset is loaded.
        if (!isInEditMode())
            setTypeface(TypeFace.getTypeface(this.context, thickness));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.outlineTextSize > 0) {
            // The fill color is captured first because setTextColor below replaces it for the
            // stroke pass.
            final int textColor = getTextColors().getDefaultColor();

            // Without an outline color resource, the outline uses the text color itself.
            if (outlineTextColor != -1)
                this.setTextColor(context.getResources().getColor(outlineTextColor));
            else
                this.setTextColor(textColor);

            getPaint().setStrokeWidth(this.outlineTextSize);
            getPaint().setStyle(Paint.Style.STROKE);
            super.onDraw(canvas);

            // Restoring the color, zero stroke width and FILL style before the second pass draws
            // solid text over the stroke and leaves the paint ready for the next frame.
            this.setTextColor(textColor);
            getPaint().setStrokeWidth(0);
            getPaint().setStyle(Paint.Style.FILL);

            super.onDraw(canvas);
        } else
            super.onDraw(canvas);
    }

    static class TypeFace {

        private static final Map<Integer, Typeface> typefaceMap = new HashMap<>();

        public static Typeface getTypeface(Context context, int typefaceValue) {
            // Each key loads its asset at most once; later calls return the cached Typeface.
            if (!typefaceMap.containsKey(typefaceValue)) {
                switch (typefaceValue) {
                    case 0:
                        typefaceMap.put(0, Typeface.createFromAsset(context.getAssets(), "roboto_black.ttf"));
                        break;
                    case 1:
                        typefaceMap.put(1, Typeface.createFromAsset(context.getAssets(), "roboto_bold.ttf"));
                        break;
                    case 2:
                        typefaceMap.put(2, Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf"));
                        break;
                    case 3:
                        typefaceMap.put(3, Typeface.createFromAsset(context.getAssets(), "roboto_regular.ttf"));
                        break;
                    case 4:
                        typefaceMap.put(4, Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf"));
                        break;
                    case 5:
                        typefaceMap.put(5, Typeface.createFromAsset(context.getAssets(), "roboto_thin.ttf"));
                        break;
                    case 6:
                        typefaceMap.put(6, Typeface.createFromAsset(context.getAssets(), "icon_font.ttf"));
                        break;
                    default:
                        // Unknown values fall back to the light font, cached under the given key.
                        typefaceMap.put(typefaceValue, Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf"));
                        break;
                }
            }

            return typefaceMap.get(typefaceValue);
        }
    }
}
