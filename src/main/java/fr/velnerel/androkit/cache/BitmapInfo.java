/*
 * Wraps one decoded image so that both the memory and disk caches return the same holder type.
 */
package fr.velnerel.androkit.cache;

import android.graphics.Bitmap;

/**
 * Une image en cache
 */
public class BitmapInfo {

    private final Bitmap mBitmap;

    public BitmapInfo(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
