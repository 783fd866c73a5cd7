package fr.velnerel.androkit.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fr.velnerel.androkit.bitmaphelper.BitmapFileHelper;

/**
 * Cache disque des images, un fichier PNG par clé dans le dossier de cache de l'application
 */
public class CacheImagesDisk {

    /**
     * One instance per process. The first call's context fixes the directory, and later contexts
     * are ignored.
     */
    private static CacheImagesDisk sInstance;

    private final File mDirectory;

    private CacheImagesDisk(File directory) {
        mDirectory = directory;
        // The result is ignored. If the directory is missing, writes fail with an IOException and
        // are skipped.
        mDirectory.mkdirs();
    }

    /**
     * @param context the app's context; without one, the cache lives in the temporary directory
     */
    public static synchronized CacheImagesDisk getInstance(Context context) {
        if (sInstance == null) {
            // Without a context, the directory falls under java.io.tmpdir.
            File parent = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            sInstance = new CacheImagesDisk(new File(parent, "images"));
        }
        return sInstance;
    }

    /**
     * Stores the image under the key; a null image is not stored. The priority is kept for
     * nothing else: the files stay until the system clears the cache directory.
     */
    public synchronized void addBitmapToCache(String key, Bitmap bitmap, int priority) {
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(getFile(key))) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // image non mise en cache
            }
        }
    }

    /**
     * The methods share one lock, so a read never sees a file this instance is still writing.
     */
    public synchronized BitmapInfo getBitmapInfoFromCache(String key) {
        File file = getFile(key);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        return bitmap != null ? new BitmapInfo(bitmap) : null;
    }

    /**
     * @return the image decoded with a sample size that suits requiredWidth x requiredHeight
     */
    public synchronized BitmapInfo getBitmapInfoFromCache(String key, int requiredWidth, int requiredHeight) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = BitmapFileHelper.fileGetBound(file.getAbsolutePath());
        options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, requiredWidth, requiredHeight);
        // The same options object read for the bounds now carries the sample size into the real
        // decode.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap != null ? new BitmapInfo(bitmap) : null;
    }

    private File getFile(String key) {
        // Hex hash plus key length. For example, "abc" hashes to 96354, giving "img_17862_3".
        // Negative hashes give eight hex digits, and a null key throws.
        return new File(mDirectory, "img_" + Integer.toHexString(key.hashCode()) + "_" + key.length());
    }
}
