/*
 * Downloads an image from a URL and decodes it at a sample size derived from the requested
 * dimensions, reusing a disk cache entry when one exists for that URL and sample size.
 * downloadImageWithAutoSampleSize drives up to two attempts. Each attempt takes the stream path
 * for GIFs or when nothing is saved to flash, and otherwise takes the file path, which is also the
 * fallback. Both paths share mInputStream: they open it, read only the image bounds, close it,
 * check the cache and, on a miss, download the image a second time to decode it. The last failure
 * is kept in mDownloadError for getLastDownloadError.
 */
package fr.velnerel.androkit.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.bitmaphelper.BitmapFileHelper;
import fr.velnerel.androkit.bitmaphelper.BitmapStreamHelper;
import fr.velnerel.androkit.cache.BitmapInfo;
import fr.velnerel.androkit.cache.CacheImagesDisk;
import fr.velnerel.androkit.imagedownloader.DecodedBitmap;
import fr.velnerel.androkit.imagedownloader.DownloadError;
import fr.velnerel.androkit.imageprocessing.SubSample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Outil servant à récupérer une image depuis une url.
 */
public class HttpBitmapDownloader extends HttpGetter {

    private static final String TAG = HttpBitmapDownloader.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = true;
    private static final boolean ERROR = true;

    /**
     * Directory for the img_<hash> files; it stays null when the context is null.
     */
    protected File mCacheDir;
    /**
     * Sample size handed to the memory-safe decoders, and used by getSize when measuring.
     */
    protected int mSampleSize = 1;
    /**
     * When false, attempts decode from the stream first, and getSize measures without writing a
     * file.
     */
    protected boolean mSaveInFlash = true;
    protected DownloadError mDownloadError;

    private static final int TIMEOUT = 10000;

    public HttpBitmapDownloader(Context context, boolean saveInFlash) {
        this(context, saveInFlash, 1);
    }

    public HttpBitmapDownloader(Context context, int sampleSize) {
        this(context, true, sampleSize);
    }

    public HttpBitmapDownloader(Context context, boolean saveInFlash, int sampleSize) {
        super(context);
        if (context != null) {
            this.mCacheDir = context.getCacheDir();
        }
        this.mSaveInFlash = saveInFlash;
        this.mSampleSize = sampleSize;
        this.init(TIMEOUT, TIMEOUT);
    }

    public HttpBitmapDownloader(Context context) {
        this(context, true, 1);
    }

    public Bitmap downloadImage(String url) {
        // Zero is passed for both desired dimensions, and null is returned when every attempt
        // failed.
        DecodedBitmap decodedBitmap = downloadImageWithAutoSampleSize(url, 0, 0);
        return (decodedBitmap != null) ? decodedBitmap.bitmap : null;
    }


    /**
     * Télécharge l'image et la décode avec un SubSample calculé
     * correctement afin qu'elle ne soit pas en XXXHDPI !!!
     * Dans le cas où l'image n'est pas en cache avec le subsample calculé, l'image est
     * téléchargée à nouveau !!!
     *
     * @param url
     * @param desiredWidth
     * @param desiredHeight
     * @return DecodedBitmap si image bien décodée sinon null
     */
    public DecodedBitmap downloadImageWithAutoSampleSize(String url, int desiredWidth, int desiredHeight) {
        if (ConfigApp.VERBOSE)
            Log.v(TAG, "downloadImageWithAutoSampleSize url : " + url + " reqWidth " + desiredWidth + " reqHeight " + desiredHeight);

        DecodedBitmap decodedBitmap = null;
        int i = 0;

        //On redownload jusqu'à avoir un resultat non null
        final int maxAttempts = 2;
        // A failed attempt, for example one ending in WRONG_URL, is retried once; after two
        // attempts the last result is returned even if its bitmap is null.
        while ((decodedBitmap == null || decodedBitmap.bitmap == null) && i < maxAttempts) {
            // Non-GIF URLs with saving enabled skip the stream path and go straight to the file
            // path.
            if (url.endsWith("gif") || !mSaveInFlash) {
                decodedBitmap = downloadAsStream(url, desiredWidth, desiredHeight);
            }
            if (decodedBitmap == null || decodedBitmap.bitmap == null) {
                decodedBitmap = downloadAsFile(url, desiredWidth, desiredHeight);
            }
            // Running out of memory ends the loop early instead of spending the second attempt.
            if ((decodedBitmap == null || decodedBitmap.bitmap == null) && mDownloadError == DownloadError.NOT_ENOUGH_MEMORY) {
                if (ConfigApp.ERROR) Log.e(TAG, "downloadImage not enough memory");
                break;
            }
            i++;
        }
        return decodedBitmap;
    }

    private BitmapFactory.Options getBounds() {
        // Reading the bounds consumes the stream, so it is closed and dropped here, and callers
        // download the image again before a full decode.
        BitmapFactory.Options options = BitmapStreamHelper.getBounds(mInputStream);
        this.cleanup();
        mInputStream = null;
        return options;
    }

    private DecodedBitmap downloadAsStream(String url, int desiredWidth, int desiredHeight) {
        DecodedBitmap decodedBitmap = null;
        if (mInputStream == null) {
            mInputStream = super.download(url);
        }
        if (mInputStream != null) {
            BitmapFactory.Options options = this.getBounds();
            // The sample size is part of the cache key, so the same URL cached at another sample
            // size counts as a miss and is downloaded again.
            options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, desiredWidth, desiredHeight);

            // Récupération depuis le cache
            BitmapInfo info = CacheImagesDisk.getInstance(mContext).getBitmapInfoFromCache(url + SubSample.getIdentification(options.inSampleSize));

            if (info == null) {
                mInputStream = super.download(url);
                if (mInputStream != null) {
                    decodedBitmap = BitmapStreamHelper.decodeStreamMemorySafeAutoSample(mInputStream, options, desiredWidth, desiredHeight, mSampleSize);
                    mDownloadError = decodedBitmap.downloadError;
                    this.cleanup();
                } else {
                    mDownloadError = DownloadError.WRONG_URL;
                }
            } else {
                // Récupération du BITMAP depuis le cache
                Bitmap bitmap = info.getBitmap();
                // The cached bitmap is returned with no error and with the sample size computed
                // from the fresh bounds.
                decodedBitmap = new DecodedBitmap(bitmap, null, options.inSampleSize);
            }
            // Cleared on both branches so that the next path or attempt starts with a new
            // download.
            mInputStream = null;
        } else {
            mDownloadError = DownloadError.WRONG_URL;
        }

        return decodedBitmap;
    }

    private DecodedBitmap downloadAsFile(String url, int desiredWidth, int desiredHeight) {
        DecodedBitmap decodedBitmap = null;
        File file = null;
        boolean isDownloaded = false;
        // Everything, including the cache lookup, is skipped when a stream is still held, which
        // leaves decodedBitmap null.
        if (mInputStream == null) {
            mInputStream = download(url);
            if (mInputStream != null) {
                BitmapFactory.Options options = this.getBounds();
                options.inSampleSize = BitmapFileHelper.calculateInSampleSize(options, desiredWidth, desiredHeight);

                // Récupération depuis le cache
                BitmapInfo info = CacheImagesDisk.getInstance(mContext).getBitmapInfoFromCache(url + SubSample.getIdentification(options.inSampleSize));

                if (info == null) {
                    mInputStream = download(url);
                    if (mInputStream != null) {
                        // The second stream is copied to disk, and decoding then works from the
                        // file rather than from the network.
                        file = writeToFile(url);
                    } else {
                        mDownloadError = DownloadError.WRONG_URL;
                    }
                } else {
                    // Récupération du BITMAP depuis le cache
                    Bitmap bitmap = info.getBitmap();
                    decodedBitmap = new DecodedBitmap(bitmap, null, options.inSampleSize);
                    isDownloaded = true;
                }
            } else {
                mDownloadError = DownloadError.WRONG_URL;
            }
        }

        // isDownloaded marks a cache hit, so the file is decoded only after a cache miss that
        // produced a file.
        if (!isDownloaded && file != null) {
            decodedBitmap = BitmapFileHelper.fileDecoderMemorySafeAutoSample(file.getAbsolutePath(), desiredWidth, desiredHeight, mSampleSize);
            mDownloadError = decodedBitmap.downloadError;
            this.cleanup();
            mInputStream = null;
        }

        return decodedBitmap;
    }

    /**
     * Lance le téléchargement d'une image avec l'adresse de téléchargement.
     */
    @Override
    protected InputStream download(String urlToDownload) {
        if (ConfigApp.DEBUG) Log.d(TAG, "download");

        InputStream resultInputStream = null;
        // Errors of any kind, from a malformed URL to a failed connect, end as a null stream,
        // which callers record as WRONG_URL.
        try {
            URL url = new URL(urlToDownload);
            URLConnection conn = url.openConnection();
            conn.addRequestProperty("Accept-Encoding", "gzip");
            conn.connect();
            resultInputStream = url.openStream();

        } catch (Exception e) {
            if (ConfigApp.ERROR) Log.e(TAG, "download exception=" + e.getMessage());
            if (ConfigApp.ERROR) e.printStackTrace();
        }
        return resultInputStream;
    }

    /**
     * Ecris le flux téléchargé depuis le WebService sur le disque !!!!
     */
    public File writeToFile(String url) {
        if (ConfigApp.VERBOSE) Log.v(TAG, "writeToFile");

        // Files are named img_ plus the URL's hashCode, the same name getSize checks for, so a
        // file written here lets getSize skip the download.
        int urlHashcode = url.hashCode();
        File file = new File(mCacheDir, "img_" + urlHashcode);
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(file);
            byte buffer[] = new byte[8192];
            int i;

            //Ecriture sur le disque
            while ((i = mInputStream.read(buffer)) > 0) {
                fileoutputstream.write(buffer, 0, i);
            }
            fileoutputstream.flush();
            fileoutputstream.close();
            if (ConfigApp.DEBUG) Log.d(TAG, "downloadImage save finished");
        } catch (Exception e) {
            if (ConfigApp.ERROR) Log.e(TAG, "downloadImage Exception " + e.getMessage());
            if (ConfigApp.ERROR) e.printStackTrace();
            // A partial file would be decoded as if complete
            file.delete();
        }

        // The File is returned even after a failure, when it has just been deleted.
        return file;
    }


    /**
     * Renvoie la taille occupée par la bitmap téléchargée (4 octets par pixel).
     */
    public long getSize(String url) {
        // Only the header is decoded, so outWidth and outHeight are filled in without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mSampleSize;
        options.inJustDecodeBounds = true;

        int urlHashcode = url.hashCode();
        File file = new File(mCacheDir, "img_" + urlHashcode);

        // A file already written by writeToFile is measured without touching the network.
        if (file.exists()) {
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
            mInputStream = this.download(url);
            if (mInputStream != null) {
                if (mSaveInFlash) {
                    file = writeToFile(url);
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    this.cleanup();
                } else {
                    if (ConfigApp.DEBUG) Log.d(TAG, "downloadImage justdownload");
                    BitmapFactory.decodeStream(new FlushedInputStream(mInputStream), null, options);
                    this.cleanup();
                }
            }
        }
        // Four bytes per pixel: a 1000 by 800 image gives 3,200,000, and if the download failed
        // the out fields stay 0, so the result is 0 too.
        long total = options.outHeight * options.outWidth * 4;
        return total;
    }

    public DownloadError getLastDownloadError() {
        return mDownloadError;
    }

}
