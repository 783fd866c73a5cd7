/*
 * Decodes a photo into a bitmap, either from a URI resolved to a file path or from a content URI
 * opened as a file descriptor. Both public methods call getBitmapRescaled with TYPE_FILE or
 * TYPE_FD. It first reads only the image bounds, then computes a target size of at most 600
 * pixels. It then decodes and rotates portrait images by 90 degrees. On a decoding failure it
 * halves the target and retries. Any other failure yields null.
 */
package fr.velnerel.fourmis.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import fr.velnerel.androkit.bitmaphelper.BitmapFileHelper;
import fr.velnerel.androkit.imagedownloader.DecodedBitmap;

import java.io.FileDescriptor;

public class BitmapLoaderHelper {

	// //////////////////////
	// Log class
	// //////////////////////
	static final private String TAG = BitmapLoaderHelper.class.getSimpleName();
	static private final boolean DEBUG = true;

	/**
	 * Selects the source in getBitmapRescaled: TYPE_FILE uses the uriPhoto argument, TYPE_FD uses
	 * the fd argument, and the other one is passed as null.
	 */
	private static final int TYPE_FILE = 1;
	private static final int TYPE_FD = 2;

	public static Bitmap getBitmapFromFile(Context ctx, Uri uriPhoto, int maxWidthScreen) {
		Bitmap result = getBitmapRescaled(ctx, TYPE_FILE, uriPhoto, null, maxWidthScreen);
		return result;
	}
	
	/**
	 * Opens a read-only descriptor through the ContentResolver and closes it after decoding. Any
	 * exception on the way leaves the result null.
	 */
	public static Bitmap getBitmapFromUriDocumentProvider(Context ctx, Uri uriPhoto,
			int maxWidthScrean) {
		Bitmap result = null;

		try {
			ParcelFileDescriptor parcelFileDescriptor;
			parcelFileDescriptor = ctx.getContentResolver()
					.openFileDescriptor(uriPhoto, "r");

			FileDescriptor fileDescriptor = parcelFileDescriptor
					.getFileDescriptor();

			result = getBitmapRescaled(ctx, TYPE_FD, null, fileDescriptor, maxWidthScrean);

			parcelFileDescriptor.close();

		} catch (Exception e) {
		}

		return result;

	
	}

	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. It is reset to
	 * false because the TYPE_FD path reuses these options for the real decode.
	 */
	private static void decodeBoundsFromPath(String path, BitmapFactory.Options opts) {
		// First decode with inJustDecodeBounds=true to check dimensions
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
	}

	private static void decodeBoundsFromFd(FileDescriptor fd, BitmapFactory.Options opts) {
		// First decode with inJustDecodeBounds=true to check dimensions
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, opts);
		opts.inJustDecodeBounds = false;
	}

	/**
	 * Reads the MediaStore DATA column of the first row. If the query gives no cursor or no rows,
	 * it falls back to the URI's own path. If there is a row but no DATA column, it returns null.
	 */
	private static String getPathFromFileUri(Context ctx, Uri uriPhoto) {
		String path = null;
		
		Cursor cursor = ctx.getContentResolver().query(uriPhoto, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
		else{
			path = uriPhoto.getPath();
		}
		if (cursor != null) {
			cursor.close();
		}
		return path ;
	}
	
	
	private static Bitmap getBitmapRescaled(Context ctx,int typeDecoding, Uri uriPhoto, FileDescriptor fd, int maxWidthScrean) {
		
		Bitmap result = null;

		try {
		
			String path = null;
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			
			if (typeDecoding == TYPE_FILE){
				path = getPathFromFileUri(ctx, uriPhoto);
				decodeBoundsFromPath(path, bitmapOptions);
			}
			else if (typeDecoding == TYPE_FD){
				decodeBoundsFromFd(fd, bitmapOptions);
			}
			
			if ((typeDecoding == TYPE_FILE && path != null ) || (typeDecoding == TYPE_FD && fd != null) ) {

				boolean verticalPicture = false;
				int textureRotation = 0;

				// Only strictly taller images are rotated; square images keep their orientation.
				if (bitmapOptions.outHeight > bitmapOptions.outWidth) {
					verticalPicture = true;
					textureRotation = 90;
				}
				// Example: a 3000x4000 image gives a ratio of 0.75, a height of 600 and a width of
				// 450. For 4000x3000 with maxWidthScrean 1080, the width is min(4000, 1080),
				// capped to 600, and the height is round(600/1.333) = 450. The portrait branch
				// ignores maxWidthScrean.
				float rapportWH = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
				int maxWidth, heightImage;
				if (rapportWH < 1) {
					maxWidth = heightImage = bitmapOptions.outHeight > 600 ? 600
							: bitmapOptions.outHeight; // size max
					maxWidth = Math.round(heightImage * rapportWH);
				} else {

					maxWidth = bitmapOptions.outWidth < maxWidthScrean ? bitmapOptions.outWidth
							: maxWidthScrean;
					maxWidth = maxWidth > 600 ? 600 : maxWidth;
					heightImage = Math.round(maxWidth / rapportWH);
				}

				// affiche la photo dans la bonne orientation
				boolean resize = true;
				// Each failure halves both targets, for example 450x600 to 225x300 to 112x150.
				// When either target reaches 0 the method returns null.
				while (resize == true) {
					try {
						if (typeDecoding == TYPE_FILE){
							
							DecodedBitmap db = BitmapFileHelper.fileDecoderMemorySafeAutoSample(
									path, maxWidth, heightImage, 0);
							result = db.bitmap;
						}
						else if (typeDecoding == TYPE_FD){
							// Reuses the options from the bounds pass, whose outWidth and
							// outHeight feed the sample size calculation.
							bitmapOptions.inSampleSize = BitmapFileHelper.calculateInSampleSize(
									bitmapOptions, maxWidth, heightImage);

							result = BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
						}
						resize = false;

						if (verticalPicture == true && result != null) {
							Matrix matrix = new Matrix();
							matrix.postRotate(textureRotation);

							// rotation de l image
							int mWidth = result.getWidth();
							int mHeight = result.getHeight();
							// The rotated copy replaces result; the third argument false turns off
							// filtering during the rotation.
							result = Bitmap.createBitmap(result, 0, 0, mWidth, mHeight, matrix, false);
						}
					} catch (Exception | OutOfMemoryError e) {
						// echec du decodage : on reessaie avec une taille divisee par deux
						maxWidth /= 2;
						heightImage /= 2;

						if (maxWidth == 0 || heightImage == 0) {
							return null;
						}

					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}
}
