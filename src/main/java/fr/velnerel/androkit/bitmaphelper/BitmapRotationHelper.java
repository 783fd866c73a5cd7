/*
 * Applies the EXIF orientation of an image file by decoding it, rotating it with a Matrix and
 * re-encoding it as JPEG into an app-private folder, then returns a RotateData describing where
 * the usable image is. Instances come only from the Builder, which fixes the context, the folder
 * name and the subsampling policy. rotateImage estimates the raw ARGB size and then loops. When
 * twice the subsampled estimate fits in free memory it decodes, rotates and saves; otherwise, or
 * after an OutOfMemoryError, it raises the sample by a fixed step up to a maximum.
 * saveBitmapToFile and deleteTmpFile share getDestinationFile, so the file written for a name is
 * the one deleted for it.
 */
package fr.velnerel.androkit.bitmaphelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.utils.MemoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rotate a bitmap if needed
 */
public final class BitmapRotationHelper {

    private static final String TAG = BitmapRotationHelper.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Bytes per pixel assumed for the size estimate, matching four 8-bit ARGB channels.
     */
    private static final int PIXEL_MULTIPLICATER = 4;

    /**
     * Read at the start of every loop pass in rotateImage; when false, only one decode attempt is
     * made even if memory is short.
     */
    private boolean mAutoSubsample;
    /**
     * Added to the sample size after each failed attempt, so growth is linear: with step 2 the
     * samples tried are 1, 3, 5 and 7.
     */
    private int mSubsampleStep;
    /**
     * Attempts stop once the sample exceeds this value; with step 2 and max 8, reaching 9 ends the
     * loop.
     */
    private int mMaxSubSample;
    /**
     * Used only to resolve the app-private temporary folder.
     */
    private Context mContext;
    private String mTmpImagePath;

    /**
     * Private so that instances are built through Builder, which sets every field.
     */
    private BitmapRotationHelper() {

    }

    /**
     * Rotates the image according to its EXIF orientation and writes the result
     * to a temporary file, subsampling it if there is not enough memory.
     *
     * @return the rotation result, or null if the image bounds couldn't be read
     */
    public RotateData rotateImage(String imagePathToProcess, String imageFileName) {
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "rotateImage - imagePathToProcess=" + imagePathToProcess);
        }

        int width;
        int height;
        final RotateData data = new RotateData();

        String path = imagePathToProcess;

        Bitmap srcBitmap = null;
        Bitmap rotatedBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePathToProcess, options);
            width = options.outWidth;
            height = options.outHeight;

        } catch (Exception e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "rotateImage - " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        // Raw size before any subsampling; for example, 4000x3000 gives 48,000,000 bytes.
        final long originalImageLength = width * height * PIXEL_MULTIPLICATER;

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "rotateImage originalImageLength=" + originalImageLength);
        }

        // These defaults mean no rotation happens unless the EXIF tag names one of the three
        // rotation angles.
        boolean doTheRotation = true;
        int rotationScale = -1;
        ExifInterface exif;

        try {
            exif = new ExifInterface(imagePathToProcess);
            // A missing or non-numeric orientation tag makes parseInt throw, which the generic
            // catch below absorbs, so the original path is returned unrotated.
            int rotation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

            switch (rotation) {
            case ExifInterface.ORIENTATION_NORMAL:
                doTheRotation = false;
                rotationScale = -1;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationScale = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationScale = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationScale = 270;
                break;
            // Mirrored, transposed and undefined orientations land here and are left untouched.
            default:
                doTheRotation = false;
                rotationScale = -1;

                break;
            }

            if (doTheRotation && rotationScale != -1) {
                if (ConfigApp.DEBUG) {
                    Log.d(TAG, "rotateImage - rotation is needed with an angle of = " + rotationScale);
                }

                int inSampleSize = 1;
                boolean loop = true;

                while (loop) {
                    try {
                        // Reset on each pass, so every branch below ends the loop unless
                        // auto-subsampling is on.
                        loop = mAutoSubsample; // on reload la valeur réel en cas de changement

                        if (ConfigApp.DEBUG) {
                            Log.d(TAG, "rotateImage current subsample=" + inSampleSize);
                        }

                        // 2 = rotated bitmap + bitmap before rotation
                        if (originalImageLength != -1L
                                && originalImageLength / inSampleSize * 2 < MemoryUtils.getTheoreticalFreeSize()) {

                            if (ConfigApp.DEBUG) {
                                Log.d(TAG,
                                        "Enough space ("
                                                + MemoryUtils.getTheoreticalFreeSize() / (1024 * 1024)
                                                + "M) available yet to allocate "
                                                + originalImageLength / inSampleSize * 2 / (1024 * 1024)
                                                + "M for Bitmap rotation (Original size = " + 2 * originalImageLength / (1024 * 1024) + "M)");
                            }

                            // Passed the memory check, where the estimate counts both the source
                            // and the rotated copy: 48,000,000 bytes at sample 3 needs more than
                            // 48,000,000/3*2 = 32,000,000 bytes free.
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            // BitmapFactory rounds a non-power-of-two sample down, so 3 decodes
                            // like 2, and 5 or 7 decode like 4.
                            bitmapOptions.inSampleSize = inSampleSize;
                            srcBitmap = BitmapFactory.decodeFile(imagePathToProcess, bitmapOptions);

                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationScale);
                            // Filtering is on. A 90 or 270 degree turn swaps the sides, so a
                            // 2000x1500 decode yields 1500x2000.
                            rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

                            // Dimensions are recorded before saving, so they describe the rotated
                            // bitmap even when the file write fails.
                            data.width = rotatedBitmap.getWidth();
                            data.height = rotatedBitmap.getHeight();

                            // If saving fails, the original path is kept.
                            String savedPath = saveBitmapToFile(rotatedBitmap, imageFileName);
                            // Any completed rotation ends the loop, whether or not the save
                            // produced a path.
                            loop = false;
                            if (savedPath != null) {
                                path = savedPath;
                                data.isNewImage = true;
                            }

                        } else {

                            if (ConfigApp.DEBUG) {
                                Log.d(TAG, "Impossible to allocate " + originalImageLength / inSampleSize * 2
                                        / (1024 * 1024) + "M because there is "
                                        + MemoryUtils.getTheoreticalFreeSize() / (1024 * 1024) + "M available yet");
                            }

                            // Not enough memory: a coarser sample is retried only while
                            // auto-subsampling keeps the loop going and the limit is not passed.
                            inSampleSize += mSubsampleStep;
                            if (inSampleSize > mMaxSubSample) {
                                loop = false;
                            }
                        }

                    } catch (OutOfMemoryError exception) {

                        if (ConfigApp.ERROR) {
                            Log.e(TAG, "rotateImage exception==" + exception);
                        }

                        inSampleSize += mSubsampleStep;
                        if (inSampleSize > mMaxSubSample) {
                            loop = false;
                        }
                    }
                }
            } else {
                if (ConfigApp.DEBUG) {
                    Log.d(TAG, "rotateImage - no need to rotate image");
                }
            }
        } catch (IOException e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "rotateImage - " + e.getMessage());
            }

        } catch (Exception e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "rotateImage - " + e.getMessage());
            }
        } finally {

            // Both bitmaps are recycled here on every path; the caller gets only the saved file,
            // never a bitmap.
            if (srcBitmap != null) {
                srcBitmap.recycle();
            }

            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
            }
        }

        // This is either the saved copy or, when no rotation was saved, the input path.
        data.path = path;

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "rotateImage - final data = " + data);
        }

        return data;
    }

    /**
     * Write a bitmap in the application storage and return its path
     * 
     * @param bitmap
     *            The bitmap to write in the file
     * @param imageFileName
     *            The image filename
     * @return The file path
     */
    private String saveBitmapToFile(Bitmap bitmap, String imageFileName) {

        FileOutputStream fos = null;
        File destination = getDestinationFile(imageFileName);

        String completeTmpFilePath = destination.getPath();

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "saveBitmapToFile start completeTmpFilePath=" + completeTmpFilePath);
        }

        try {
            // An existing file with the same name is overwritten by this stream.
            fos = new FileOutputStream(destination);

            if (ConfigApp.DEBUG) {
                Log.d(TAG, "saveBitmapToFile directory=" + destination.getPath());
            }

            // Quality 100 JPEG re-encoding. A failed encode gives no path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                completeTmpFilePath = null;
            }
        } catch (Exception e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "saveBitmapToFile exception=" + e.getMessage());
                e.printStackTrace();
            }

            // Null tells rotateImage to keep the original path.
            completeTmpFilePath = null;
        } finally {
            // Closing is attempted even after a failed encode; a close failure is only printed and
            // does not change the returned path.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "saveBitmapToFile end completeTmpFilePath=" + completeTmpFilePath);
        }

        return completeTmpFilePath;
    }

    /**
     * Delete a temporary file attached to an image file name
     * 
     * @return a pair (file existed, file deleted)
     */
    public Pair<Boolean, Boolean> deleteTmpFile(Context context, String imageFileName) {
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "deleteTmpFile tmpImageFileName=" + imageFileName);
        }

        boolean fileExists = false;
        boolean fileDeleted = false;

        // A null context or an empty name returns (false, false) without touching storage. The
        // context argument is only checked; the lookup uses the helper's own context.
        if (context != null && !TextUtils.isEmpty(imageFileName)) {
            File file = getDestinationFile(imageFileName);
            if (file != null && file.exists()) {
                fileExists = true;
                // The result of delete becomes the second value, so (true, false) means the file
                // still exists.
                fileDeleted = file.delete();
                if (!fileDeleted && ConfigApp.ERROR) {
                    Log.e(TAG, "deleteTmpFile - " + "The temporary file couldn't be deleted");
                }
            } else {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "deleteTmpFile file do not exist");
                }
            }
        }
        return new Pair<>(fileExists, fileDeleted);
    }

    private File getDestinationFile(String imageFileName) {
        // Context.getDir creates the private directory if needed, so the same folder name resolves
        // to the same place for both saving and deleting.
        File directory = mContext.getDir(mTmpImagePath, Context.MODE_PRIVATE);
        File destination = new File(directory, imageFileName);

        if (ConfigApp.DEBUG) {
            Log.d(TAG, "getDestinationFile dest=" + destination.getPath());
        }

        return destination;
    }

    /**
     * Result of rotateImage. Width and height stay 0 unless a rotation was carried out, and
     * isNewImage is true only when path points at the saved copy.
     */
    public static class RotateData {
        public String path;
        public int width;
        public int height;
        public boolean isNewImage;

        @Override
        public String toString() {
            return "RotateData [path=" + path + ", width=" + width + ", height=" + height + ", isNewImage=" + isNewImage + "]";
        }
    }

    public static class Builder {
        private Context mContext;
        private String mTmpImageFolder;
        private boolean mAutoSubsample;
        private int mSubsampleStep;
        private int mMaxSubSample;

        /**
         * Defaults are auto-subsampling off, step 2 and maximum sample 8.
         */
        public Builder(Context context, String tmpImagePath) {
            mAutoSubsample = false;
            mSubsampleStep = 2;
            mMaxSubSample = 8;
            mContext = context;
            mTmpImageFolder = tmpImagePath;
        }

        public Builder setAutoSubSampleIfNeeded(boolean autoSubsample) {
            mAutoSubsample = autoSubsample;
            return this;
        }

        public Builder setSubSampleStep(int subSampleStep) {
            mSubsampleStep = subSampleStep;
            return this;
        }

        public Builder setMaxSubSample(int maxSubSample) {
            mMaxSubSample = maxSubSample;
            return this;
        }

        /**
         * Copies the current settings into a new helper, so changing the Builder afterwards does
         * not affect helpers already built.
         */
        public BitmapRotationHelper build() {
            BitmapRotationHelper bitmapHelper = new BitmapRotationHelper();

            bitmapHelper.mContext = mContext;
            bitmapHelper.mTmpImagePath = mTmpImageFolder;
            bitmapHelper.mAutoSubsample = mAutoSubsample;
            bitmapHelper.mSubsampleStep = mSubsampleStep;
            bitmapHelper.mMaxSubSample = mMaxSubSample;

            return bitmapHelper;
        }

    }

}
