/*
 * Decodes an image from an InputStream once caller-supplied bounds show that the estimated pixel
 * memory fits in free memory. getBounds does the bounds-only pass and returns options switched
 * back to full decoding. Because that pass reads the stream, the later decode needs a stream
 * positioned at the start of the image again.
 */
package fr.velnerel.androkit.bitmaphelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.imagedownloader.DecodedBitmap;
import fr.velnerel.androkit.imagedownloader.DownloadError;

import java.io.InputStream;

public class BitmapStreamHelper extends BitmapHelper {
    private static final String TAG = BitmapStreamHelper.class.getSimpleName();
    private static final boolean ERROR = true;

    public static DecodedBitmap decodeStreamMemorySafe(InputStream is, BitmapFactory.Options boundOpts) {
        // Zero requested sizes make the auto-sample path keep the sample already in the options.
        return decodeStreamMemorySafeAutoSample(is, boundOpts, 0, 0, boundOpts.inSampleSize);
    }

    public static DecodedBitmap decodeStreamMemorySafeAutoSample(InputStream is, BitmapFactory.Options boundOpts, int reqWidth, int reqHeight, int inSampleSize) {
        Bitmap bitmap = null;
        DownloadError error = null;

        // The estimate uses the sample already in boundOpts, before a new one is computed below.
        // Unlike the file helper, there is no retry with a larger sample.
        long bitmapSize = calculateSize(boundOpts);
        long freeMemory = checkMemory(bitmapSize);

        if (freeMemory > bitmapSize) {
            if (reqWidth != 0 && reqHeight != 0)
                boundOpts.inSampleSize = calculateInSampleSize(boundOpts, reqWidth, reqHeight);
            else
                boundOpts.inSampleSize = inSampleSize;

            bitmap = BitmapFactory.decodeStream(is, null, boundOpts);
            if (bitmap == null)
                error = DownloadError.COULDNT_BE_DECODE;
        } else {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "downloadBitmap no memory");
            }
            error = DownloadError.NOT_ENOUGH_MEMORY;
        }

        return new DecodedBitmap(bitmap, error, boundOpts.inSampleSize);
    }

    public static BitmapFactory.Options getBounds(InputStream is) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opts);
        opts.inJustDecodeBounds = false;
        return opts;
    }
}
