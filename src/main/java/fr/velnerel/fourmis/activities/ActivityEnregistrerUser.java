/*
 * Hosts FragmentEnregistrerUser. Up returns to MainActivity with item 6 passed as the selected
 * entry.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentEnregistrerUser;

public class ActivityEnregistrerUser extends AbstractActivityFourmisSinglePane {

	@Override
	public Fragment getFragment() {
		return new FragmentEnregistrerUser();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		boolean aHandled = false;

		switch (pItem.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra("item selectionne", 6);
				// Any MainActivity already in the back stack is brought forward and the screens
				// above it are cleared.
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
