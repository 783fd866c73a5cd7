package fr.velnerel.fourmis;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Class contenant des méthodes utilitaires
 *
 */
public final class FourmisUtils {

	private static final String TAG = FourmisUtils.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Both formatters use the device's default locale, read once when the class loads.
	 */
	private static final DateFormat mDateFormatShort = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	private static final DateFormat mDateFormatLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Permet d'obtenir un string à partir d'un timestamp sous la forme dd/MM/yyyy
	 *
	 * @param pTime
	 *            Timestamp
	 * @return La date associée au timestamp
	 */
	public static String getDateFromTimestampShortFormat(final long pTime) {
		// The time is in milliseconds since the epoch and is shown in the device's default time
		// zone.
		Calendar aCal = Calendar.getInstance();
		aCal.setTimeInMillis(pTime);
		Date aDate = aCal.getTime();

		String aStrDate = mDateFormatShort.format(aDate);

		return aStrDate;
	}

	/**
	 * Permet d'obtenir un string à partir d'un timestamp sous la forme yyyy-MM-dd HH:mm:ss
	 *
	 * @param pTime
	 *            Timestamp
	 * @return La date associée au timestamp
	 */
	public static String getDateFromTimestampLongFormat(final long pTime) {
		Calendar aCal = Calendar.getInstance();
		aCal.setTimeInMillis(pTime);
		Date aDate = aCal.getTime();

		String aStrDate = mDateFormatLong.format(aDate);

		return aStrDate;
	}

	public static Bitmap getBitmapFromCursorFromFourmi(final Cursor pCursor) {
		Bitmap aBitmap = null;
		// Returns null when the cursor has no "fourmigallery" column, when the blob is null, or
		// when the bytes cannot be decoded.
		int aIndexOfBitmap = pCursor.getColumnIndex("fourmigallery");
		if(aIndexOfBitmap != -1) {
			byte[] aBitmapByteArray = pCursor.getBlob(aIndexOfBitmap);
			if (aBitmapByteArray != null) {
				aBitmap = BitmapFactory.decodeByteArray(aBitmapByteArray, 0, aBitmapByteArray.length);
			}
		}
		return aBitmap;
	}

	/**
	 * Returns false for a null context and when there is no active network.
	 */
	public static boolean checkConnection(final Context context) {
		boolean connected = false;

		if (context != null) {

			// On récupère le système gérant les réseaux
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// On récupère les informations sur l'état de la connection
			NetworkInfo network = connect.getActiveNetworkInfo();

			if (network != null) {
				// Having an active network is not enough; it must also report that it is
				// connected.
				if (network.isConnected()) {
					connected = true;
				}
			}
		}
		return connected;
	}

	/**
	 * Builds the registration body: key/value, device id and platform type at the top level, with
	 * both expert flags nested under the prop key. Any exception gives null instead of a JSON
	 * string.
	 */
	public static String getBodyJsonEnregistrement(final Context context, final String key,
												   final String value, final boolean expertall,
												   final boolean expertmine) {
		String result = null;
		try {
			JSONObject aJsonObject = new JSONObject();

			aJsonObject.put(key, value);
			aJsonObject.put(context.getString(R.string.deviceuid_push), getDeviceId(context));
			aJsonObject.put(context.getString(R.string.type_push), context.getString(R.string.type_android_push));

			JSONObject aJsonObjectExpert = new JSONObject();
			aJsonObjectExpert.put(context.getString(R.string.expertall_push), expertall);
			aJsonObjectExpert.put(context.getString(R.string.expertmine_push), expertmine);
			aJsonObject.put(context.getString(R.string.prop_push), aJsonObjectExpert);

			result = aJsonObject.toString();
		} catch (Exception e) {
		}
		return result;
	}

	public static String getDeviceId(final Context context) {
		/* Identifiant Android (ANDROID_ID) de l'appareil */
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return deviceId;
	}
}
