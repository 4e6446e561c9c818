/*
 * Stand-in for the unserved GifImageView: shows the image that its bytes hold (the first frame of a GIF,
 * as Android's bitmap decoder reads it); the frames are not animated.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private byte[] bytes;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void startAnimation() {
        if (bytes != null)
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
