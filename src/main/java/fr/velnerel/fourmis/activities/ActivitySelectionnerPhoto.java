/*
 * Shows the validation screen for a chosen photo and passes it the photo Uri, an optional bitmap
 * and a kitkat_mode flag from the intent. After validation, startActivityIdentification opens
 * identification for the given ant id and closes this screen. The home button goes up to
 * MainActivity at position 5.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentValidationPhoto;

public class ActivitySelectionnerPhoto extends AbstractActivityFourmisSinglePane {

    @Override
    public Fragment getFragment() {
        FragmentValidationPhoto fragment = new FragmentValidationPhoto();
        if (getIntent() != null) {
            // Missing extras give a null Uri and bitmap and false for kitkat_mode, and the
            // arguments are set anyway.
            Uri photo = getIntent().getParcelableExtra("Uri de la photo");
            Bundle b = new Bundle();
            b.putParcelable("Uri de la photo", photo);
            b.putBoolean("kitkat_mode", getIntent().getBooleanExtra("kitkat_mode", false));
            b.putParcelable("bitmap de la photo", getIntent().getParcelableExtra("bitmap de la photo"));
            fragment.setArguments(b);
        }
        return fragment;
    }

    public void startActivityIdentification(int idFourmi) {
        Intent intent = new Intent(this.getApplicationContext(), ActivityIdentification.class);
        intent.putExtra("Identifiant de la fourmi", idFourmi);
        startActivity(intent);
        // Finishing right after the start removes this screen from the task, so back from
        // identification skips it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            case android.R.id.home:

                Intent upIntent = new Intent(this, MainActivity.class);
                // 5 is the value ActivityMainTablet.selectItem maps to the photo menu,
                // FragmentMenuPrendrePhoto.
                upIntent.putExtra("item selectionne", 5);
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
