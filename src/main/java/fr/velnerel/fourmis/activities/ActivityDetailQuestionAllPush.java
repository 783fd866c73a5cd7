/*
 * Shows the same question fragment as ActivityDetailQuestion. Here, though, Up goes to the parent
 * declared for this activity instead of acting as Back. A user who reached it with nothing beneath
 * in the stack still lands on a parent screen.
 */
package fr.velnerel.fourmis.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentDetailQuestion;

public class ActivityDetailQuestionAllPush extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		Fragment aFragment = new FragmentDetailQuestion();
		if(this.getIntent() != null) {
			// A missing "identifiant question" extra gives -1, passed on unchanged.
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
                NavUtils.navigateUpFromSameTask(this);

                aHandled = true;
                break;
            default:
                aHandled = super.onOptionsItemSelected(pItem);
                break;
        }
        return aHandled;
    }
}
