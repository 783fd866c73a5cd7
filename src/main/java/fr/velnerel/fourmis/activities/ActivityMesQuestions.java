/*
 * Shows the user's questions in a single pane and opens a question's detail by its id. The home
 * button navigates up to MainActivity and asks it for position 3.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentMesQuestions;

public class ActivityMesQuestions extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		FragmentMesQuestions fragment = new FragmentMesQuestions();
		return fragment;
	}

	public void startActivityDetailQuestion(int id) {
		Intent intent = new Intent(this, ActivityDetailQuestion.class);
		// The detail screen reads the id under this key.
		intent.putExtra("identifiant question", id);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rep;

		switch (item.getItemId()) {

		case android.R.id.home:
			Intent upIntent = new Intent(this, MainActivity.class);
			// 3 is the value ActivityMainTablet.selectItem maps to the experts' questions menu;
			// navigateUpTo returns to MainActivity with this extra.
			upIntent.putExtra("item selectionne", 3);
			NavUtils.navigateUpTo(this, upIntent);
			rep = true;
			break;

		default:
			rep = super.onOptionsItemSelected(item);
			break;
		}

		return rep;
	}
}
