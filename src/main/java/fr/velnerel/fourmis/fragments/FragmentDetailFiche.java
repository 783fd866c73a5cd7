/*
 * Shows one fiche (a species or caste card) read from the content provider, with a photo pager and
 * dot footer, and in identification mode lets the user confirm it with a Yes button. The fiche
 * loader fills the views and keeps a Fiche that later saves read. Yes either updates the ant
 * passed in the arguments or reads the largest ant id, tries for a location fix for up to ten
 * seconds, and inserts a new ant. After either save, the user loader decides between asking for
 * consent to share data and sending a stats request to the web service. Ids, location, timestamp
 * and species name are shared through fields set by one step and read by the next.
 */
package fr.velnerel.fourmis.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.FourmisItemFiche;
import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.ProgressDialogFragment;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityDetailFiche;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.adapters.AdapterDetailFiche;
import fr.velnerel.fourmis.model.Fiche;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.utils.StatsHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment détaillant une fiche.
 */
public class FragmentDetailFiche extends AbstractFragmentFourmi implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ViewPager.OnPageChangeListener, LocationListener,
        DialogInterface.OnClickListener, IReceiver {

    private static final boolean DEBUG = true;
    /**
     * 10 * 1 * 1000 = 10000, passed to postDelayed in milliseconds, so the fragment waits ten
     * seconds for a first location fix before saving without one.
     */
    private static final long TIMEOUT_LOCATIONUPDATE = 10 * 1 * 1000;

    /**
     * Each loader id selects one query in onCreateLoader and one branch in onLoadFinished, so the
     * four values must stay distinct.
     */
    private static final int LOADER_FICHE = 0;
    private static final int LOADER_FOURMI = 1;
    private static final int LOADER_ID_FOURMI = 2;
    private static final int LOADER_USER = 3;

    /**
     * Bundle key under which the current gallery page survives recreation.
     */
    private static final String POS_IMAGE = "position de l'image";
    /**
     * Alias given to MAX(identifier) in the projection and used again to find that column in the
     * result, so both uses must match.
     */
    private static final String mAliasIdMax = "idFourmiMax";

    private static final String TAG = FragmentDetailFiche.class.getSimpleName();

    // Variable dans le bundle
    private int mIdFiche;
    private Button mButtonOui;
    private Button mButtonNon;
    /**
     * Holds either the existing ant's identifier or, on the new-ant path, the current largest
     * identifier, to which creerFourmi adds one.
     */
    private int mIdFourmi;
    /**
     * Set by the loader that answered the Yes click and read by AsyncTaskEnregistrerFourmi to
     * choose between insert and update.
     */
    private boolean mIsNewFourmi;
    private ViewGroup mViewGroupButtons;
    private FourmisItem mItemHeader;
    private FourmisItemFiche mFourmiItemFiche;
    private TextView mTextViewAnecdote;
    private TextView mTextViewBiologie;
    private TextView mTextViewPeriodeEssaimage;
    private TextView mTextViewClassification;
    private TextView mTextViewDescription;
    private TextView mTextViewHabitat;
    private TextView mTextViewAnecdoteTitle;
    private TextView mTextViewBiologieTitle;
    private TextView mTextViewPeriodeEssaimageTitle;
    private TextView mTextViewClassificationTitle;
    private TextView mTextViewDescriptionTitle;
    private TextView mTextViewHabitatTitle;
    private TextView mTextViewRepartitionTitle;
    private TextView mTextViewNoContent;
    private ImageView mImageViewCarte;
    private ViewPager mViewPager;
    private LinearLayout mFrameLayoutCaste;
    private LinearLayout mFrameLayoutEspece;
    private LinearLayout mLinearLayoutLegende;
    private ScrollView mScrollViewFiche;
    /**
     * Built when the fiche loader delivers a row; while it is null both save methods skip the
     * species name and the image.
     */
    private Fiche mFiche;
    /**
     * Localized species name found during a save and sent with the stats request; it stays null
     * when the fiche name has no string resource.
     */
    private String mEspeceIdentifiee;
    /**
     * Image already stored for an existing ant; when it is null, enregistrerFourmis writes a photo
     * taken from the fiche.
     */
    private String mPhotoFourmi;
    private LinearLayout mLinearLayoutFooter;
    /**
     * Current pager page, restored from saved state and used to mark the selected footer dot.
     */
    private int mCurrentPosImage;
    private RelativeLayout mRelativeLayoutViewPager;
    /**
     * Numeric id derived from the device id in onActivityCreated and sent with every stats
     * request.
     */
    private long mUniqueId;
    private LocationManager mLocManager;
    /**
     * Location obtained for the ant, or null when no provider was found or the timeout came first.
     */
    private Location mLocationFourmi;
    /**
     * Set by onLocationChanged so the timeout runnable does not save a second time once a fix has
     * arrived.
     */
    private boolean mPositionReceived = false;
    /**
     * Formatted save time, set by both save methods and sent with the stats request.
     */
    private String mTimestamp;
    /**
     * Receives web service results for this fragment; both result callbacks currently handle no
     * query type.
     */
    private ResultReceiverFourmis mReceiver;
    /**
     * One progress dialog reused by the Yes click and by AsyncTaskModifUser, dismissed in
     * startLoaderUser or after the user update.
     */
    private ProgressDialogFragment mDialog;
    /**
     * Activity context kept for the content resolver calls made from the background user task.
     */
    private Context mContext;
    /**
     * Defaults to "guide", but onCreateView overwrites it with the argument, which may be null.
     */
    private String mType = "guide";
    /**
     * Localized fiche name shown in the header and reported in stats from onStop.
     */
    private String mFourmiName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is created here on the main thread, so the receiver is tied to that thread's
        // looper; the application context is passed rather than the activity.
        mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.layout_fiche_fourmi, container, false);

        mItemHeader = (FourmisItem) v.findViewById(R.id.header_item_fourmi_fiche);

        // Les buttons Oui et NON
        mButtonOui = (Button) v.findViewById(R.id.button_oui_fiche);
        mButtonNon = (Button) v.findViewById(R.id.button_non_fiche);

        mViewGroupButtons = (ViewGroup) v.findViewById(R.id.layout_fiche_fourmi_buttons_fiche);

        // L'élement du layout associé à la caste et l'espèce
        mFourmiItemFiche = (FourmisItemFiche) v.findViewById(R.id.fourmis_item_type_fourmi);

        // Les textes qui vont etre remplis dans la bdd
        mTextViewAnecdoteTitle = (TextView) v.findViewById(R.id.textview_anecdote_title);
        mTextViewAnecdote = (TextView) v.findViewById(R.id.textview_anecdote_fiche_fourmi);
        mTextViewHabitatTitle = (TextView) v.findViewById(R.id.textview_habitat_title);
        mTextViewHabitat = (TextView) v.findViewById(R.id.textview_habitat_fiche_fourmi);
        mTextViewBiologieTitle = (TextView) v.findViewById(R.id.textview_biologie_title);
        mTextViewBiologie = (TextView) v.findViewById(R.id.textview_biologie_fiche_fourmi);
        mTextViewPeriodeEssaimageTitle = (TextView) v.findViewById(R.id.textview_essaimage_title);
        mTextViewPeriodeEssaimage = (TextView) v.findViewById(R.id.textview_periode_essaimage_fiche_fourmi);
        mTextViewClassificationTitle = (TextView) v.findViewById(R.id.textview_classification_title);
        mTextViewClassification = (TextView) v.findViewById(R.id.textview_classification_fiche_fourmi);
        mTextViewDescriptionTitle = (TextView) v.findViewById(R.id.text_view_description_title);
        mTextViewDescription = (TextView) v.findViewById(R.id.textview_description_fiche_fourmi_caste);
        mTextViewRepartitionTitle = (TextView) v.findViewById(R.id.textview_repartition_title);
        mImageViewCarte = (ImageView) v.findViewById(R.id.imageview_carte_repartition_fiche_fourmi);

        mLinearLayoutLegende = (LinearLayout) v.findViewById(R.id.linearlayout_legende);
        mTextViewNoContent = (TextView) v.findViewById(R.id.textview_no_content);
        mFrameLayoutCaste = (LinearLayout) v.findViewById(R.id.linearlayout_caste);
        mFrameLayoutEspece = (LinearLayout) v.findViewById(R.id.linearlayout_espece);
        mScrollViewFiche = (ScrollView) v.findViewById(R.id.scrollview_fiche_fourmi);
        mViewPager = (ViewPager) v.findViewById(R.id.detail_fiche_viewpager);
        // Page changes update mCurrentPosImage and redraw the footer dots.
        mViewPager.setOnPageChangeListener(this);
        mLinearLayoutFooter = (LinearLayout) v.findViewById(R.id.linearlayout_footerviewpager_fiche);

        mRelativeLayoutViewPager = (RelativeLayout) v.findViewById(R.id.relativelayout_viewpager);

        // Set des listeners sur les boutons oui et non
        mButtonOui.setOnClickListener(this);
        mButtonNon.setOnClickListener(this);

        // Recuperation bundle contenant le type de la fiche a afficher
        if (getArguments() != null) {
            // A missing key yields null here, replacing the "guide" default.
            mType = getArguments().getString("type de la fiche");

            // Three cases: "guide" gets the guide colors and hides the Yes/No buttons, a null type
            // gets the identification logo background, and any other non-null string keeps the
            // layout's defaults.
            if (mType != null) {

                // Si la fiche est en mode guide alors j'init les couleurs de l'affichage
                if (mType.equals("guide")) {
                    initColorsContent();
                    mViewGroupButtons.setVisibility(View.GONE); // Pas de boutons oui non
                }
            }
            // Sinon chargement des couleurs pour identifier
            else {
                mFourmiItemFiche.setBackgroundLogoDrawable(R.drawable.background_logo_fiche_identifier);
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // id unique de l'utilisateur permettant de répertorier les différentes fiches qu'il aura identifié
        // (its first eight characters, or fewer when the hash is shorter)
        String hashDeviceId = String.valueOf(FourmisUtils.getDeviceId(getActivity()).hashCode());
        // Keeps at most the first eight characters of the hash text, sign included, e.g.
        // 1234567890 gives 12345678 and -987654321 gives -9876543.
        mUniqueId = Long.parseLong(hashDeviceId.substring(0, Math.min(8, hashDeviceId.length())));

        // Calcul de la taille des images de la galerie en paysage
        setImagesSize();

        // Kept for AsyncTaskModifUser, which queries the provider off the main thread.
        mContext = getActivity();

        // Created once here so onClick and AsyncTaskModifUser can show and dismiss the same
        // dialog.
        mDialog = ProgressDialogFragment.newInstance(getResources().getString(R.string.enregistrement_fourmi));

        if (savedInstanceState != null) {
            // Restored before the fiche loader delivers, so initContent can reopen the gallery on
            // the same page.
            mCurrentPosImage = savedInstanceState.getInt(POS_IMAGE);
        }

        // restartLoader runs a fresh query with the arguments bundle, from which onCreateLoader
        // reads the fiche id.
        if (getArguments() != null) {
            // Recuperation id passé dans le bundle
            getLoaderManager().restartLoader(LOADER_FICHE, getArguments(), this);
        }
    }


    /**
     * Mise a jour de la hauteur des images de la gallery en paysage
     */
    private void setImagesSize() {

        // Récupération des dimensions de l'écran
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Current screen size in pixels, used only to tell landscape from portrait.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Si l'orientation est paysage (i.e la largeur est supérieure a la hauteur)
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            // In landscape the gallery is made 1.5 times the photo height dimension, e.g. 200 px
            // becomes 300 px, and fills the parent's width.
            int height = getResources().getDimensionPixelOffset(R.dimen.height_photo_fiche_fourmi);
            mRelativeLayoutViewPager.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (height * 1.5)));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mLocManager exists only after getCoordonnatesGPS ran; removing the listener here keeps
        // updates from arriving while the fragment is paused.
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
    }

    @Override
    public void onStop() {

        if (!TextUtils.isEmpty(mFourmiName)){
        }
        // One stats event per viewing: guide mode reports the name and location, any other
        // non-null type also reports the device-derived id; a null type reports nothing.
        if (mType != null) {
            if (mType.equals("guide")) {
                StatsHelper.onDetailFourmiGuide(mFourmiName, mLocationFourmi);
            } else {
                StatsHelper.onDetailFourmiIdentification(mFourmiName, mLocationFourmi, mUniqueId);
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the gallery page is saved; the fiche itself is reloaded from the arguments.
        outState.putInt(POS_IMAGE, mCurrentPosImage);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Stays null for an id not handled below.
        CursorLoader loader = null;
        if (id == LOADER_FICHE) {
            // Stores the fiche id as a side effect, later written as "idfiche" by both save
            // methods.
            mIdFiche = bundle.getInt("identifiant de la fiche");
            Uri uri = FourmisContract.Fiche.CONTENT_URI;
            String where = "identifier=?";
            String[] listOfWhereParams = {String.valueOf(mIdFiche)};
            loader = new CursorLoader(getActivity(), uri, null, where, listOfWhereParams, null);
        } else if (id == LOADER_FOURMI) {
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            String where = "identifier=?";
            // Reads the ant id from the fragment arguments, not from the bundle, because onClick
            // starts this loader with a null bundle.
            String[] listOfWhereParams = {String.valueOf(getArguments().getInt("Identifiant de la fourmi"))};
            loader = new CursorLoader(getActivity(), uri, null, where, listOfWhereParams, null);
        } else if (id == LOADER_ID_FOURMI) {
            Uri uri = FourmisContract.Fourmi.CONTENT_URI;
            // Single-row projection returning the largest ant identifier under the alias.
            String[] select = {"MAX(identifier) as " + mAliasIdMax};
            loader = new CursorLoader(getActivity(), uri, select, null, null, null);

        } else if (id == LOADER_USER) {
            // No selection; only the first user row is read in onLoadFinished.
            loader = new CursorLoader(getActivity(), FourmisContract.User.CONTENT_URI, null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_FICHE) {

            if (cursor != null && cursor.moveToFirst()) {

                // Only "espece" and "caste" show a type section; any other value still fills the
                // name and the gallery.
                String type = cursor.getString(cursor.getColumnIndex("type"));
                if (type.equals("espece")) {
                    initContentFicheEspece(cursor);
                    mFrameLayoutEspece.setVisibility(View.VISIBLE);
                } else if (type.equals("caste")) {
                    initContentFicheCaste(cursor);
                    mFrameLayoutCaste.setVisibility(View.VISIBLE);
                }
                mTextViewNoContent.setVisibility(View.GONE);
                mScrollViewFiche.setVisibility(View.VISIBLE);
                initContent(cursor);
                // The cursor is still on its first row, so the Fiche is built from the same row
                // that filled the views.
                mFiche = new Fiche(cursor);
            } else {
                // Without a fiche row the Yes button is hidden, so nothing can be recorded for a
                // missing fiche.
                mTextViewNoContent.setVisibility(View.VISIBLE);
                mScrollViewFiche.setVisibility(View.GONE);
                mButtonOui.setVisibility(View.GONE);
            }
        } else if (loader.getId() == LOADER_FOURMI) {

            if (cursor != null && cursor.moveToFirst()) {

                // An existing ant takes the update path in AsyncTaskEnregistrerFourmi.
                mIsNewFourmi = false;

                int colId = cursor.getColumnIndex("identifier");
                if (colId != -1) {
                    mIdFourmi = cursor.getInt(colId);
                }

                int columnPhoto = cursor.getColumnIndex("image");
                if (columnPhoto != -1) {
                    // Keeping the stored photo stops enregistrerFourmis from replacing it with a
                    // fiche photo.
                    mPhotoFourmi = cursor.getString(columnPhoto);
                }

                // An existing ant is saved at once; no location is requested on this path.
                new AsyncTaskEnregistrerFourmi().execute();

                // Destroyed so a later change to the ant table does not redeliver this cursor and
                // save again.
                getLoaderManager().destroyLoader(LOADER_FOURMI);
            }
        } else if (loader.getId() == LOADER_ID_FOURMI) {

            if (cursor != null && cursor.moveToFirst()) {

                // La fourmi correspondant a la fiche n'existe pas encore (id non connu avant)
                // Je dois donc créer et enregistrer la fourmi dans la base a partir de l'id le plus grand
                mIsNewFourmi = true;

                int colId = cursor.getColumnIndex(mAliasIdMax);
                if (colId != -1) {
                    // Largest current id; creerFourmi inserts this plus one, e.g. 12 gives a new
                    // ant 13.
                    mIdFourmi = cursor.getInt(colId);
                    // The save now happens later, from onLocationChanged, from the timeout, or at
                    // once when no provider exists.
                    getCoordonnatesGPS();
                }
            }
        } else if (loader.getId() == LOADER_USER) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // senddata 0, like a missing user row, triggers the consent dialog; any other
                    // value sends the stats request directly.
                    int colSendData = cursor.getColumnIndex("senddata");
                    if (colSendData != -1) {
                        int sendData = cursor.getInt(colSendData);
                        if (sendData == 0) {
                            showDialogPartageInfos();
                        } else {
                            // With a location, the request needs timestamp and species name too;
                            // without a location, 0, 0 is sent as coordinates whatever the other
                            // two hold.
                            if (mLocationFourmi != null && mTimestamp != null && mEspeceIdentifiee != null) {
                                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStatsSet(mReceiver, mUniqueId, mTimestamp, mLocationFourmi.getLatitude(), mLocationFourmi.getLongitude(), mEspeceIdentifiee);
                            }
                            if (mLocationFourmi == null) {
                                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStatsSet(mReceiver, mUniqueId, mTimestamp, 0, 0, mEspeceIdentifiee);
                            }
                        }
                    }
                } else {
                    showDialogPartageInfos();
                }
                // Closed and destroyed so the next startLoaderUser call, which uses initLoader,
                // runs a fresh query instead of reusing this result.
                cursor.close();
                getLoaderManager().destroyLoader(LOADER_USER);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonOui) {
            // Not cancelable so the user waits for the save; startLoaderUser dismisses it.
            mDialog.setCancelable(false);
            mDialog.show(getFragmentManager(), getResources().getString(R.string.progress_dialog));
            // Fourmi déjà connue = identifier la fourmi existante
            if (getArguments() != null && getArguments().getInt("Identifiant de la fourmi") != -1) {
                getLoaderManager().restartLoader(LOADER_FOURMI, null, this);
            }// Sinon = je dois insérer une nouvelle fourmi
            else {
                // A new ant needs the current largest id before it can be inserted.
                getLoaderManager().restartLoader(LOADER_ID_FOURMI, null, this);
            }
        }
        // Retour arrière
        else if (v == mButtonNon) {
            // No simply leaves the screen without recording anything.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The footer is only drawn for more than one page, matching initContent.
        mCurrentPosImage = position;
        if (mViewPager.getAdapter().getCount() > 1) {
            initFooter();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Flag set before anything else so the pending timeout runnable skips its own save.
        mPositionReceived = true;
        mLocationFourmi = location;
        if (mLocManager != null) {
            // Updates stop after the first fix, so this listener triggers a single save.
            mLocManager.removeUpdates(this);
        }
        new AsyncTaskEnregistrerFourmi().execute();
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

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Yes runs AsyncTaskModifUser, which records consent and sends the stats; No records
        // nothing, so the dialog appears again after the next identification.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            new AsyncTaskModifUser().execute();
        }
        dialog.dismiss();
    }

    @Override
    public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
        switch (queryType) {
            default:
                break;

        }
    }

    @Override
    public void onReceiveQueryFailure(int queryType, String message) {
        switch (queryType) {
            default:
                break;

        }
    }

    /**
     * Enregistrement de la fourmis dans la bdd
     */
    private void enregistrerFourmis() {
        // Updates are stopped before writing so no later fix starts another save.
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
        // Date timestamp
        long date = Calendar.getInstance().getTimeInMillis();
        mTimestamp = FourmisUtils.getDateFromTimestampLongFormat(date);
        ContentValues cv = new ContentValues();
        // Enregistrer en base qu'elle a été identifié = envoi sur le serveur ok
        cv.put("isidentified", 1);
        cv.put("idfiche", mIdFiche);
        if (mFiche != null) {

            // The fiche name is a string resource name; getIdentifier returns 0 when none exists,
            // leaving mEspeceIdentifiee unchanged.
            int id = getResources().getIdentifier(mFiche.getName(), R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                mEspeceIdentifiee = getString(id);
            }

            // Mettre a jour la photo
            if (mPhotoFourmi == null) {
                if (mFiche.getPhotos() != null && mFiche.getPhotos().size() > 0) {
                    cv.put("image", mFiche.getPhotos().get(0));
                } else {
                    cv.put("image", mFiche.getDefaultPhoto());
                }
            }
        }

        // Enregistrement dans la base
        Uri uri = FourmisContract.Fourmi.CONTENT_URI;
        String where = "identifier=?";
        String[] listOfWhereParams = {String.valueOf(mIdFourmi)};
        // Runs on the AsyncTask's worker thread and updates the row whose identifier equals
        // mIdFourmi.
        getActivity().getContentResolver().update(uri, cv, where, listOfWhereParams);
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
    }

    /**
     * Création de la nouvelle fourmis dans la bdd
     */
    private void creerFourmi() {
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
        ContentValues cv = new ContentValues();
        // New identifier is the previous maximum plus one, read by LOADER_ID_FOURMI.
        cv.put("identifier", mIdFourmi + 1);
        // Identifié a 1 donc ok pour le serveur
        cv.put("isidentified", 1);

        long date = Calendar.getInstance().getTimeInMillis();
        mTimestamp = FourmisUtils.getDateFromTimestampLongFormat(date);
        // The date column stores raw milliseconds, while mTimestamp holds the formatted form sent
        // to the server.
        cv.put("date", date);
        cv.put("idfiche", mIdFiche);
        if (mFiche != null) {
            int idName = getResources().getIdentifier(mFiche.getName(), R.string.class.getSimpleName(), getActivity().getPackageName());
            if (idName != 0) {
                mEspeceIdentifiee = getString(idName);
            }
            if (mFiche.getPhotos() != null && mFiche.getPhotos().size() > 0) {
                cv.put("image", mFiche.getPhotos().get(0));

            } else {
                cv.put("image", mFiche.getDefaultPhoto());
            }
        }
        // Latitude and longitude are written only when a fix was obtained; otherwise the row has
        // no position.
        if (mLocationFourmi != null) {
            cv.put("latitude", mLocationFourmi.getLatitude());
            cv.put("longitude", mLocationFourmi.getLongitude());
        }

        // Inserted from the worker thread; startLoaderUser follows in onPostExecute.
        getActivity().getContentResolver().insert(FourmisContract.Fourmi.CONTENT_URI, cv);
        if (mLocManager != null) {
            mLocManager.removeUpdates(this);
        }
    }

    /**
     * Initialisations des couleurs du contenu du guide (Caste et Espèce)
     */
    private void initColorsContent() {
        // Guide mode uses yellow titles and a guide-styled header and type item instead of the
        // layout's defaults.
        mTextViewAnecdoteTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        mTextViewBiologieTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        mTextViewDescriptionTitle.setTextColor(getResources().getColor(R.color.text_yellow));
        mTextViewHabitatTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        mTextViewPeriodeEssaimageTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        mTextViewClassificationTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));
        mTextViewRepartitionTitle.setTextColor(getActivity().getResources().getColor(R.color.text_yellow));

        // Modifier l'entête selon le mode
        mItemHeader.setBackgroundColorLogo(getResources().getColor(R.color.sliding_menu_logo_item2));
        mItemHeader.setBackgroundItem(R.drawable.shape_background_fourmi_header_guide);
        mItemHeader.setLogoDrawableId(R.drawable.icon_book);
        mItemHeader.setTexte(getResources().getString(R.string.guide_fourmi));

        mFourmiItemFiche.setBackgroundColorLogo(getResources().getColor(R.color.background_logo_caste_espece_guide));
        mFourmiItemFiche.setBackgroundItem(R.drawable.shape_background_type_guide);
        mFourmiItemFiche.setTextTypeColor(getResources().getColor(R.color.text_brown));
        mFourmiItemFiche.setBackgroundLogoDrawable(R.drawable.background_logo_fiche_guide);
    }

    /**
     * Méthode permettant de récuperer les coordonnées GPS (appelé depuis le loader ID_FOURMI)
     */
    private void getCoordonnatesGPS() {
        // Asks for a low-power, fine-accuracy provider that reports speed, among enabled providers
        // only, so the result can be null.
        mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        String provider = mLocManager.getBestProvider(criteria, true);
        // Si une connexion est active et le réseau disponible: utilisation du fournisseur réseau
        if (FourmisUtils.checkConnection(getActivity()) && mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        // Si aucun fournisseur n'est disponible = enregistrement sans position
        if (provider == null) {
            // No provider: the ant is saved at once without a position.
            new AsyncTaskEnregistrerFourmi().execute();
        } else {
            // The timeout is posted on a view's handler, so it runs on the main thread ten seconds
            // later; it saves without a position only if no fix came and the fragment is still
            // attached.
            mViewGroupButtons.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Si aucune position n'a été récuperé au bout de x secondes
                    // enregistrement de la fourmis avec une position null
                    if (!mPositionReceived) {
                        mLocManager.removeUpdates(FragmentDetailFiche.this);
                        // Vérification que le fragment soit toujours attaché
                        if (isFragmentAttached()) {
                            new AsyncTaskEnregistrerFourmi().execute();
                        }
                    }
                }
            }, TIMEOUT_LOCATIONUPDATE);
            // Minimum time and distance of 0 ask for every update; the first one triggers the save
            // in onLocationChanged.
            mLocManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    /**
     * Fonction permettant d'initialiser le contenu de la fiche d'une espece
     *
     * @param cursor contenant les informations la fiche
     */
    private void initContentFicheEspece(Cursor cursor) {
        // On modifie le logo de la fiche
        mFourmiItemFiche.setLogoDrawableId(R.drawable.fourmi);

        // On modifie le texte de l'item du header
        mFourmiItemFiche.setType(getActivity().getResources().getString(R.string.type_espece));

        // Remplissage de l'anecdote
        String name = cursor.getString(cursor.getColumnIndex("anecdote"));
        int id;
        if (name != null) {
            id = getActivity().getResources().getIdentifier(name, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                mTextViewAnecdote.setText(getActivity().getResources().getString(id));
            }
        } else {
            mTextViewAnecdote.setVisibility(View.GONE);
            mTextViewAnecdoteTitle.setVisibility(View.GONE);
        }

        // Remplissage de l'habitat
        name = cursor.getString(cursor.getColumnIndex("habitat"));
        if (name != null) {

            id = getActivity().getResources().getIdentifier(name, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                mTextViewHabitat.setText(getActivity().getResources().getString(id));
            }
        } else {
            mTextViewHabitat.setVisibility(View.GONE);
            mTextViewHabitatTitle.setVisibility(View.GONE);
        }

        // Remplissage de la biologie
        name = cursor.getString(cursor.getColumnIndex("biologie"));
        if (name != null) {
            id = getActivity().getResources().getIdentifier(name, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                mTextViewBiologie.setText(getActivity().getResources().getString(id));
            }
        } else {
            mTextViewBiologie.setVisibility(View.GONE);
            mTextViewBiologieTitle.setVisibility(View.GONE);
        }

        //Remplissage de la date d'essaimage
        name = cursor.getString(cursor.getColumnIndex("essaimage"));
        if (name != null) {
            id = getActivity().getResources().getIdentifier(name, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                mTextViewPeriodeEssaimage.setText(getActivity().getResources().getString(id));
            }
        } else {
            mTextViewPeriodeEssaimage.setVisibility(View.GONE);
            mTextViewPeriodeEssaimageTitle.setVisibility(View.GONE);
        }

        // Remplissage de la la classification
        String nameEspece = cursor.getString(cursor.getColumnIndex("espece"));
        if (nameEspece != null) {
            id = getActivity().getResources().getIdentifier(nameEspece, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                // Classification text is rendered as HTML.
                mTextViewClassification.setText(Html.fromHtml(getActivity().getResources().getString(id)));
            }
        } else {
            mTextViewClassification.setVisibility(View.GONE);
            mTextViewClassificationTitle.setVisibility(View.GONE);
        }

        // Remplissage de la carte de répartition
        String nomCarte = cursor.getString(cursor.getColumnIndex("carte"));
        // The map is resolved in two steps: the column names a string resource whose value is a
        // drawable name, which gives the image; a null column hides the title, the map and the
        // legend.
        if (nomCarte != null) {
            // Recuperer le string
            id = getActivity().getResources().getIdentifier(nomCarte, R.string.class.getSimpleName(), getActivity().getPackageName());
            if (id != 0) {
                String carte = getActivity().getResources().getString(id);
                if (carte != null) {
                    // Remplissage de l'imageview de la carte avec le drawable
                    id = getActivity().getResources().getIdentifier(carte, R.drawable.class.getSimpleName(), getActivity().getPackageName());
                    if (id != 0) {
                        mImageViewCarte.setImageResource(id);
                    }
                }
            }
        } else {
            mTextViewRepartitionTitle.setVisibility(View.GONE);
            mImageViewCarte.setVisibility(View.GONE);
            mLinearLayoutLegende.setVisibility(View.GONE);
        }
    }

    /**
     * Fonction permettant d'initialiser le contenu de la fiche d'une caste
     *
     * @param cursor contenant les informations la fiche
     */
    private void initContentFicheCaste(Cursor cursor) {
        // Modification du logo
        mFourmiItemFiche.setLogoDrawableId(R.drawable.lescastes);

        // On modifie le texte de l'item du header
        mFourmiItemFiche.setType(getActivity().getResources().getString(R.string.type_caste));

        // Remplissage de la description
        int id = getActivity().getResources().getIdentifier(cursor.getString(cursor.getColumnIndex("texte")),
                R.string.class.getSimpleName(), getActivity().getPackageName());
        if (id != 0) {
            mTextViewDescription.setText(getActivity().getResources().getString(id));
        }
    }

    /**
     * Initialisation du contenu de la fiche (lis colonnes photos, nom etc...)
     *
     * @param cursor
     */
    private void initContent(Cursor cursor) {
        // Remplissage du nom de la fiche dans le header
        int id = getActivity().getResources().getIdentifier(cursor.getString(cursor.getColumnIndex("name")),
                R.string.class.getSimpleName(), getActivity().getPackageName());
        if (id != 0) {
            mFourmiName = getActivity().getResources().getString(id);
            mFourmiItemFiche.setTexte(mFourmiName);
        }

        List<String> photosGallery = new ArrayList<String>();
        // Recuperer la liste des images
        byte[] photos = cursor.getBlob(cursor.getColumnIndex("photos"));
        if (photos != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(photos);
            DataInputStream in = new DataInputStream(bais);
            try {
                while (in.available() > 0) {
                    String element = in.readUTF();
                    photosGallery.add(element);
                }
            } catch (IOException ex) {
            }
        }
        // Si la liste est vide
        if (photosGallery.isEmpty()) {
            // Cacher le viewpager
            mViewPager.setVisibility(View.GONE);
        } else {
            // The adapter gets the photo names along with both the application and activity
            // contexts.
            AdapterDetailFiche adapter = new AdapterDetailFiche(photosGallery, getActivity().getApplicationContext(), getActivity(), true);
            mViewPager.setAdapter(adapter);
            // Reopens the page restored from saved state.
            mViewPager.setCurrentItem(mCurrentPosImage);
            // Ajout des petits points du footer
            if (adapter.getCount() > 1) {
                initFooter();
            }
        }
    }

    /**
     * Affichage d'une dialog pour partager les infos à l'utilisateur
     */
    private void showDialogPartageInfos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is HTML, and this fragment handles both buttons in onClick(DialogInterface,
        // int).
        builder.setMessage(Html.fromHtml(getString(R.string.dialog_partage_infos)));

        builder.setPositiveButton(R.string.oui_button, FragmentDetailFiche.this);
        builder.setNegativeButton(R.string.non_button, FragmentDetailFiche.this);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Appel du loader pour récuperer l'utilisateur après enregistrement de la fourmis
     */
    private void startLoaderUser() {
        // Everything below runs only when isFragmentAccessible() returns true.
        if (isFragmentAccessible()) {
            // Hiding Yes/No prevents recording the same fiche again from this screen.
            mViewGroupButtons.setVisibility(View.GONE);

            // The user row decides, in onLoadFinished, between the consent dialog and the stats
            // request.
            getLoaderManager().initLoader(LOADER_USER, null, this);
            if (getActivity() instanceof ActivityDetailFiche) {
                ((ActivityDetailFiche) getActivity()).setIsIdentified(true);
            }
            // Ends the progress dialog shown by the Yes click.
            mDialog.dismiss();

            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).setResetOnBack();
            }
        }
    }

    /**
     * Fonction qui initialise le footer du viewpager
     */
    private void initFooter() {
        // Supprimer toutes les vues du footer
        mLinearLayoutFooter.removeAllViews();
        // All dots are rebuilt on each call, one per page, with the current page marked as
        // selected.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_indexer);

        // Creation d'une imageView selon le nombre d'items du viewpager
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            ImageView index = new ImageView(getActivity());
            index.setPadding(padding, padding, padding, padding);

            // Si i = index de l'item courant = modification de l'image du indexer
            if (i == mCurrentPosImage) {
                index.setImageResource(R.drawable.shape_indexer_selected);
            } else {
                index.setImageResource(R.drawable.shape_indexer_not_selected);
            }
            mLinearLayoutFooter.addView(index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Tache asynchrone permettant d'enregistrer la / les fourmis dans la bdd
     */
    private class AsyncTaskEnregistrerFourmi extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The max-id loader is destroyed, on the UI thread, so it cannot deliver again and
            // start another insert.
            getLoaderManager().destroyLoader(LOADER_ID_FOURMI);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nouvelle insertion
            if (mIsNewFourmi) {
                // mIsNewFourmi was set by whichever loader answered the Yes click.
                creerFourmi();
            } else {// on modifie une existante
                enregistrerFourmis();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once the database write is done.
            startLoaderUser();
        }
    }

    /**
     * Tache asynchrone permettant de modifier l'utilisateur et d'envoyer son id unique au serveur
     */
    private class AsyncTaskModifUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Same non-cancelable progress dialog as the Yes click, closed in onPostExecute.
            mDialog.setCancelable(false);
            mDialog.show(getFragmentManager(), getResources().getString(R.string.progress_dialog));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Uri uri = FourmisContract.User.CONTENT_URI;
            ContentValues cv = new ContentValues();
            // senddata 1 records consent, so later identifications skip the dialog.
            cv.put("senddata", 1);
            if (mContext != null) {
                // With a user row, every user row is updated, as no selection is given; with none,
                // a user with only senddata is inserted.
                Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);

                if (c != null) {
                    // Si on retourne un enregistrement (user saisi) = je dois modifier le sendata
                    if (c.moveToFirst()) {
                        mContext.getContentResolver().update(uri, cv, null, null);
                    }// Sinon = créer un utilisateur par défaut (sendata = OK)
                    else {
                        mContext.getContentResolver().insert(uri, cv);
                    }
                    c.close();
                }
            }

            // Envoi de la requete sur le serveur donc de l'id unique
            // si une position a été identifié = j'envoi la position
            if (mLocationFourmi != null && mTimestamp != null && mEspeceIdentifiee != null) {
                // Same two sending conditions as in the LOADER_USER branch of onLoadFinished.
                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStatsSet(mReceiver, mUniqueId, mTimestamp, mLocationFourmi.getLatitude(), mLocationFourmi.getLongitude(), mEspeceIdentifiee);
            }
            // Sinon j'envoi une position non connue
            if (mLocationFourmi == null) {
                WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryStatsSet(mReceiver, mUniqueId, mTimestamp, 0, 0, mEspeceIdentifiee);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes the dialog after the database change and the stats call were started.
            mDialog.dismiss();
        }
    }
}
