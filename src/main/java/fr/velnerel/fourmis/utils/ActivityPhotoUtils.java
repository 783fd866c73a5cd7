/*
 * Starts photo capture or image picking with startActivityForResult, then sends the chosen image
 * on to a photo validation step. startCamera creates a temporary JPEG file and stores its "file:"
 * path in the static mCurrentPhotoPath. onActivityResult, which the host activity must forward its
 * results to, reads that path back for camera results. Request codes differ for camera versus
 * gallery and for before versus from KitKat (API 19), and onActivityResult branches on them.
 * startActivityValidationPhoto either fills the current activity's intent (tablet) or launches
 * ActivitySelectionnerPhoto (phone).
 */
package fr.velnerel.fourmis.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivitySelectionnerPhoto;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityPhotoUtils {

	static final private String TAG = ActivityPhotoUtils.class.getSimpleName();
	static private final boolean DEBUG = true;

	/**
	 * onActivityResult tells results apart only by these four codes, so they must stay distinct
	 * from each other and from any other request code the host activity uses.
	 */
	static final private int PHOTO_REQUEST_CODE = 100;
	static final private int GALLERY_REQUEST_CODE = 200;

	// special pour Kit kat
	static final private int GALLERY_REQUEST_CODE_KIT_KAT = 300;
	static final private int PHOTO_REQUEST_CODE_KIT_KAT = 400;
	/**
	 * Written by createImageFile and read by onActivityResult, so the camera result must belong to
	 * the latest startCamera call. Nothing here resets it, so once set it keeps the last created
	 * path.
	 */
	static private String mCurrentPhotoPath;

	public static void startCamera(Activity act) {

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity returns null when no installed app handles image capture; then nothing
		// is launched and no result comes back.
		if (takePictureIntent.resolveActivity(act.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				// If file creation throws, photoFile stays null and the camera is not started.
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// EXTRA_OUTPUT asks the camera app to write the full-size image into this file
				// rather than only returning a thumbnail.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));

				// Both camera codes lead to the same handling in onActivityResult; only the number
				// differs.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					act.startActivityForResult(takePictureIntent,
							PHOTO_REQUEST_CODE);
				else
					act.startActivityForResult(takePictureIntent,
							PHOTO_REQUEST_CODE_KIT_KAT);
			}
		}
	}

	@SuppressLint("InlinedApi")
	public static void getPicture(Activity act) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooser = Intent.createChooser(intent,
				act.getResources().getString(R.string.select_app));

		// EXTRA_LOCAL_ONLY is added only for API levels 11 to 18 inclusive.
		if (Build.VERSION.SDK_INT >= 11) {
			if (Build.VERSION.SDK_INT < 19) {
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
		}

		// The KitKat gallery code later makes onActivityResult pass kitkatMode true; the older
		// code passes false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			act.startActivityForResult(chooser, GALLERY_REQUEST_CODE);
		else
			act.startActivityForResult(chooser, GALLERY_REQUEST_CODE_KIT_KAT);
	}

	@SuppressLint("NewApi")
	public static void onActivityResult(Activity act, int requestCode,
			int resultCode, Intent data) {
		// With a stored path, the file is registered with the media scanner and its "file:" URI is
		// forwarded with no bitmap; otherwise the intent's thumbnail and data string are used.
		if ((requestCode == PHOTO_REQUEST_CODE)
				|| (requestCode == PHOTO_REQUEST_CODE_KIT_KAT)) {
			if (resultCode == Activity.RESULT_OK) {
				Bitmap imageBitmap = null;
				if (!TextUtils.isEmpty(mCurrentPhotoPath)) { // la photo existe
					galleryAddPic(act, mCurrentPhotoPath);
					startActivityValidationPhoto(act,
							Uri.parse(mCurrentPhotoPath), false, null);
				} else { // cas ou la photo n existe pas
					// Fallback when no path was kept: uses the thumbnail bitmap from the "data"
					// extra and the returned data string, when the camera gave them.
					if (data != null && data.getExtras() != null) {
						imageBitmap = (Bitmap) data.getExtras().get("data");
						String uri = data.getDataString();
						startActivityValidationPhoto(act, uri != null ? Uri.parse(uri) : null,
								false, imageBitmap);
					}
				}

			}
		} else if (requestCode == GALLERY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// Pre-KitKat gallery results forward the returned URI with kitkatMode false.
				loadActivityForStandardUri(act, data);
			}
		} else if ((requestCode == GALLERY_REQUEST_CODE_KIT_KAT)) {
			if (resultCode == Activity.RESULT_OK) {
				// KitKat gallery results forward the returned URI with kitkatMode true and no
				// bitmap.
				Uri image = data.getData();
				startActivityValidationPhoto(act, image, true, null);

			}
		}
	}

	private static void loadActivityForStandardUri(Activity act, Intent data) {
		Uri image = data.getData();
		startActivityValidationPhoto(act, image, false, null);

	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the "file:" URI so the new photo gets indexed
	 * by the media scanner.
	 */
	private static void galleryAddPic(Activity act, String path) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.parse(path);
		mediaScanIntent.setData(contentUri);
		act.sendBroadcast(mediaScanIntent);
	}

	public static void startActivityValidationPhoto(Activity act, Uri uriPhoto,
			boolean kitkatMode, Bitmap image) {
		// On tablets nothing is started: the bundle and the value 18 under "item selectionne" are
		// put into the activity's own intent and only matter to code that later reads that intent.
		if (act.getResources().getBoolean(R.bool.isTablet) == true) {
			Bundle outBundle = new Bundle();
			outBundle.putParcelable("Uri de la photo", uriPhoto);
			outBundle.putBoolean("kitkat_mode", kitkatMode);
			outBundle.putParcelable("bitmap de la photo", image);
			act.getIntent().putExtra(ActivityMainTablet.BUNDLE_PICTURE, outBundle);
			act.getIntent().putExtra("item selectionne", 18);
		} else {
			// On phones the same three keys are passed directly as extras of a new
			// ActivitySelectionnerPhoto intent.
			Intent i = new Intent(act.getApplicationContext(),
					ActivitySelectionnerPhoto.class);
			i.putExtra("Uri de la photo", uriPhoto);
			i.putExtra("kitkat_mode", kitkatMode);
			i.putExtra("bitmap de la photo", image);
			act.startActivity(i);
		}
	}

	/**
	 * The prefix looks like "JPEG_yyyyMMdd_HHmmss_"; createTempFile appends a unique part and
	 * ".jpg". If the public Pictures directory fails, the external storage root is tried, and a
	 * second failure propagates to startCamera.
	 */
	private static File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		File image;
		try {
			File storageDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			image = getTempFileFrom(imageFileName, storageDir);
		} catch (IOException e) {
			File storageDir = Environment.getExternalStorageDirectory();
			image = getTempFileFrom(imageFileName, storageDir);

		}
		// Save a file: path
		mCurrentPhotoPath = "file:" + image.getAbsolutePath();

		return image;

	}

	private static File getTempFileFrom(String imageFileName, File storageDir)
			throws IOException {
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);
		return image;
	}

}
