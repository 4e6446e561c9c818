package com.dalmeria.inevent.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures no larger than needed, so big camera files do not run out of memory.
 */
public class BitmapHelper {

    /**
     * Decodes the file at a power-of-two reduction that keeps it at least reqWidth by reqHeight.
     * A size of 0 (e.g. a view not laid out yet) puts no limit on that side. Null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }

        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;

        // The largest power of two that keeps both sides at or above the ones asked for.
        while ((reqHeight <= 0 || halfHeight / inSampleSize >= reqHeight)
                && (reqWidth <= 0 || halfWidth / inSampleSize >= reqWidth)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
