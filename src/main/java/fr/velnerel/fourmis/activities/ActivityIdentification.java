/*
 * Runs the identification flow in FragmentIdentification, forwarding a photo Uri and an ant id (-1
 * when absent) from the intent. getFragment also records whether the screen was opened from the
 * collection, which decides where Up leads: item 4 of MainActivity if so, item 1 otherwise. The
 * two start methods let the fragment move on to a list of sheets or to a single sheet. Both carry
 * the same ant id forward.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentIdentification;

import java.util.ArrayList;
import java.util.List;

public class ActivityIdentification extends AbstractActivityFourmisSinglePane {

	/**
	 * Set only in getFragment, which the base class calls only when no fragment exists yet. After
	 * a recreation the flag therefore stays false and Up goes to item 1.
	 */
	private boolean mIsFromCollection = false;
	/**
	 * Callers put this boolean extra in the intent to mark a launch from the collection.
	 */
	public static final String FROM_COLLECTION = "from collection";

	@Override
	public Fragment getFragment() {
		Fragment aFragment = new FragmentIdentification();
		// With no extras at all, the fragment gets no arguments and the flag stays false.
		if (this.getIntent().getExtras() != null) {
			mIsFromCollection = getIntent().getBooleanExtra(FROM_COLLECTION, false);
			Bundle aBundle = new Bundle();
			// The photo Uri is null when the intent does not carry one.
			aBundle.putParcelable("Uri de la photo", this.getIntent().getExtras().getParcelable("Uri de la photo"));
			aBundle.putInt("Identifiant de la fourmi", this.getIntent().getIntExtra("Identifiant de la fourmi", -1));
			aFragment.setArguments(aBundle);
		}
		return aFragment;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean aHandled = false;

        switch (pItem.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
				if(mIsFromCollection) {
					i.putExtra("item selectionne", 4);
				} else {
					// Sélection du menu identifier
					i.putExtra("item selectionne", 1);
				}
                NavUtils.navigateUpTo(this, i);

                aHandled = true;
                break;
            default:
                aHandled = super.onOptionsItemSelected(pItem);
                break;
        }
        return aHandled;
    }

	public void startActivityFiches(final List<Integer> pIdFiches, final int pValueProgress, final boolean pAreFourmisAilees) {
		Intent aIntent = new Intent(getApplicationContext(), ActivityIdentificationFiches.class);
		// The cast requires callers to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		aIntent.putIntegerArrayListExtra("identifiants des fiches", (ArrayList<Integer>) pIdFiches);
		aIntent.putExtra("progress value", pValueProgress);
		aIntent.putExtra("fourmis ailees", pAreFourmisAilees);
		// The ant id is read again from this screen's intent, so the sheets screen receives the
		// same value the fragment received.
		aIntent.putExtra("Identifiant de la fourmi", this.getIntent().getIntExtra("Identifiant de la fourmi", -1));
		startActivity(aIntent);
	}

	public void startActivityDetailFiche(final int pIdFiche) {
		Intent aIntent = new Intent(getApplicationContext(), ActivityDetailFiche.class);
		// No sheet type is sent, so ActivityDetailFiche hands its fragment a null type.
		aIntent.putExtra("identifiant de la fiche", pIdFiche);
		aIntent.putExtra("Identifiant de la fourmi", this.getIntent().getIntExtra("Identifiant de la fourmi", -1));
		startActivity(aIntent);
	}
}
