/*
 * Shows one ant observation from the user's collection and lets the user page through a list of
 * observation identifiers passed in the arguments. onActivityCreated copies that list, picks the
 * starting index and restarts the single cursor loader. onCreateLoader builds a query for the
 * identifier at mCurrentFourmi, and onLoadFinished turns the first row into a Fourmi and fills the
 * views through initContent. The previous and next arrows move mCurrentFourmi with wraparound and
 * restart the loader, so the index must change before each restart. Other clicks hand the current
 * observation to other screens, through ActivityMainTablet.selectItem when the isTablet resource
 * is true and through ActivityDetailFourmiCollection methods otherwise, so the hosting activity
 * must be of the matching type.
 */
package fr.velnerel.fourmis.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.velnerel.fourmis.FourmisUtils;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityDetailFourmiCollection;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.ActivityPhoto;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.model.Fourmi;
import fr.velnerel.fourmis.provider.FourmisContract;
import fr.velnerel.fourmis.utils.BitmapLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callbacks and click listener, so onClick tells the sources apart by
 * comparing the clicked view with the stored view fields.
 */
public class FragmentDetailFourmiMaCollection extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the position in mIdentifiantsFourmis;
     * onActivityCreated reads it back.
     */
    private static final String CURRENT_FOURMI = "Fourmi courante";

    /**
     * Only loader id in use; onCreateLoader and onLoadFinished ignore any other id.
     */
    private static final int LOADER_FOURMI = 0;

    private Button mButtonCollection;
    private TextView mTextViewNomFourmi, mTextViewDateObs, mTextViewNote, mTextViewEmpty;
    private ImageView mImageViewFourmi, mImageViewButtonPrec, mImageViewButtonSuiv;
    private Bitmap mBitmap;
    /**
     * mIdDrawable holds the drawable resource id of the current image, or 0 when the image is not
     * a bundled drawable, and is forwarded to ActivityPhoto. mCurrentFourmi is the position in
     * mIdentifiantsFourmis of the observation on screen.
     */
    private int mIdDrawable, mCurrentFourmi;
    private LinearLayout mLinearLayoutNom, mLinearLayoutCarte, mLinearLayoutNote, mLinearLayoutFourmi;
    /**
     * Identifiers the user can page through, filled from the arguments. The field outlives the
     * view, which is why onActivityCreated copies into it only when it is empty.
     */
    private List<Integer> mIdentifiantsFourmis = new ArrayList<>();
    /**
     * Built from the last loaded row and read by the name and map click handlers; it stays null
     * until the first load finishes.
     */
    private Fourmi mFourmi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_detail_fourmi_collection, container, false);

        mTextViewEmpty = (TextView) v.findViewById(R.id.textview_no_content);
        mLinearLayoutFourmi = (LinearLayout) v.findViewById(R.id.linearlayout_detial_fourmi_collection);
        mImageViewFourmi = (ImageView) v.findViewById(R.id.imageview_photo_fourmi_collection);
        mImageViewButtonPrec = (ImageView) v.findViewById(R.id.button_precedent_collection);
        mImageViewButtonSuiv = (ImageView) v.findViewById(R.id.button_suivant_collection);
        mButtonCollection = (Button) v.findViewById(R.id.button_ma_collection);
        mTextViewDateObs = (TextView) v.findViewById(R.id.textview_date_observation);
        mTextViewNomFourmi = (TextView) v.findViewById(R.id.textview_identification);
        mTextViewNote = (TextView) v.findViewById(R.id.textview_note_detail_collection);
        mLinearLayoutNom = (LinearLayout) v.findViewById(R.id.linearlayout_nom_detail_collection);
        mLinearLayoutCarte = (LinearLayout) v.findViewById(R.id.linearlayout_carte_detail_collection);
        mLinearLayoutNote = (LinearLayout) v.findViewById(R.id.linearlayout_note_detail_collection);

        // All seven clickable views share this fragment as their listener.
        mImageViewFourmi.setOnClickListener(this);
        mImageViewButtonPrec.setOnClickListener(this);
        mImageViewButtonSuiv.setOnClickListener(this);
        mButtonCollection.setOnClickListener(this);
        mLinearLayoutCarte.setOnClickListener(this);
        mLinearLayoutNom.setOnClickListener(this);
        mLinearLayoutNote.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments there is nothing to query, so the empty label replaces the content.
        if(getArguments() != null) {
            // Copies only into an empty list, so a second call keeps the existing entries instead
            // of appending duplicates. With a single identifier, paging would only reload the same
            // row, so both arrows are disabled.
            if (mIdentifiantsFourmis.isEmpty() && getArguments().getIntegerArrayList("Identifiants des fourmis") != null) {
                mIdentifiantsFourmis.addAll(getArguments().getIntegerArrayList("Identifiants des fourmis"));
                if (mIdentifiantsFourmis.size() == 1) {
                    mImageViewButtonPrec.setEnabled(false);
                    mImageViewButtonSuiv.setEnabled(false);
                }
            }
            else if(getResources().getBoolean(R.bool.isTablet)) {
                if(!mIdentifiantsFourmis.isEmpty()) {
                    if (mIdentifiantsFourmis.size() == 1) {
                        mImageViewButtonPrec.setEnabled(false);
                        mImageViewButtonSuiv.setEnabled(false);
                    }
                }
            }
            else {
                mImageViewButtonPrec.setEnabled(false);
                mImageViewButtonSuiv.setEnabled(false);
            }

            // On a fresh start the position is found by searching for the requested identifier:
            // list [12, 7, 30] with identifier 7 gives index 1. If the identifier is absent, the
            // loop leaves mCurrentFourmi unchanged, which is 0 on a new instance.
            if (savedInstanceState == null) {
                for (int i = 0; i < mIdentifiantsFourmis.size(); i++) {
                    if (mIdentifiantsFourmis.get(i) == getArguments().getInt("Identifiant de la fourmi")) {
                        mCurrentFourmi = i;
                        break;
                    }
                }
            } else {
                // After recreation the saved position takes precedence over the identifier in the
                // arguments, so the user stays on the observation they paged to.
                mCurrentFourmi = savedInstanceState.getInt(CURRENT_FOURMI);
            }
            // restartLoader, unlike initLoader, drops any existing loader, so the query is rebuilt
            // for the current position instead of redelivering a cursor for an older one.
            if (!mIdentifiantsFourmis.isEmpty()) {
                getLoaderManager().restartLoader(LOADER_FOURMI, null, this);
            } else {
                mLinearLayoutFourmi.setVisibility(View.GONE);
                mTextViewEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearLayoutFourmi.setVisibility(View.GONE);
            mTextViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the position is saved; a new instance rebuilds the list from the arguments.
        outState.putInt(CURRENT_FOURMI, mCurrentFourmi);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        CursorLoader loader = null;

        if (id == LOADER_FOURMI) {
            Uri uri = FourmisContract.Fourmi.buildUriFiche();
            String[] select = new String[]{"fourmi.identifier", "date",
                    "isidentified", "note", "idfiche", "image",
                    "latitude", "longitude", "name"};
            String where = "fourmi.identifier=?";
            // mCurrentFourmi is read when the loader is created, which is why every change of
            // position is followed by restartLoader. The identifier is bound to the ? placeholder
            // as a selection argument.
            String[] args = new String[]{String.valueOf(mIdentifiantsFourmis.get(mCurrentFourmi))};
            loader = new CursorLoader(getActivity(), uri, select, where, args, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_FOURMI) {
            // moveToFirst fails on an empty cursor, for example when no row matches the
            // identifier; only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                // mFourmi must be set before initContent runs, because initContent reads the note
                // from it.
                mFourmi = new Fourmi(cursor);
                initContent(cursor);
            } else {
                mLinearLayoutFourmi.setVisibility(View.GONE);
                mTextViewEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    

    @Override
    public void onClick(View v) {
        // Previous steps back and wraps from the first entry to the last: with three entries,
        // index 0 becomes -1 and then 2.
        if (v == mImageViewButtonPrec) {
            mCurrentFourmi--;
            if (mCurrentFourmi < 0)
                mCurrentFourmi = mIdentifiantsFourmis.size() - 1;
            getLoaderManager().restartLoader(LOADER_FOURMI, null, this);
        } else if (v == mImageViewButtonSuiv) {
            // Next wraps from the last entry to the first: with three entries, index 2 becomes 3
            // and then 0.
            mCurrentFourmi++;
            if (mCurrentFourmi == mIdentifiantsFourmis.size())
                mCurrentFourmi = 0;
            getLoaderManager().restartLoader(LOADER_FOURMI, null, this);
        } else if (v == mButtonCollection) {
            // Returns to the collection screen, item 4. On a tablet this happens inside the tablet
            // activity; otherwise it navigates up to MainActivity with that item in the extras.
            if(getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet)getActivity()).selectItem(4);
            }
            else {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("item selectionne", 4);
                NavUtils.navigateUpTo(getActivity(), intent);
            }
        } else if (v == mLinearLayoutNom) {
            // Opens the guide sheet for mFourmi.getIdFiche(), as item 9 with a guide-type bundle
            // on a tablet or as a separate activity on a phone.
            if(getResources().getBoolean(R.bool.isTablet)) {
                Bundle b = new Bundle();
                b.putString("type de la fiche", "guide");
                b.putInt("identifiant de la fiche", mFourmi.getIdFiche());
                ((ActivityMainTablet)getActivity()).selectItem(9, b);
            }
            else {
                ((ActivityDetailFourmiCollection)getActivity()).startActivityDetailFicheGuide(mFourmi.getIdFiche());
            }
        } else if (v == mLinearLayoutCarte) {
            // The map needs a network connection; without one, a centred long toast is shown
            // instead of navigating.
            if(FourmisUtils.checkConnection(getActivity())) {
                // When the observation has neither latitude nor longitude, -1 is passed instead of
                // its identifier, together with the whole list. If only one coordinate is null,
                // the identifier is still passed.
                if(mFourmi.getLatitude() == null && mFourmi.getLongitude() == null) {
                    if(getResources().getBoolean(R.bool.isTablet)) {
                        Bundle b = new Bundle();
                        b.putInt("Identifiant de la fourmi", -1);
                        b.putIntegerArrayList("Identifiants des fourmis", (ArrayList<Integer>) mIdentifiantsFourmis);
                        ((ActivityMainTablet)getActivity()).selectItem(15, b);
                    }
                    else {
                        ((ActivityDetailFourmiCollection) getActivity()).startActivityMapFourmis(-1, (ArrayList<Integer>) mIdentifiantsFourmis);
                    }
                }
                else {
                    if(getResources().getBoolean(R.bool.isTablet)) {
                        Bundle b = new Bundle();
                        b.putInt("Identifiant de la fourmi", mFourmi.getIdentifier());
                        b.putIntegerArrayList("Identifiants des fourmis", (ArrayList<Integer>) mIdentifiantsFourmis);
                        ((ActivityMainTablet)getActivity()).selectItem(15, b);
                    }
                    else {
                        ((ActivityDetailFourmiCollection) getActivity()).startActivityMapFourmis(mFourmi.getIdentifier(), (ArrayList<Integer>) mIdentifiantsFourmis);
                    }
                }
            }
            else {
                Toast t = Toast.makeText(getActivity(), getString(R.string.erreur_affichage_carte), Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } else if (v == mLinearLayoutNote) {
            // The note editor receives the identifier at the current position; the tablet form
            // also receives the whole list.
            if(getResources().getBoolean(R.bool.isTablet)) {
                Bundle b = new Bundle();
                b.putInt("Identifiant de la fourmi", mIdentifiantsFourmis.get(mCurrentFourmi));
                b.putIntegerArrayList("Identifiants des fourmis", (ArrayList<Integer>) mIdentifiantsFourmis);
                ((ActivityMainTablet)getActivity()).selectItem(7, b);
            }
            else {
                ((ActivityDetailFourmiCollection)getActivity()).startActivityAjouterNote(mIdentifiantsFourmis.get(mCurrentFourmi));
            }
        } else if (v == mImageViewFourmi) {
            // mIdDrawable is 0 here when the image came from a URI rather than a bundled drawable.
            ActivityPhoto.startActivityPhoto(getActivity(), mIdentifiantsFourmis.get(mCurrentFourmi), mIdDrawable, false);
        }
    }


    /**
     * Fills the views from the row the cursor points at. Each field is cleared when its column is
     * null, so values from a previously shown observation do not linger.
     */
    private void initContent(Cursor cursor) {
        // réglage de l'image
        String img = cursor.getString(cursor.getColumnIndex("image"));
        if(img != null) {
            // The image text is first looked up as a drawable name in this package; getIdentifier
            // returns 0 when no such resource exists.
            mIdDrawable = getResources().getIdentifier(img, R.drawable.class.getSimpleName(), getActivity().getPackageName());
            if(mIdDrawable != 0)
                mImageViewFourmi.setImageResource(mIdDrawable);
            else {
                // Otherwise the same text is parsed as a URI and decoded at the image view's
                // current width. If decoding returns null, the previous image stays in place.
                Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("image")));
                mBitmap = BitmapLoaderHelper.getBitmapFromFile(getActivity(), uri, mImageViewFourmi.getWidth());
                if (mBitmap != null)
                    mImageViewFourmi.setImageBitmap(mBitmap);
            }
        } else {
            mIdDrawable = 0;
            mImageViewFourmi.setImageDrawable(null);
        }
        // réglage du nom de la fourmi
        String name = cursor.getString(cursor.getColumnIndex("name"));
        if(name != null) {
            // The name column holds a string resource name, resolved in this package and then read
            // with getString.
            int id = getActivity().getResources().getIdentifier(name, R.string.class.getSimpleName(), getActivity().getPackageName());
            String content = getResources().getString(id);
            if (content != null)
                mTextViewNomFourmi.setText(content);
        } else {
            mTextViewNomFourmi.setText(null);
        }
        // réglage de la date de l'observation
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        // A date of 0 is taken to mean no observation date.
        if(date != 0)
            mTextViewDateObs.setText(FourmisUtils.getDateFromTimestampShortFormat(date));
        else
            mTextViewDateObs.setText(null);

        // réglage de la note
        if(mFourmi.getNote() != null && !mFourmi.getNote().equals(""))
            mTextViewNote.setText(mFourmi.getNote());
        else
            mTextViewNote.setText(null);
    }
}
