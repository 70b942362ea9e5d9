package com.rallabex.utils;

import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * A filtered copy of the bitmap at the given size.
     */
    public static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        // true asks for bilinear filtering, which is smoother when shrinking or enlarging.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
