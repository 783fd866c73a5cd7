package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.adapters.AdapterCollection;
import fr.velnerel.fourmis.model.Fourmi;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the user's ants. The fragment tag decides whether identified or unidentified ants are
 * listed, and edit mode selects ants for deletion.
 */
public class FragmentMaCollection extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private static final String TAG = FragmentMaCollection.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Values stored in the "isidentified" column.
     */
    private static final int IDENTIFIEE = 1;
    private static final int NON_IDENTIFIEE = 0;

    private static final int LOADER_IDENTIFIEES = 0;
    private static final int LOADER_NON_IDENTIFIEES = 1;

    private boolean mModeModification;

    // Liste contenant les ids des fourmis sélectionnées pour la suppression en mode modification.
    private final List<Integer> mIdsFourmisASupprimer = new ArrayList<>();

    // Liste contenant les fourmis affiché par l'adapter.
    private List<Fourmi> mFoumis = new ArrayList<>();

    private AdapterCollection mAdapterCollection;

    // Vues de l'application
    private GridView mGridView;
    private TextView mTextViewEmpty;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_collection, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridview_collection);
        mTextViewEmpty = (TextView) v.findViewById(R.id.empty_text_collection);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressCollection);
        mProgressBar.setVisibility(View.VISIBLE);

        mGridView.setVisibility(View.GONE);
        mTextViewEmpty.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the two known tags start a loader. Any other non-null tag leaves the progress bar
        // showing and nothing else visible.
        if (getTag() != null) {
            // on vérifie le tag du fragment afin de voir si classe une fourmi identifiée ou non et que l'on charge le bon cursor.

            if (getTag().equals("fourmis identifiees")) {
                // restartLoader discards any earlier result, so the query always runs again.
                getLoaderManager().restartLoader(LOADER_IDENTIFIEES, null, this);
            }

            if (getTag().equals("fourmis non identifiees")) {
                getLoaderManager().restartLoader(LOADER_NON_IDENTIFIEES, null, this);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            mTextViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        if (id == LOADER_IDENTIFIEES || id == LOADER_NON_IDENTIFIEES) {

            Uri uriFourmis = FourmisContract.Fourmi.CONTENT_URI;

            String where = "isidentified" + "=?";
            String[] whereValue = new String[1];

            if (id == LOADER_IDENTIFIEES) {
                whereValue[0] = String.valueOf(IDENTIFIEE);
            } else if (id == LOADER_NON_IDENTIFIEES) {
                whereValue[0] = String.valueOf(NON_IDENTIFIEE);
            }

            CursorLoader loader = new CursorLoader(getActivity(), uriFourmis, null, where, whereValue, null);
            return loader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Any exception while building the adapter or the Fourmi list shows the load error text
        // instead of the grid.
        try {
            if (cursor != null && cursor.moveToFirst()) {

                mAdapterCollection = new AdapterCollection(getActivity(), cursor);
                mGridView.setAdapter(mAdapterCollection);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setOnItemClickListener(this);

                // mFoumis is rebuilt in cursor order, the same order the adapter uses, so a grid
                // position indexes this list directly.
                mFoumis.clear();

                // On crée les fourmis via le cursor et on les remplit la liste de fourmis qui nous sers pour la gestion du mode édition de la
                // collection.
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {
                        mFoumis.add(new Fourmi(cursor));
                    } else {
                        mTextViewEmpty.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                mTextViewEmpty.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            mTextViewEmpty.setText(R.string.impossible_de_charger_les_photos);
            mTextViewEmpty.setVisibility(View.VISIBLE);
        }

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset.
        if (mAdapterCollection != null) mAdapterCollection.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position is used without an offset because the grid has no header.
        Fourmi f = mFoumis.get(position);

        if (f.getIsIdentified() == IDENTIFIEE) {
            // On ouvre le fragment ou l'activity correspondante en fonction du mode (tablette ou téléphone) et en fonction de si la fourmi
            // est identifiée ou non et du mode de la fenêtre (MODE_MODIFICATION ou normal)

            if (!mModeModification) {
                // The ids of every ant in the grid are passed on with the clicked one.
                List<Integer> ids = new ArrayList<>();
                for (Fourmi fourmi : mFoumis) {
                    ids.add(fourmi.getIdentifier());
                }

                if (getResources().getBoolean(R.bool.isTablet)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("Identifiant de la fourmi", f.getIdentifier());
                        bundle.putIntegerArrayList("Identifiants des fourmis", (ArrayList<Integer>) ids);

                        ((ActivityMainTablet) getActivity()).selectItem(10, bundle);
                } else {
                    ((MainActivity) getActivity()).startActivityDetailFourmi(f.getIdentifier(), (ArrayList<Integer>) ids);
                }
            } else {
                modifierImage(view, f);
            }
        } else if (f.getIsIdentified() == NON_IDENTIFIEE) {
            if (mModeModification) {
                modifierImage(view, f);
            } else {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("Identifiant de la fourmi", f.getIdentifier());
                    ((ActivityMainTablet) getActivity()).selectItem(13, bundle);
                } else {
                    ((MainActivity) getActivity()).startActivityIdentification(f.getIdentifier());
                }
            }
        }
    }

    /**
     * Ajoute ou enlève l'image de l'élèment de la grilleView (cross) quand on clique sur une fourmi en mode suppréssion.
     *
     * @param v la vue à récupérer.
     * @param f la fourmi cliqué.
     */
    private void modifierImage(View v, Fourmi f) {

        // This relies on the item layout: child 1 is the cross ImageView and child 2 is the
        // FrameLayout overlay. Any other view is ignored.
        if (v != null && v instanceof RelativeLayout) {
            ImageView image = (ImageView) ((RelativeLayout) v).getChildAt(1);
            FrameLayout frameLayoutProgress = (FrameLayout) ((RelativeLayout) v).getChildAt(2);

            if (image != null && frameLayoutProgress != null) {
                int idFourmi = f.getIdentifier();

                // Each click toggles the selection. A selected ant is removed from the list and
                // its overlay cleared; otherwise it is added and tinted.
                if (mIdsFourmisASupprimer.contains(idFourmi)) {
                    image.setBackgroundResource(R.drawable.croix_modif_collection);
                    frameLayoutProgress.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    // The cast to Integer calls remove(Object). remove(int) would treat the id as
                    // a list index.
                    mIdsFourmisASupprimer.remove((Integer) idFourmi);
                } else {
                    image.setBackgroundResource(R.drawable.moin_collection);
                    frameLayoutProgress.setBackgroundColor(getResources().getColor(R.color.sliding_menu_item4));
                    mIdsFourmisASupprimer.add(idFourmi);
                }
            }
        }
    }

    /**
     * Méthode qui défini le nouveau mode pour l'affichage dans la vue.
     *
     * @param supprimer vrai si l'on passe en mode supprimer et faux sinon.
     */
    public void setModeModification(boolean supprimer) {

        // The mode is stored even when no adapter exists yet, so clicks already follow it.
        mModeModification = supprimer;

        if (mAdapterCollection != null) {
            mAdapterCollection.setModeModification(supprimer);
            // Leaving edit mode drops the selection and reloads the grid, which clears the crosses
            // and overlays.
            if (!supprimer) {
                // si l'on souhaite quitter le mode suppréssion, on vide la liste des fourmis sélectionnées
                // et on recharge le cursor
                mProgressBar.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);

                mIdsFourmisASupprimer.clear();

                if (getTag() != null) {
                    // on vérifie le tag du fragment afin de voir si classe une fourmi identifiée ou non et que l'on charge le bon cursor.
                    if (getTag().equals("fourmis identifiees")) {
                        getLoaderManager().restartLoader(LOADER_IDENTIFIEES, null, this);
                    }

                    if (getTag().equals("fourmis non identifiees")) {
                        getLoaderManager().restartLoader(LOADER_NON_IDENTIFIEES, null, this);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy. The cast succeeds because the field is always an
     * ArrayList.
     */
    public ArrayList<Integer> getFourmisASupprimer() {
        return (ArrayList<Integer>) mIdsFourmisASupprimer;
    }
}
