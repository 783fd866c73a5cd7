package fr.velnerel.androkit.bitmaphelper;

import android.graphics.BitmapFactory;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.utils.MemoryUtils;

abstract class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Returns a power of two, and 1 when the image already fits in the requested size. Example:
     * 4000x3000 requested at 500x500 gives halves of 2000x1500; the loop stops at 4, since 1500/4
     * = 375 is not above 500.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((height > reqHeight) || (width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "calculateInSampleSize reqwidth " + reqWidth + " reqheight " + reqHeight +
                    " height " + height + " width " + width + " samplesize " + inSampleSize);
        }
        return inSampleSize;
    }

    /**
     * When the first reading does not exceed bitmapSize, waits 200 ms and reads once more to give
     * the heap a chance to be freed. An interrupt keeps the first reading.
     */
    protected static long checkMemory(long bitmapSize) {
        long freeMemory = MemoryUtils.getTheoreticalFreeSize();
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "checkMemory free mem " + freeMemory);
        }

        if (freeMemory <= bitmapSize) {
            try {
                Thread.sleep(200);
                freeMemory = MemoryUtils.getTheoreticalFreeSize();
            } catch (InterruptedException e) {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "checkMemory exception=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return freeMemory;
    }

    /**
     * The division applies the sample size only once, although subsampling shrinks both sides. A
     * sample of 0 is treated as 1 so the division cannot fail.
     */
    public static long calculateSize(BitmapFactory.Options boundOpts) {
        // *4 car ARGB (ARGB le chaque A,R,G,B sont codé sur 1 octet => 4*8 bits = 32 bits par pixels)

        return (long) boundOpts.outHeight * boundOpts.outWidth * 4 / (boundOpts.inSampleSize == 0 ? 1 : boundOpts.inSampleSize);
    }
}
