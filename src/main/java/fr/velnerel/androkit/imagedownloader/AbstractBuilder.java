/*
 * Holds the options shared by the image downloaders. Each setter returns the builder so that calls
 * can be chained, and the downloader constructor reads these package-private fields directly.
 */
package fr.velnerel.androkit.imagedownloader;

import android.content.Context;

/**
 * Options communes des téléchargeurs d'images
 */
public abstract class AbstractBuilder {

    final Context mContext;
    final int mDefaultImageId;
    int mDefaultPriority = 0;
    /**
     * This sample size is passed to the HTTP downloader and is also used in the cache-key suffix,
     * so images decoded at different samples never share a key.
     */
    int mSubSample = 1;
    /**
     * The disk cache is off by default, while the memory cache is on.
     */
    boolean mUseDiskCache = false;
    boolean mUseRamCache = true;
    boolean mLogging = false;

    /**
     * @param defaultImageId drawable shown while an image loads, 0 for none
     */
    public AbstractBuilder(Context context, int defaultImageId) {
        mContext = context;
        mDefaultImageId = defaultImageId;
    }

    public AbstractBuilder setDefaultPriority(int defaultPriority) {
        mDefaultPriority = defaultPriority;
        return this;
    }

    public AbstractBuilder setSubSampleImage(int subSampling) {
        mSubSample = subSampling;
        return this;
    }

    public AbstractBuilder setUseDiskCache(boolean useDiskCache) {
        mUseDiskCache = useDiskCache;
        return this;
    }

    public AbstractBuilder setUseRamCache(boolean useRamCache) {
        mUseRamCache = useRamCache;
        return this;
    }

    public AbstractBuilder setLogging(boolean logging) {
        mLogging = logging;
        return this;
    }
}
