/*
 * Hosts one fragment in the layout_container view: each subclass supplies it through getFragment.
 * By default, the Up button goes to the parent activity declared for the screen.
 */
package fr.velnerel.fourmis.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.R;

public abstract class AbstractActivityFourmisSinglePane extends AbstractActivityFourmis {

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.setContentView(R.layout.layout_container);
		// Hides the spinner requested by the base class until something turns it on.
		this.setSupportProgressBarIndeterminateVisibility(false);

		FragmentManager aFragmentManager = getSupportFragmentManager();
		Fragment aFragment = aFragmentManager.findFragmentById(R.id.layout_container);
		// After a configuration change the FragmentManager restores the fragment it already holds,
		// so getFragment runs only on first creation. Without this check a second copy would be
		// stacked on top.
		if (aFragment == null) {
			aFragment = getFragment();
			aFragmentManager.beginTransaction().add(R.id.layout_container, aFragment).commit();
		}
	}

	public abstract Fragment getFragment();

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        boolean aHandled = false;

        switch (pItem.getItemId()) {
            case android.R.id.home:
                // Goes to the parent declared in the manifest and finishes this activity.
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
