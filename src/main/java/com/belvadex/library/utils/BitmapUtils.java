package com.belvadex.library.utils;

import android.graphics.BitmapFactory;

/**
 * Utility class for decoding bitmaps.
 */
public final class BitmapUtils {

    /**
     * Constructor.
     */
    private BitmapUtils() {
    }

    /**
     * Computes the power-of-two sample size that keeps the decoded picture within both bounds.
     * @param options Options holding the picture size, as decoded with <code>inJustDecodeBounds</code>.
     * @param minSideLength Largest length of the shorter side of the decoded picture.
     * @param maxNumOfPixels Largest number of pixels of the decoded picture.
     * @return the sample size.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;

        while (sampleSize < Math.max(width, height)
                && (Math.min(width, height) / sampleSize > minSideLength
                || (long) (width / sampleSize) * (height / sampleSize) > maxNumOfPixels)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
