package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.fragments.FragmentSplash;

/**
 * Écran de démarrage : remplit la base puis ouvre l'écran principal
 */
public class ActivitySplash extends AbstractActivityFourmisSinglePane {

	private boolean mIsMainActivityStarted = false;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Le démarrage n'a pas d'écran parent
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	@Override
	public Fragment getFragment() {
		return new FragmentSplash();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem) {
		// Home is consumed here, so the up action does nothing on this screen.
		return pItem.getItemId() == android.R.id.home || super.onOptionsItemSelected(pItem);
	}

	/**
	 * Opens the tablet or phone main screen, once.
	 */
	public void startMainActivity() {
		// The flag makes every later call a no-op, so the main screen is never opened twice.
		if (!mIsMainActivityStarted) {
			mIsMainActivityStarted = true;
			if (getResources().getBoolean(R.bool.isTablet)) {
				startActivity(new Intent(this, ActivityMainTablet.class));
			} else {
				startActivity(new Intent(this, MainActivity.class));
			}
			// finish removes the splash, so Back from the main screen does not return to it.
			finish();
		}
	}
}
