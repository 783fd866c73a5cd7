/*
 * Displays a photo that was just taken or picked, inserts a new unidentified ant row for it, and
 * only then enables the confirm and cancel buttons. The photo comes either as a bitmap argument or
 * as a Uri; for a Uri, AsyncTaskGetBitmap decodes the image and reads its date and coordinates. In
 * parallel, a loader queries MAX(identifier) to pick the next id. When a connection exists, that
 * loader waits up to ten seconds for a network location fix. saveFourmi is called from both the
 * bitmap branch and the id branch, and inserts only once both mIdGet and mBitmapGet are set.
 * mBitmapSavedInDatabase survives recreation and stops a second insert.
 */
package fr.velnerel.fourmis.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivityPhoto;
import fr.velnerel.fourmis.activities.ActivitySelectionnerPhoto;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.utils.BitmapLoaderHelper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class FragmentValidationPhoto extends AbstractFragmentFourmi implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, LocationListener {

    private static final String TAG = FragmentValidationPhoto.class.getSimpleName();
    private static final boolean DEBUG = true;
    private Button mButtonValider;
    private Button mButtonAnnuler;
    /**
     * Loader id for the next-identifier query; onCreateLoader and onLoadFinished test the same
     * value 1 directly.
     */
    private static final int LOADER_ID_FOURMI = 1;
    /**
     * Capture time in milliseconds; 0 means unknown, and insertFourmi then substitutes the current
     * time.
     */
    private long mDateOfPicture = 0;
    /**
     * Coordinates of the photo or of the location fix; they are written to the row only when both
     * are non-zero.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    private ImageView mImageViewPhoto;
    private LocationManager mLocManager;
    /**
     * Wait in milliseconds for a location fix, here 10 seconds, before the id lookup starts
     * without a position.
     */
    private static final long TIMEOUT_LOCATIONUPDATE = 10000;
    /**
     * Set by onLocationChanged so the timeout runnable does not stop updates and start the loader
     * a second time.
     */
    private boolean mPositionReceived = false;
    private LinearLayout mLinearLayout;
    private Bitmap mBitmapPhoto;
    private static final String mAliasIdMax = "idFourmiMax";
    /**
     * Id for the new row; -1 until the loader returns MAX(identifier) plus one, and restored from
     * the saved state after recreation.
     */
    private int mIdNewFourmi = -1;
    private static final String BITMAP_SAVED_IN_DATABASE = "bitmap_saved_in_database";
    private Uri mUriPhoto;
    private static final String ID_NEW_FOURMI = "id new fourmi";
    /**
     * mIdGet and mBitmapGet are the two conditions saveFourmi waits for; mBitmapSavedInDatabase
     * marks that the insert has started.
     */
    private boolean mIdGet = false;
    private boolean mBitmapGet = false;
    private boolean mBitmapSavedInDatabase = false;
    private TextView mTextViewProgress;
    private ProgressBar mProgressBar;
    private boolean mKitKatMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_confirmer_photo, container, false);
        mButtonValider = (Button) v.findViewById(R.id.button_valider_confirmer_photo);
        mButtonAnnuler = (Button) v.findViewById(R.id.button_annuler_confirmer_photo);
        mImageViewPhoto = (ImageView) v.findViewById(R.id.imageview_confirmer_photo);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar_confirmer_photo);
        mTextViewProgress = (TextView) v.findViewById(R.id.textview_progress);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.linearlayout_confirmer_photo);
        mButtonAnnuler.setOnClickListener(this);
        mButtonValider.setOnClickListener(this);
        mImageViewPhoto.setOnClickListener(this);

        // Les boutons ne doivent pas etre cliquables tant que le chargement du bitmap de la photo n'est pas terminé
        mButtonValider.setEnabled(false);
        mButtonAnnuler.setEnabled(false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the id and the saved flag are restored here; the bitmap and Uri are read again from
        // the arguments below.
        if (savedInstanceState != null) {
            mIdNewFourmi = savedInstanceState.getInt(ID_NEW_FOURMI);
            mBitmapSavedInDatabase = savedInstanceState.getBoolean(BITMAP_SAVED_IN_DATABASE);
        }

        if (getArguments() != null) {
            mBitmapPhoto = getArguments().getParcelable("bitmap de la photo");
            mUriPhoto = getArguments().getParcelable("Uri de la photo");
            mKitKatMode = getArguments().getBoolean("kitkat_mode");
            // A bitmap argument is ready at once, so its date is the current time. saveFourmi may
            // find no id yet and do nothing, in which case onLoadFinished calls it again.
            if (mBitmapPhoto != null) {
                mImageViewPhoto.setImageBitmap(mBitmapPhoto);
                mDateOfPicture = Calendar.getInstance().getTimeInMillis();
                mImageViewPhoto.setVisibility(View.VISIBLE);
                mBitmapGet = true;
                saveFourmi();
            } else if (mUriPhoto != null) {
                // Recupération des infos de la photo
                AsyncTaskGetBitmap asyncTask = new AsyncTaskGetBitmap();
                asyncTask.execute(mUriPhoto);
            }
            // After recreation with the row already inserted, no location or id lookup is needed;
            // saveFourmi, reached through the bitmap path, only re-enables the buttons.
            if (!mBitmapSavedInDatabase) {
                if (FourmisUtils.checkConnection(getActivity())) {
                    // Si une connexion internet est presente on tente d'obtenir la localisation
                    getCoordonnatesGPS();
                } else {
                    // Si il n'y a pas de connexion internet, on recupere directement l'id de la nouvelle fourmi
                    getLoaderManager().restartLoader(LOADER_ID_FOURMI, null, FragmentValidationPhoto.this);
                }
            }
        } else {
            // affichage de l'erreur si il n'y a pas d'arguments
            mTextViewProgress.setText(getString(R.string.erreur_chargement_image));
            mProgressBar.setVisibility(View.GONE);

        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while paused; mLocManager is only set once getCoordonnatesGPS has
        // run.
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ID_NEW_FOURMI, mIdNewFourmi);
        outState.putBoolean(BITMAP_SAVED_IN_DATABASE, mBitmapSavedInDatabase);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View v) {

        // On a tablet, cancelling switches the host activity's selected item; on a phone it simply
        // goes back.
        if (v == mButtonAnnuler) {
            // Si on clique sur le bouton annuler
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).setPhotoSelected();
                ((ActivityMainTablet) getActivity()).selectItem(5);
            } else {
                getActivity().onBackPressed();
            }
        } else if (v == mButtonValider) {
            // Si on clique sur le bouton valider on lance l'identification de la nouvelle fourmi
            if (isFragmentAttached()) {

                // The new id is passed on: in a bundle on a tablet, or directly to the
                // identification activity on a phone.
                if (getResources().getBoolean(R.bool.isTablet)) {

                    Bundle b = new Bundle();
                    b.putInt("Identifiant de la fourmi", mIdNewFourmi);
                    ((ActivityMainTablet) getActivity()).setPhotoSelected();
                    ((ActivityMainTablet) getActivity()).selectItem(13, b);
                } else {
                    ((ActivitySelectionnerPhoto) getActivity()).startActivityIdentification(mIdNewFourmi);
                }

            }

        } else if (v == mImageViewPhoto) {
            // Si on clique sur l'ImageView on lance l'activité de zoom de la photo
            ActivityPhoto.startActivityPhoto(getActivity(), mUriPhoto);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        CursorLoader loader = null;
        // Only id 1 gets a loader; any other id returns null. The aggregate runs as a projection,
        // with its result named by the alias so it can be found by column name.
        if (id == 1) {
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            String[] select = new String[]{"MAX(identifier) as " + mAliasIdMax};
            loader = new CursorLoader(getActivity(), uri, select, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

        if ((loader.getId() == 1) && (c != null)) {
            // For example, if the highest stored identifier is 41, the new ant gets 42. If the
            // alias column is missing, the id stays -1, but mIdGet is still set.
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(mAliasIdMax);
                if (index != -1) {
                    mIdNewFourmi = c.getInt(index) + 1;
                }
                mIdGet = true;
                // On insere la nouvelle fourmi dans la base de donnees
                saveFourmi();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix and starts the id lookup. restartLoader forces a fresh query even if an
        // earlier loader exists.
        mPositionReceived = true;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        // On récupère l'id de la nouvelle fourmi
        getLoaderManager().restartLoader(LOADER_ID_FOURMI, null, FragmentValidationPhoto.this);

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Methode pour creer l'objet ContentValues de la nouvelle fourmi
     *
     * @return l'objet ContentValues
     */
    private ContentValues insertFourmi() {
        // Stops location updates before the values are read, so the coordinates no longer change.
        // This runs on the background thread of AsyncTaskSaveFourmi.
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
        ContentValues cv = new ContentValues();
        cv.put("identifier", mIdNewFourmi);
        cv.put("isidentified", 0);
        // The image column holds the Uri text when the photo came by Uri, or the bitmap's toString
        // otherwise.
        if (mUriPhoto != null) {
            cv.put("image", mUriPhoto.toString());
        } else {
            cv.put("image", mBitmapPhoto.toString());
        }
        if (mDateOfPicture != 0) {
            cv.put("date", mDateOfPicture);
        } else {
            mDateOfPicture = Calendar.getInstance().getTimeInMillis();
            cv.put("date", mDateOfPicture);
        }
        // A zero latitude or longitude is treated as no position, so both columns are then left
        // out.
        if ((mLatitude != 0) && (mLongitude != 0)) {
            cv.put("latitude", mLatitude);
            cv.put("longitude", mLongitude);
        }

        if (mBitmapPhoto != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect; the encoded bytes go
            // into the fourmigallery column.
            mBitmapPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            cv.put("fourmigallery", bytes);
        }

        return cv;
    }

    /**
     * Methode qui gere la localisation
     * La methode utilise le network s'il est disponible, sinon on recupere directement l'id de la nouvelle fourmi
     */
    private void getCoordonnatesGPS() {

        mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        String provider = null;
        // Only the network provider is used, and only when a connection exists and that provider
        // is enabled; otherwise provider stays null.
        if (FourmisUtils.checkConnection(getActivity())) {
            if (mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }

        if (provider == null) {
            // With no usable provider, the id is fetched right away and no position is stored.
            getLoaderManager().initLoader(LOADER_ID_FOURMI, null, FragmentValidationPhoto.this);
        } else {

            // The timeout is posted on a view's handler before updates are requested. If no fix
            // has arrived after 10 seconds, updates stop, and the loader starts only if the
            // fragment is still attached.
            mLinearLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!mPositionReceived) {
                        mLocManager.removeUpdates(FragmentValidationPhoto.this);
                        if (isFragmentAttached()) {
                            getLoaderManager().restartLoader(LOADER_ID_FOURMI, null, FragmentValidationPhoto.this);
                        }
                    }

                }
            }, TIMEOUT_LOCATIONUPDATE);
            // A minimum time and distance of 0 deliver every update the provider sends.
            mLocManager.requestLocationUpdates(provider, 0, 0, this);

        }

    }

    /**
     * Si l'id de la nouvelle fourmi a été récupéré et que le bitmap a été récupéré
     * . On sauvegarde la fourmi dans la base de données
     */
    private void saveFourmi() {
        // Once the row exists, a later call only ends the progress display and enables the
        // buttons.
        if (mBitmapSavedInDatabase) {
            loadingAndSaveOfPhotoFinished();
        } else {
            // Both the id and the bitmap must be known, so whichever of the two arrives last
            // triggers the insert.
            if ((mIdGet) && (mBitmapGet) && (!mBitmapSavedInDatabase)) {
                AsyncTaskSaveFourmi asyncTask = new AsyncTaskSaveFourmi();
                asyncTask.execute();
            }
        }
    }

    private void loadingAndSaveOfPhotoFinished() {
        // On enleve la progressbar
        mProgressBar.setVisibility(View.GONE);
        mTextViewProgress.setVisibility(View.GONE);

        // On rend cliquable les boutons quand le bitmap de la photo a été recu et que la fourmi est inseré dans la base de donnée
        mButtonValider.setEnabled(true);
        mButtonAnnuler.setEnabled(true);
    }

    /**
     * AsyncTask pour sauvegarder la fourmi dans la base de données
     */
    private class AsyncTaskSaveFourmi extends AsyncTask<Void, Void, Void> {

        // The row is written even if the screen turns meanwhile: the new screen takes the saved
        // flag and does not save it again.
        private final Context mAppContext = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute() {
            // The flag is set on the UI thread before the background work, so any saveFourmi call
            // made while the insert runs only updates the display.
            mBitmapSavedInDatabase = true;
            // On ferme le loader, here on the UI thread
            if (isFragmentAccessible()) {
                // Destroying the loader here prevents a further onLoadFinished from calling
                // saveFourmi again.
                getLoaderManager().destroyLoader(LOADER_ID_FOURMI);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The row is built and inserted on the worker thread, so PNG encoding and the provider
            // write do not block the UI.
            ContentValues cv = insertFourmi();
            mAppContext.getContentResolver().insert(FourmisContract.Fourmi.CONTENT_URI, cv);
            mBitmapSavedInDatabase = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the insert returns, hiding the progress views and
            // enabling both buttons.
            loadingAndSaveOfPhotoFinished();
        }

    }

    /**
     * AsyncTask pour recuperer le bitmap, la date et la position de la prise de vue de la photo
     */
    private class AsyncTaskGetBitmap extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... uri) {
            int width;
            Bitmap bitmap = null;
            // Returns null if the fragment is detached; onPostExecute then does nothing because it
            // checks the same condition.
            if (isFragmentAttached()) {
                Cursor c = getActivity().getContentResolver().query(uri[0], null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {

                        // Each metadata column is read only if the provider exposes it. Missing
                        // values keep their defaults of 0, which insertFourmi treats as unknown.
                        if (c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) != -1) {
                            mDateOfPicture = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        }
                        if (c.getColumnIndex(MediaStore.Images.Media.LATITUDE) != -1) {
                            mLatitude = c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                        }
                        if (c.getColumnIndex(MediaStore.Images.Media.LONGITUDE) != -1) {
                            mLongitude = c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
                        }
                    }
                    c.close();
                }

                // The screen width in pixels is passed as the target width for decoding the image.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                if (getActivity() != null) {
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    width = displayMetrics.widthPixels;

                    // mKitKatMode chooses whether the Uri is read through the document provider or
                    // as a file.
                    bitmap = (mKitKatMode) ? BitmapLoaderHelper.getBitmapFromUriDocumentProvider(getActivity().getApplicationContext(), uri[0], width)
                            : BitmapLoaderHelper.getBitmapFromFile(getActivity().getApplicationContext(), uri[0], width);

                }

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (isFragmentAttached()) {
                if (result != null) {
                    // Marks the bitmap as ready and shows it. saveFourmi then inserts the row if
                    // the id is already known.
                    mBitmapGet = true;
                    if ((mImageViewPhoto != null) && (isFragmentAttached())) {
                        mBitmapPhoto = result;
                        mImageViewPhoto.setVisibility(View.VISIBLE);
                        mImageViewPhoto.setImageBitmap(result);
                    }
                    // Si les deux donnees sont present on enregistre la fourmi
                    saveFourmi();
                } else {
                    // On a failed decode, an error is shown and the progress bar hidden;
                    // mBitmapGet stays false, so no row is saved and the buttons remain disabled.
                    mBitmapGet = false;
                    if (isFragmentAttached()) {
                        mTextViewProgress.setText(getString(R.string.erreur_chargement_image));
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


}
