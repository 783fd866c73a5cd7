/*
 * Shows FragmentConsulterReponses and opens a question's detail screen on request. Up returns to
 * MainActivity with item 3 passed as the selected entry.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentConsulterReponses;

public class ActivityConsulterReponses extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		return new FragmentConsulterReponses();
	}

	public void startActivityDetailQuestion(final int pIdQuestionnaire) {
		Intent aIntent = new Intent(this, ActivityDetailQuestion.class);
		// ActivityDetailQuestion reads this same key and falls back to -1 when it is absent.
		aIntent.putExtra("identifiant question", pIdQuestionnaire);
		startActivity(aIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		boolean aHandled = false;

		switch (pItem.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra("item selectionne", 3);
				// navigateUpTo reuses an existing MainActivity in the back stack if there is one,
				// clearing the screens above it.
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
