package fr.velnerel.androkit.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import fr.velnerel.androkit.bitmaphelper.BitmapResourceHelper;
import fr.velnerel.androkit.cache.BitmapInfo;
import fr.velnerel.androkit.cache.CacheImages;
import fr.velnerel.androkit.cache.CacheImagesDisk;
import fr.velnerel.androkit.imageprocessing.ImageProcessor;
import fr.velnerel.androkit.imageprocessing.SubSample;
import fr.velnerel.androkit.network.HttpBitmapDownloader;

/**
 * Base des téléchargeurs d'images : options, image par défaut, caches mémoire et disque, et
 * téléchargement d'une image par HTTP.
 */
public abstract class AbstractImageDownloader {

    protected boolean mLogging;
    protected int mDefaultPriority;
    protected Bitmap mDefaultBitmap;
    protected boolean mUseMemCache;
    protected CacheImages mCacheImages;
    protected boolean mUseDiskCache;
    protected CacheImagesDisk mCachesImagesDisk;
    protected ImageProcessor mImageProcessor;
    protected OnBitmapGettedListener mOnBitmapGettedListener;
    protected OnShowBitmapInImageViewListener mOnShowBitmapInImageViewListener;

    private final Context mContext;
    private final int mSubSample;
    /**
     * Bound to the main looper, so listeners run on the UI thread whichever thread downloads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected AbstractImageDownloader(AbstractBuilder builder) {
        // The application context, so the downloader keeps no Activity alive.
        mContext = builder.mContext.getApplicationContext();
        mLogging = builder.mLogging;
        mDefaultPriority = builder.mDefaultPriority;
        mSubSample = builder.mSubSample;
        mUseMemCache = builder.mUseRamCache;
        mUseDiskCache = builder.mUseDiskCache;
        // 0 means no default image, and mDefaultBitmap stays null.
        if (builder.mDefaultImageId != 0) {
            mDefaultBitmap = BitmapResourceHelper.resourceDecoder(mContext.getResources(), builder.mDefaultImageId);
        }
        // Each cache exists only when enabled. Its field stays null otherwise, so every use checks
        // the flag first.
        if (mUseMemCache) {
            mCacheImages = new CacheImages();
        }
        if (mUseDiskCache) {
            // The disk cache is the process-wide instance, shared with every other downloader.
            mCachesImagesDisk = CacheImagesDisk.getInstance(mContext);
        }
        mImageProcessor = new ImageProcessor();
    }

    public void setOnBitmapGettedListener(OnBitmapGettedListener onBitmapGettedListener) {
        mOnBitmapGettedListener = onBitmapGettedListener;
    }

    public void setOnShowBitmapInImageViewListener(OnShowBitmapInImageViewListener onShowBitmapInImageViewListener) {
        mOnShowBitmapInImageViewListener = onShowBitmapInImageViewListener;
    }

    /**
     * @return the suffix that, after the url, makes the key of an image in both caches
     */
    protected String getIdentifiers() {
        return SubSample.getIdentification(mSubSample);
    }

    /**
     * Looks in the memory cache, then in the disk cache, at the size it was stored.
     */
    protected Bitmap getBitmapFromCache(String url) {
        // For a sample size of 2, the key is the url followed by "#subsample=2".
        String key = url + getIdentifiers();
        BitmapInfo bitmapInfo = null;
        if (mUseMemCache) {
            bitmapInfo = mCacheImages.getBitmapInfoFromCache(key);
        }
        // A disk hit is not copied into the memory cache.
        if (bitmapInfo == null && mUseDiskCache) {
            bitmapInfo = mCachesImagesDisk.getBitmapInfoFromCache(key);
        }
        return bitmapInfo != null ? bitmapInfo.getBitmap() : null;
    }

    /**
     * @return the image downloaded as it is, with no processing and no caching
     */
    protected Bitmap downloadBitmap(String url) {
        return new HttpBitmapDownloader(mContext, mSubSample).downloadImage(url);
    }

    protected Bitmap getBitmap(String url, int priority) {
        return getBitmap(url, priority, 0, 0);
    }

    /**
     * Downloads the image subsampled for a view of width x height (0 x 0 for the configured
     * sample), processes it and stores it in the caches; a failure is reported to downloadFailed.
     */
    protected Bitmap getBitmap(String url, int priority, int width, int height) {
        HttpBitmapDownloader downloader = new HttpBitmapDownloader(mContext, mSubSample);
        DecodedBitmap decoded = downloader.downloadImageWithAutoSampleSize(url, width, height);
        // A failed download reaches the processor as null and comes back as null.
        Bitmap bitmap = mImageProcessor.processAndDestroyInterBitmap(decoded != null ? decoded.bitmap : null);
        if (bitmap == null) {
            // The error is read from the downloader that just ran.
            downloadFailed(url, downloader.getLastDownloadError());
        } else {
            String key = url + getIdentifiers();
            if (mUseMemCache) {
                mCacheImages.addBitmapToCache(key, bitmap);
            }
            if (mUseDiskCache) {
                mCachesImagesDisk.addBitmapToCache(key, bitmap, priority);
            }
        }
        return bitmap;
    }

    /**
     * Reports the failure once, with no view, on the UI thread.
     */
    protected void downloadFailed(final String url, final DownloadError downloadError) {
        // Read once into a local, so a later listener change does not affect this post. With no
        // listener, nothing is posted.
        final OnBitmapGettedListener listener = mOnBitmapGettedListener;
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onImageNotGetted(url, null, downloadError);
                }
            });
        }
    }
}
