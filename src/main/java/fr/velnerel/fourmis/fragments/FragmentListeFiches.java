package fr.velnerel.fourmis.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.velnerel.fourmis.FourmisItemQuestionnaire;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityIdentificationFiches;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.adapters.AdapterFichesFourmi;
import fr.velnerel.fourmis.provider.FourmisContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment qui affiche la liste des fiches dont les identifiants sont envoyés au fragment via ses arguments.
 *
 */
public class FragmentListeFiches extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    // id unique du loader
    private static final int LOADER_FICHES = 0;

    /// Les vues
    private ListView mListViewFiches;
    /**
     * Header row that shows how many species remain and the progress value passed in the
     * arguments.
     */
    private FourmisItemQuestionnaire mHeader;
    private ProgressBar mProgress;
    private TextView mEmptyText;

    /** La liste des id des fiches afficher.*/
    private List<Integer> mIdFiches = new ArrayList<>();

    /**
     * The list and the empty text start hidden. The progress bar stays visible until
     * onLoadFinished decides what to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.liste_fiches_fourmi, container, false);
        mListViewFiches = (ListView) v.findViewById(R.id.listview_fiches);
        mHeader = (FourmisItemQuestionnaire) v.findViewById(R.id.header_fiches);
        mEmptyText = (TextView) v.findViewById(R.id.empty_text);
        mProgress = (ProgressBar) v.findViewById(R.id.progressFiches);

        mEmptyText.setVisibility(View.GONE);
        mListViewFiches.setVisibility(View.GONE);
        mListViewFiches.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the arguments are missing or the id list is null or empty, no loader is started and
        // only the empty text is shown. onCreateLoader relies on this, because it needs at least
        // one id.
        if (getArguments() != null) {
            // On récupère la liste des id fiches, a copy: the list is refilled in cursor order
            ArrayList<Integer> idFiches = getArguments().getIntegerArrayList("identifiants des fiches");
            mIdFiches = idFiches != null ? new ArrayList<>(idFiches) : null;

            if (mIdFiches != null && !mIdFiches.isEmpty()) {
                // On récupère la valeur de la progressBar
                int value = getArguments().getInt("progress value");

                // On lance le loader
                getLoaderManager().initLoader(LOADER_FICHES, null, this);

                // The remaining count is the number of requested ids, not the number of rows the
                // query returns.
                mHeader.setNbEspecesRestantes(String.valueOf(mIdFiches.size()));
                mHeader.setValueProgressBar(value);

                // On ajoute l'header qui indique que c'est une liste des fourmis ailées
                if (getArguments().getBoolean("fourmis ailees")) {
                    // The header is added here, before onLoadFinished calls setAdapter. Older
                    // Android versions require header views to be added before an adapter is set.
                    addListeHeader();
                }
            } else {
                mHeader.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
            }
        } else {
            mHeader.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == LOADER_FICHES) {
            Uri uri = FourmisContract.Fiche.CONTENT_URI;
            // There is one bind argument per id. For example, ids [4, 7, 9] give "identifier IN
            // (?, ?, ?)" with arguments {"4", "7", "9"}.
            String[] idsTab = new String[mIdFiches.size()];

            // On construit la clause de where pour aller cherche les fiches dont l'identifiant est contenu dans la liste des id
            StringBuilder builder = new StringBuilder();
            builder.append("identifier");
            builder.append(" IN (");

            // The loop stops one short so the last placeholder is written without a trailing
            // comma. An empty list would make the index below -1, which is why onActivityCreated
            // never starts the loader for one.
            for (int i = 0; i < mIdFiches.size() - 1; i++) {
                builder.append("?, ");
                idsTab[i] = mIdFiches.get(i).toString();
            }

            builder.append("?)");
            idsTab[mIdFiches.size() - 1] = mIdFiches.get(mIdFiches.size() - 1).toString();

            // Rows come back sorted by "type", so their order can differ from the order of the ids
            // in the arguments.
            return new CursorLoader(getActivity(), uri, null, builder.toString(), idsTab, "type");
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_FICHES) {
            if (cursor != null && cursor.moveToFirst()) {
                AdapterFichesFourmi adapter = new AdapterFichesFourmi(getActivity(), cursor);
                mListViewFiches.setAdapter(adapter);
                mListViewFiches.setVisibility(View.VISIBLE);

                // The ids are rebuilt in cursor order so that a list position maps straight to the
                // id shown at that position.
                mIdFiches.clear();

                // On remplit la liste des id des fourmis en les triant en fonction du type en prévision du onItemClick pour avoir un lien entre
                // le cursor et l'id de la fiche pour le position de la liste donné en argument.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    int id = cursor.getInt(cursor.getColumnIndex("identifier"));
                    mIdFiches.add(id);
                }
            } else {
                mEmptyText.setVisibility(View.VISIBLE);
            }
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // N/A
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int idFiche;

        // The wing header takes position 0, so every row is shifted by one when a header is
        // present.
        if (mListViewFiches.getHeaderViewsCount() == 0) {
            idFiche = mIdFiches.get(position);
        } else {
            // Cas ou l'on ajoute un header à la listView, il y a un décalage avec la liste des fiches.
            idFiche = mIdFiches.get(position - 1);
        }

        // On ouvre le fragment ou l'activity correspondante en fonction du mdoe (tablette ou téléphone)
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle bundle = new Bundle();
            bundle.putInt("identifiant de la fiche", idFiche);

            // -1 is sent when there are no arguments.
            if (getArguments() != null) {
                bundle.putInt("Identifiant de la fourmi", getArguments().getInt("Identifiant de la fourmi"));
            } else {
                bundle.putInt("Identifiant de la fourmi", -1);
            }

            ((ActivityMainTablet) getActivity()).selectItem(9, bundle);
        } else {
            ((ActivityIdentificationFiches) getActivity()).startActivityDetailFiche(idFiche);
        }
    }

    /**
     * Méthode qui ajoute l'header de la liste dédiée aux fourmis ailées. Ce texte est extrait des ressources.
     */
    private void addListeHeader() {
        TextView header = new TextView(getActivity());
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_reponse));
        header.setText(getResources().getString(R.string.header_ailees));

        int padding = getResources().getDimensionPixelSize(R.dimen.padding_text_fiche_fourmi);
        header.setPadding(padding, padding, padding, padding);

        // Il ne doit pas le placé dans la liste ses données ne faisant pas parti du cursor.
        mListViewFiches.addHeaderView(header, null, false);
    }
}
