/*
 * Decodes image files into DecodedBitmap results only after checking that the estimated pixel
 * memory fits in free memory. The private decoder first reads the bounds and sizes the bitmap
 * through calculateSize. It then asks checkMemory for free memory, which waits once and re-reads
 * when short, and either decodes or reports NOT_ENOUGH_MEMORY. The auto-sample entry point picks a
 * sample size and runs that decoder; on a memory failure it doubles the sample and tries exactly
 * once more.
 */
package fr.velnerel.androkit.bitmaphelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.imagedownloader.DecodedBitmap;
import fr.velnerel.androkit.imagedownloader.DownloadError;
import fr.velnerel.androkit.utils.MemoryUtils;

import java.text.DecimalFormat;

public class BitmapFileHelper extends BitmapHelper {
    private static final boolean DEBUG = true;
    private static final String TAG = BitmapFileHelper.class.getSimpleName();
    private static final boolean ERROR = true;

    public static DecodedBitmap fileDecoderMemorySafe(String filepath) {
        return fileDecoderMemorySafe(filepath, new BitmapFactory.Options());
    }

    /**
     * Mutates the caller's options: the bounds pass overwrites the out fields, and the
     * inSampleSize stored in opts is the sample the result reports. Example: 4000x3000 with
     * inSampleSize 2 is estimated at 4000*3000*4/2 = 24,000,000 bytes.
     */
    private static DecodedBitmap fileDecoderMemorySafe(String filepath, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        DownloadError error = null;

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);

        long bitmapSize = calculateSize(opts);
        long freeMemory = checkMemory(bitmapSize);

        MemoryUtils.logHeap(ConfigApp.DEBUG);

        if (ConfigApp.DEBUG) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            // The divisions are on longs, so only whole megabytes reach the formatter; 24,000,000
            // bytes shows as 22 with two zero decimals.
            Log.d(TAG, "fileDecoderMemorySafe free " + df.format(new Double(freeMemory / (1024 * 1024))) + " bitmap size " +
                    df.format(new Double(bitmapSize / (1024 * 1024))));
        }

        opts.inJustDecodeBounds = false;
        if (freeMemory > bitmapSize) {
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filepath, opts);
            if (bitmap == null) {
                error = DownloadError.COULDNT_BE_DECODE;
            }
        } else {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "fileDecoderMemorySafe no memory");
            }
            error = DownloadError.NOT_ENOUGH_MEMORY;
        }

        return new DecodedBitmap(bitmap, error, opts.inSampleSize);
    }

    public static DecodedBitmap fileDecoderMemorySafeAutoSample(String filepath, int reqWidth, int reqHeight, int inSampleSize) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "fileDecoderWithAutoSampleSize " + filepath);

        // When both requested sizes are non-zero, calculateInSampleSize doubles the sample while
        // both halved sides stay above the request, so 4000x3000 for 1000x750 gives 2. Otherwise
        // the given sample is used as is.
        BitmapFactory.Options boundOpts = fileGetBound(filepath);
        if (reqWidth != 0 && reqHeight != 0)
            boundOpts.inSampleSize = calculateInSampleSize(boundOpts, reqWidth, reqHeight);
        else
            boundOpts.inSampleSize = inSampleSize;

        DecodedBitmap decoded = fileDecoderMemorySafe(filepath, boundOpts);
        if (decoded.downloadError == DownloadError.NOT_ENOUGH_MEMORY) {
            // A sample of 0 becomes 2 rather than staying 0, so the retry always asks for a
            // smaller decode.
            boundOpts.inSampleSize = (boundOpts.inSampleSize == 0 ? 2 : boundOpts.inSampleSize * 2);
            decoded = fileDecoderMemorySafe(filepath, boundOpts);
        }
        return decoded;
    }

    public static BitmapFactory.Options fileGetBound(String filepath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, opts);
        opts.inJustDecodeBounds = false;
        return opts;
    }

    public static long fileGetSize(String filepath) {
        BitmapFactory.Options opts = fileGetBound(filepath);
        return opts.outHeight * opts.outWidth * 4;
    }
}
