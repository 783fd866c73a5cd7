/*
 * Opens FragmentAjouterNote for one ant, forwarding the ant identifier from the launching intent.
 * The Up button behaves like Back, so the user returns to the screen that started this one.
 */
package fr.velnerel.fourmis.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentAjouterNote;

public class ActivityAjouterNote extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		Fragment aFragment = new FragmentAjouterNote();
		Bundle aBundle = new Bundle();
		// The fragment receives 0 when the intent carries no ant identifier.
		aBundle.putInt("Identifiant de la fourmi", getIntent().getIntExtra("Identifiant de la fourmi", 0));
		aFragment.setArguments(aBundle);
		return aFragment;

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        boolean aHandled = false;

        switch (pItem.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();

                aHandled = true;
                break;
            default:
                aHandled = super.onOptionsItemSelected(pItem);
                break;
        }
        return aHandled;
    }
}
