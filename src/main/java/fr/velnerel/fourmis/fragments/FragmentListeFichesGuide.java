/*
 * Shows every guide sheet, castes first, in a list filled by a CursorLoader on the provider's
 * sheet table. A progress bar shows until the first load; then either the list appears or, for an
 * empty or null cursor, the empty text. The loaded cursor is kept so that a tapped position can be
 * turned into the sheet's identifier, which opens the detail in the tablet pane or in a separate
 * activity on phones.
 */
package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.MainActivity;
import fr.velnerel.fourmis.adapters.AdapterFichesFourmiGuide;
import fr.velnerel.fourmis.provider.FourmisContract;

/**
 * Le guide : toutes les fiches, les castes d'abord puis les espèces
 */
public class FragmentListeFichesGuide extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Only loader of this fragment, so any id works as long as initLoader and onCreateLoader
     * agree.
     */
    private static final int LOADER_FICHES = 0;

    private ListView mListViewFiches;
    private ProgressBar mProgress;
    private TextView mEmptyText;
    /**
     * Points at the loader's current cursor; onLoaderReset drops it so a stale cursor is not read.
     */
    private Cursor mCursor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.liste_fiches_fourmi, container, false);
        mListViewFiches = (ListView) v.findViewById(R.id.listview_fiches);
        mEmptyText = (TextView) v.findViewById(R.id.empty_text);
        mProgress = (ProgressBar) v.findViewById(R.id.progressFiches);
        // The guide has no header row, so the layout's header is hidden.
        v.findViewById(R.id.header_fiches).setVisibility(View.GONE);
        mListViewFiches.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a recreation initLoader reuses the existing loader and delivers its last cursor
        // again.
        getLoaderManager().initLoader(LOADER_FICHES, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Sorting on "type" puts "caste" before "espece".
        return new CursorLoader(getActivity(), FourmisContract.Fiche.CONTENT_URI, null, null, null, "type");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mCursor = cursor;
        // moveToFirst returns false for an empty cursor, which leads to the empty text instead of
        // the list.
        if (cursor != null && cursor.moveToFirst()) {
            mListViewFiches.setAdapter(new AdapterFichesFourmiGuide(getActivity(), cursor));
            mListViewFiches.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.VISIBLE);
        }
        // Hidden in both branches, once any result has arrived.
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursor = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions equal cursor rows because this list has no header views.
        mCursor.moveToPosition(position);
        int idFiche = mCursor.getInt(mCursor.getColumnIndex("identifier"));

        // The isTablet resource decides between the two-pane screen and a separate detail
        // activity.
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putString("type de la fiche", "guide");
            bundle.putInt("identifiant de la fiche", idFiche);
            ((ActivityMainTablet) getActivity()).selectItem(ActivityMainTablet.POS_DETAIL_FICHE, bundle);
        } else {
            ((MainActivity) getActivity()).startActivityDetailFiche(idFiche);
        }
    }
}
