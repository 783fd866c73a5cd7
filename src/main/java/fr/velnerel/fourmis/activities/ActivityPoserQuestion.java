/*
 * Hosts FragmentPoserQuestion, with no arguments, for writing a question. The home button
 * navigates up to MainActivity with position 3, the same target ActivityMesQuestions uses.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentPoserQuestion;

public class ActivityPoserQuestion extends AbstractActivityFourmisSinglePane {

    @Override
    public Fragment getFragment() {
        FragmentPoserQuestion fragment = new FragmentPoserQuestion();
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            case android.R.id.home:
                Intent upIntent = new Intent(this, MainActivity.class);
                // navigateUpTo returns to MainActivity carrying this position, which selects the
                // questions menu there.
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
