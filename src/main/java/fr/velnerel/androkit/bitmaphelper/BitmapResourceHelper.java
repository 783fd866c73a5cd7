/*
 * Decodes a drawable resource only when its estimated pixel memory, taken from a bounds-only pass,
 * is below the free memory that checkMemory reports. Otherwise it logs and returns null with no
 * error code.
 */
package fr.velnerel.androkit.bitmaphelper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;

public class BitmapResourceHelper extends BitmapHelper {
    private static final String TAG = BitmapResourceHelper.class.getSimpleName();
    private static final boolean ERROR = true;

    public static Bitmap resourceDecoder(Resources res, int resourseId) {
        return resourceDecoder(res, resourseId, new BitmapFactory.Options());
    }

    public static Bitmap resourceDecoder(Resources res, int resourseId, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourseId, opts);

        long bitmapSize = calculateSize(opts);
        long freeMemory = checkMemory(bitmapSize);

        if (freeMemory > bitmapSize) {
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(res, resourseId, opts);
        } else {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "downloadBitmap no memory");
            }
        }
        return bitmap;
    }
}
