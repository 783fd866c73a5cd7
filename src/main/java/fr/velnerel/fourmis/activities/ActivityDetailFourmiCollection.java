/*
 * Shows one collected ant and launches the screens reached from it: a guide sheet, note adding and
 * the map. The optional list of ant identifiers in this screen's intent is passed on to the
 * fragment and to the note screen. Up returns to MainActivity with item 4 passed as the selected
 * entry.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentDetailFourmiMaCollection;

import java.util.ArrayList;

public class ActivityDetailFourmiCollection extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		FragmentDetailFourmiMaCollection aFragment = new FragmentDetailFourmiMaCollection();
		Bundle args = new Bundle();
		// The ant identifier falls back to 0 when the intent has none.
		args.putInt("Identifiant de la fourmi", this.getIntent().getIntExtra("Identifiant de la fourmi", 0));
		// The list is copied only when present, so the fragment finds the key missing rather than
		// holding a null list.
		if(this.getIntent().getIntegerArrayListExtra("Identifiants des fourmis") != null) {
			args.putIntegerArrayList("Identifiants des fourmis", this.getIntent().getIntegerArrayListExtra("Identifiants des fourmis"));
		}
		aFragment.setArguments(args);
		return aFragment;
	}

	public void startActivityDetailFicheGuide(final int pIdFiche) {
		Intent aIntent = new Intent(this, ActivityDetailFiche.class);
		// No ant identifier is sent, so ActivityDetailFiche forwards -1 for it and its "type de la
		// fiche" argument is "guide".
		aIntent.putExtra("type de la fiche", "guide");
		aIntent.putExtra("identifiant de la fiche", pIdFiche);
		startActivity(aIntent);
	}

	public void startActivityAjouterNote(final int pIdFourmi) {
		Intent aIntent = new Intent(this, ActivityAjouterNote.class);
		aIntent.putExtra("Identifiant de la fourmi", pIdFourmi);
		// The list comes from this screen's intent and not from the caller, so it travels
		// unchanged even when pIdFourmi differs from the ant shown here.
		if(this.getIntent().getIntegerArrayListExtra("Identifiants des fourmis") != null) {
			aIntent.putExtra("Identifiants des fourmis", this.getIntent().getIntegerArrayListExtra("Identifiants des fourmis"));
		}
		startActivity(aIntent);
	}

	public void startActivityMapFourmis (final int pIdFourmi, final ArrayList<Integer> pFourmis) {
		Intent aIntent = new Intent(this, ActivityMapFourmis.class);
		aIntent.putExtra("Identifiant de la fourmi", pIdFourmi);
		// A null pFourmis is stored as is, so the map screen then receives no list.
		aIntent.putIntegerArrayListExtra("Identifiants des fourmis", pFourmis);
		startActivity(aIntent);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean aHandled = false;

        switch (pItem.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("item selectionne", 4);
                NavUtils.navigateUpTo(this, i);

                aHandled = true;
                break;
            default:
                aHandled = super.onOptionsItemSelected(pItem);
                break;
        }
        return aHandled;
    }
}
