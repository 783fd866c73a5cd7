package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentListeFiches;

/**
 * <p/>
 * cette activité permet de lister les fourmis ayant des points commun avec la
 * fourmi en cours d'identification
 */
public class ActivityIdentificationFiches extends AbstractActivityFourmisSinglePane {

    /**
     * permet de lancer l'activité permettant d'afficher la fiche détaillé de la
     * fourmi dont l'id est passé en paramètre
     * 
     * @param id
     */
    public void startActivityDetailFiche(int id) {
        Intent intent = new Intent(getApplicationContext(), ActivityDetailFiche.class);
        intent.putExtra("identifiant de la fiche", id);
        // The ant id is taken from this activity's own intent and passed on unchanged, so the
        // detail screen gets -1 when this activity was started without one.
        intent.putExtra("Identifiant de la fourmi", getIntent().getIntExtra("Identifiant de la fourmi", -1));
        startActivity(intent);
    }

    @Override
    public Fragment getFragment() {
        FragmentListeFiches fragment = new FragmentListeFiches();
        // Arguments are set only when the list of sheet ids is present; otherwise the fragment is
        // created with no arguments at all.
        if (getIntent() != null && getIntent().getIntegerArrayListExtra("identifiants des fiches") != null) {
            Bundle b = new Bundle();
            // Missing extras fall back to -1 for the ant id, false for winged ants and 0 for the
            // progress value.
            b.putInt("Identifiant de la fourmi", getIntent().getIntExtra("Identifiant de la fourmi", -1));
            b.putIntegerArrayList("identifiants des fiches", getIntent().getIntegerArrayListExtra("identifiants des fiches"));
            b.putBoolean("fourmis ailees", getIntent().getBooleanExtra("fourmis ailees", false));
            b.putInt("progress value", getIntent().getIntExtra("progress value", 0));
            fragment.setArguments(b);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            // The action bar home button acts like the back button.
            case android.R.id.home:
                onBackPressed();
                rep = true;
                break;

            default:
                rep = super.onOptionsItemSelected(item);
                break;
        }

        return rep;
    }
}
