/*
 * Displays one question in FragmentDetailQuestion, chosen by the "identifiant question" extra. Up
 * behaves exactly like Back, returning to whichever screen opened it.
 */
package fr.velnerel.fourmis.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentDetailQuestion;

public class ActivityDetailQuestion extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		Fragment aFragment = new FragmentDetailQuestion();
		if(this.getIntent() != null) {
			// The value -1 reaches the fragment when no question id was given.
			int aIdQuestion = this.getIntent().getIntExtra("identifiant question", -1);
			Bundle args = new Bundle();
			args.putInt("identifiant question", aIdQuestion);
			aFragment.setArguments(args);
		}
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
