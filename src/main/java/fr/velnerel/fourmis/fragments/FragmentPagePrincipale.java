/*
 * Builds the app's home screen: a ViewPager of bundled photos in random order, a row of page
 * indicators under it and, on phones only, buttons that hand navigation or a website link to the
 * hosting activity. When the activity is created, the photo names are read from resources and
 * shuffled. The pager height is then worked out from their image sizes, and the adapter and the
 * indicator row are set up. Each page change stores the position and redraws the indicators.
 * Separately, onStart or startEnregistrementPush runs a one-shot user loader; if no user row
 * exists, it sends a push registration request, and a success reply inserts the user row so later
 * loads skip the request.
 */
package fr.velnerel.fourmis.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.AbstractActivityMain;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.adapters.AdapterDetailFiche;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.receiver.IReceiver;
import fr.velnerel.fourmis.receiver.ResultReceiverFourmis;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.utils.StatsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Contient le viewpager de la page principale, ainsi que les différents boutons redirigeant vers les autres
 * parties de l'application
 */
public class FragmentPagePrincipale extends AbstractFragmentFourmi implements View.OnClickListener,
        ViewPager.OnPageChangeListener, IReceiver, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FragmentPagePrincipale.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Bundle key under which the current pager position survives recreation, read back in
     * onActivityCreated.
     */
    private static final String CURRENT_POS = "current pos";

    private ImageView mImageViewPalaisDecouverte;
    private ImageView mImageViewDelachaux;

    private FourmisItem mFourmisItemIdentifier;
    private FourmisItem mFourmisItemGuide;
    private FourmisItem mFourmisItemQuestions;

    private AdapterDetailFiche mAdapter;
    private LinearLayout mLinearLayoutFooter;
    private ViewPager mViewPager;
    /**
     * Index of the page shown; drives which indicator is drawn as selected and is restored before
     * the adapter is attached.
     */
    private int mCurrentPos = 0;
    private ViewGroup mViewGroupViewPager;
    private ResultReceiverFourmis mReceiver;

    /**
     * Loader id shared by onStart, onCreateLoader, onLoadFinished and startEnregistrementPush.
     */
    private static final int LOADER_USER = 7;

    public FragmentPagePrincipale() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The tablet layout wires no item or logo views, so those fields stay null there and
        // onClick can match none of them.
        if (getResources().getBoolean(R.bool.isTablet)) {
            view = inflater.inflate(R.layout.layout_page_principale_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.layout_page_principale, container, false);

            mFourmisItemIdentifier = (FourmisItem) view.findViewById(R.id.item_identifier_page_principale);
            mFourmisItemGuide = (FourmisItem) view.findViewById(R.id.item_guide_page_principale);
            mFourmisItemQuestions = (FourmisItem) view.findViewById(R.id.item_questions_page_principale);

            mImageViewDelachaux = (ImageView) view.findViewById(R.id.imageview_delachaux_pageprincipale);
            mImageViewPalaisDecouverte = (ImageView) view.findViewById(R.id.imageview_palais_page_principale);

            mFourmisItemGuide.setOnClickListener(this);
            mFourmisItemIdentifier.setOnClickListener(this);
            mFourmisItemQuestions.setOnClickListener(this);

            mImageViewDelachaux.setOnClickListener(this);
            mImageViewPalaisDecouverte.setOnClickListener(this);
        }

        // These three views are looked up for both layouts, so both layouts must contain these
        // ids.
        mViewPager = (ViewPager) view.findViewById(R.id.page_principale_viewpager);
        mLinearLayoutFooter = (LinearLayout) view.findViewById(R.id.linearlayout_footerviewpager);
        mViewGroupViewPager = (ViewGroup) view.findViewById(R.id.relativelayout_viewpager_pageprincipale);

        // Pages changed by swiping reach onPageSelected, which keeps mCurrentPos and the
        // indicators in step.
        mViewPager.setOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the web service replies for the push registration sent from onLoadFinished,
        // delivered through onReceiveQuerySuccess and onReceiveQueryFailure.
        mReceiver = new ResultReceiverFourmis(getActivity().getApplicationContext(), this, new Handler());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved position is restored before setCurrentItem and initFooter use it.
        if (savedInstanceState != null) {
            mCurrentPos = savedInstanceState.getInt(CURRENT_POS);
        }

        List<String> photos = new ArrayList<String>();

        for (String photo : getResources().getStringArray(R.array.photos_page_principale)) {
            photos.add(photo);
        }

        // The shuffle empties the photos list, so only melanges is used from here on.
        ArrayList<String> melanges = melangePhotos(photos);

        // The height is measured on the shuffled list, but the result is the same for any order
        // since only the widest ratio counts.
        int bestHeight = getViewPagerOptimalHeight(melanges);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Only the phone layout is resized to the computed height; the tablet layout keeps its
            // own size.
            setImagesSize(bestHeight);
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            mAdapter = new AdapterDetailFiche(melanges, getActivity().getApplicationContext(), getActivity(), false);
        } else {
            mAdapter = new AdapterDetailFiche(melanges, getActivity().getApplicationContext(), getActivity(), true);
        }

        mViewPager.setAdapter(mAdapter);
        // setCurrentItem comes after setAdapter, because the pager has no pages to move to before
        // that.
        mViewPager.setCurrentItem(mCurrentPos);

        // Runs after the adapter is set, because initFooter counts pages through
        // mViewPager.getAdapter().
        initFooter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The user check only runs when there is a connection and a non-empty registration id;
        // restartLoader makes it run again on each start.
        if (FourmisUtils.checkConnection(getActivity()) && !MainActivity.getRegistrationId(getActivity()).equals("")) {
            getLoaderManager().restartLoader(LOADER_USER, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the page last reported by onPageSelected so onActivityCreated can reopen the pager
        // on it.
        outState.putInt(CURRENT_POS, mCurrentPos);
    }

    @Override
    public void onClick(View view) {
        // The three items map to menu positions 1, 2 and 3 of the hosting activity; the two logos
        // log a stats event before opening their site.
        if (view == mFourmisItemIdentifier) {
            ((AbstractActivityMain) getActivity()).selectItem(1);
        } else if (view == mFourmisItemGuide) {
            ((AbstractActivityMain) getActivity()).selectItem(2);
        } else if (view == mFourmisItemQuestions) {
            ((AbstractActivityMain) getActivity()).selectItem(3);
        } else if (view == mImageViewPalaisDecouverte) {
            StatsHelper.onWebClick(StatsHelper.VALUE_WEB_PALAIS);
            ((AbstractActivityMain) getActivity()).redirectWebsite(getResources().getString(R.string.url_mille_milliards_de_fourmis));
        } else if (view == mImageViewDelachaux) {
            StatsHelper.onWebClick(StatsHelper.VALUE_WEB_DELACHAUX);
            ((AbstractActivityMain) getActivity()).redirectWebsite(getResources().getString(R.string.url_fourmis_de_france));
        }
    }

    /**
     * Redimensionne le layout contenant le viewpager
     *
     * @param size : taille souaitées
     */
    private void setImagesSize(int size) {
        // LinearLayout.LayoutParams are used, so the pager's container must sit inside a
        // LinearLayout.
        mViewGroupViewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
    }

    /**
     * Mélange les photos pour que l'utilisateur ne voie pas toujours les meme
     *
     * @param photos : liste des photos/res
     *
     * @return : liste mélangé des photos/res
     */
    private ArrayList<String> melangePhotos(List<String> photos) {
        ArrayList<String> photosMelangees = new ArrayList<String>();

        Random rand = new Random();

        // Each pass moves one randomly picked element from photos to the result. With 3 photos the
        // picks come from 3, then 2, then 1 remaining, so every order is equally likely and photos
        // ends up empty.
        for (int i = photos.size(); i != 0; i--) {
            final int nb = rand.nextInt(photos.size());
            final String photo = photos.remove(nb);
            photosMelangees.add(photo);
        }

        return photosMelangees;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // The page index is stored first so that initFooter marks the new page as selected.
        mCurrentPos = position;
        initFooter();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the whole user table; any other id yields no loader.
        return id == LOADER_USER ? new CursorLoader(getActivity(), FourmisContract.User.CONTENT_URI, null, null, null, null) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // On vérifie qu'on est au premier lancement
        if (loader.getId() == LOADER_USER) {
            // On vérifie si le badge d'enregistrement au push a été créée et si l'enregistrmenet a déjà été fait
            if (data != null && !data.moveToFirst() && FourmisUtils.checkConnection(getActivity())) {
                // Both stay null unless the first badge row has a non-null "badge" column, and
                // only then is a request sent.
                String idField = null;
                String idPush = null;

                // Only reached when the user table is empty, meaning registration has not
                // succeeded yet, and the device is online.
                final Cursor cursorBadge = getActivity().getContentResolver().query(FourmisContract.Badge.CONTENT_URI, null, null, null, null);
                if (cursorBadge != null && cursorBadge.moveToFirst()) {
                    final int colBadge = cursorBadge.getColumnIndex("badge");
                    if (colBadge != -1) {
                        final String badge = cursorBadge.getString(colBadge);
                        if (badge != null) {
                            idField = "badge";
                            idPush = badge;
                        }
                    }

                    if (idPush != null && idField != null) {
                        String body = FourmisUtils.getBodyJsonEnregistrement(getActivity(), idField, idPush, false, true);
                        // The reply comes back to this fragment through mReceiver, in
                        // onReceiveQuerySuccess.
                        WebServiceHelper.getInstance(getActivity().getApplicationContext()).startQueryEnregPush(mReceiver, body);
                    }
                }

                if (cursorBadge != null) {
                    cursorBadge.close();
                }

            }
            // The loader's cursor is closed here after use, and the loader goes, so it never
            // hands the closed cursor on again.
            if (data != null) {
                data.close();
            }
            // The loader is removed after each result, so the check runs again only through
            // restartLoader in onStart or startEnregistrementPush.
            getLoaderManager().destroyLoader(LOADER_USER);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

	/* ============================================================================================= */
    /* receivers */
	/* ============================================================================================= */

    @Override
    public void onReceiveQuerySuccess(int queryType, Bundle resultData) {
        switch (queryType) {
            case R.string.query_enregistrementpush:
                final ContentValues contentValues = new ContentValues();
                // Inserting a user row makes the next user load find a record, so onLoadFinished
                // no longer sends the registration request.
                contentValues.put("pushmine", 1);
                AsyncInsert asyncinsert = new AsyncInsert(getActivity().getContentResolver());
                // The insert runs off the main thread through AsyncQueryHandler with token 1 and
                // no cookie; failures are ignored in onReceiveQueryFailure.
                asyncinsert.startInsert(1, null, FourmisContract.User.CONTENT_URI, contentValues);

                break;
        }

    }

    @Override
    public void onReceiveQueryFailure(int queryType, String message) {

    }

    /**
     * Recrée les indicateurs du footer du viewpager, en marquant la page courante
     */
    private void initFooter() {
        // The row is cleared and rebuilt on each call, so repeated page changes never add extra
        // indicators.
        mLinearLayoutFooter.removeAllViews();
        final int padding = getResources().getDimensionPixelSize(R.dimen.padding_indexer);
        // One indicator per adapter page, e.g. 5 photos give 5 dots with only the one at
        // mCurrentPos drawn as selected.
        for (int i = 0; i < mViewPager.getAdapter().getCount(); i++) {
            final ImageView index = new ImageView(getActivity());
            index.setPadding(padding, padding, padding, padding);
            if (i == mCurrentPos) {
                index.setImageResource(R.drawable.shape_indexer_selected);
            } else {
                index.setImageResource(R.drawable.shape_indexer_not_selected);
            }
            mLinearLayoutFooter.addView(index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }


    /**
     * Retourne la hauteur optimale du viewPager en fonction de l'image ayant le plus grand ratio
     * largeur/hauteur parmi les images données <br/>
     * La hauteur par défaut sera la dimension : <b>R.dimen.height_photo_fiche_fourmi</b>
     *
     * @return la hauteur optimal du viewPager, sinon celle par défaut
     */
    private int getViewPagerOptimalHeight(ArrayList<String> images) {
        // The fallback height, returned when the list is null or empty.
        int height = getResources().getDimensionPixelSize(R.dimen.height_photo_fiche_fourmi);
        if (images != null && images.size() > 0) {
            float ratioOfBestImage = -1;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image bounds are decoded, so outWidth and outHeight get filled without
            // loading any pixels.
            options.inJustDecodeBounds = true;

            // largeur de l'écran
            final DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int deviceWidth = dm.widthPixels;

            for (String image : images) {
                // Each array entry is a drawable resource name, resolved to its id in the app
                // package.
                final int idImage = getActivity().getResources().getIdentifier(image, R.drawable.class.getSimpleName(), getActivity().getPackageName());
                BitmapFactory.decodeResource(getResources(), idImage, options);
                // The widest image has the largest width/height ratio and so needs the least
                // height to fill the screen width.
                final float ratioCurrentImage = (float) options.outWidth / (float) options.outHeight;
                if (ratioCurrentImage > ratioOfBestImage) {
                    ratioOfBestImage = ratioCurrentImage;
                }
            }

            if (ratioOfBestImage != -1) {
                // The pager height fits the widest photo at full screen width, e.g. width 1080 px
                // and ratio 1.5 give round(1080 / 1.5) = 720 px.
                height = Math.round(deviceWidth / ratioOfBestImage);
            }
        }
        return height;
    }

    /**
     * Runs the user row insert from onReceiveQuerySuccess through the content resolver without
     * blocking the UI; the completion hook only calls the base class.
     */
    private class AsyncInsert extends AsyncQueryHandler {

        public AsyncInsert(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
        }
    }

    public void startEnregistrementPush() {
        // Runs the same user check as onStart, but without checking for a connection or a
        // registration id first.
        getLoaderManager().restartLoader(LOADER_USER, null, this);
    }
}
