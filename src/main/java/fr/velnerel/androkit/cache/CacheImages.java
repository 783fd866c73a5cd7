/*
 * Keeps decoded images in memory under string keys. Once the summed byte counts of the stored
 * images pass the limit, the least recently used images are evicted.
 */
package fr.velnerel.androkit.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Cache mémoire des images, limité au huitième de la mémoire de l'application
 */
public class CacheImages {

    /**
     * The limit is maxMemory/8 bytes, capped at Integer.MAX_VALUE. For example, a 256 MiB heap
     * gives a 32 MiB cache.
     */
    private final LruCache<String, BitmapInfo> mCache = new LruCache<String, BitmapInfo>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, BitmapInfo value) {
            return value.getBitmap().getByteCount();
        }
    };

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // A null image is dropped here, because sizeOf would fail on it.
        if (bitmap != null) {
            mCache.put(key, new BitmapInfo(bitmap));
        }
    }

    public BitmapInfo getBitmapInfoFromCache(String key) {
        return mCache.get(key);
    }
}
