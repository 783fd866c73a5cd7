/*
 * Shows one sheet in FragmentDetailFiche, forwarding the sheet type, the sheet id (default 0) and
 * the ant id (default -1) from the intent. While mIsFourmiIdentified is false, Up and Back act as
 * an ordinary Back. Once setIsIdentified(true) has been called, both go up to MainActivity with
 * item 0 instead of returning to the screen below.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentDetailFiche;

public class ActivityDetailFiche extends AbstractActivityFourmisSinglePane {

	/**
	 * Changed only through setIsIdentified and not saved in instance state, so a recreated
	 * activity starts again with false.
	 */
	private boolean mIsFourmiIdentified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment() {
		Fragment aFragment = new FragmentDetailFiche();
		if(this.getIntent() != null) {
			Bundle aBundle = new Bundle();
			// The type is null when the launching intent has no such extra, as with
			// ActivityIdentification.startActivityDetailFiche.
			aBundle.putString("type de la fiche", getIntent().getStringExtra("type de la fiche"));
			aBundle.putInt("identifiant de la fiche", this.getIntent().getIntExtra("identifiant de la fiche", 0));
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
				// Uses the same test as onBackPressed so that Up and the system Back button always
				// lead to the same place.
				if(!mIsFourmiIdentified) {
					this.onBackPressed();
				} else {
					Intent aIntent = new Intent(this, MainActivity.class);
					aIntent.putExtra("item selectionne", 0);
					NavUtils.navigateUpTo(this, aIntent);
				}
                aHandled = true;
                break;
            default:
                aHandled = super.onOptionsItemSelected(pItem);
                break;
        }
        return aHandled;
    }

	public void setIsIdentified(final boolean pIsFourmiIdentified) {
		mIsFourmiIdentified = pIsFourmiIdentified;
	}

	@Override
	public void onBackPressed() {
		if(!mIsFourmiIdentified) {
			super.onBackPressed();
		} else {
			Intent aIntent = new Intent(this, MainActivity.class);
			aIntent.putExtra("item selectionne", 0);
			NavUtils.navigateUpTo(this, aIntent);
		}
	}
}
