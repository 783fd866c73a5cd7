/*
 * Displays one picture in a FragmentPhoto, either a drawable id tied to an ant or a Uri. The two
 * static starters fill different extras, but getFragment copies all four keys into the arguments,
 * so keys the caller did not set arrive as 0, false or null. Both the home button and back close
 * the activity directly.
 */
package fr.velnerel.fourmis.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentPhoto;

public class ActivityPhoto extends AbstractActivityFourmisSinglePane {

    /**
     * Extra keys shared by the two starters and by getFragment, which copies them under the same
     * names into the fragment arguments.
     */
    public static final String IMAGE_CENTER = "image center";
    public static final String ID_FOURMI = "idfourmi";
    public static final String ID_URI = "iduri";
    public static final String ID_DRAWABLE = "idrawable";

    /**
     * Permet de démarrer l'activité
     * 
     * @param parent
     * @param idFourmi
     * @param idDrawable
     * @param imageCenter
     */
    public static void startActivityPhoto(Activity parent, int idFourmi, int idDrawable, boolean imageCenter) {
        // With a null parent nothing is started.
        if (parent != null) {
            Intent i = new Intent(parent, ActivityPhoto.class);
            i.putExtra(ActivityPhoto.ID_FOURMI, idFourmi);
            i.putExtra(ActivityPhoto.ID_DRAWABLE, idDrawable);
            i.putExtra(ActivityPhoto.IMAGE_CENTER, imageCenter);
            parent.startActivity(i);
        }

    }

    /**
     * Permet de démarrer l'activité
     * 
     * @param parent
     * @param imageUri
     */
    public static void startActivityPhoto(Activity parent, Uri imageUri) {
        if (parent != null) {
            Intent i = new Intent(parent, ActivityPhoto.class);
            // Only the Uri is set; the drawable, ant id and centering keys are left out of the
            // intent.
            i.putExtra(ActivityPhoto.ID_URI, imageUri);
            parent.startActivity(i);
        }

    }

    @Override
    public Fragment getFragment() {
        FragmentPhoto fragment = new FragmentPhoto();
        // With no extras at all, the fragment gets no arguments.
        if (getIntent().getExtras() != null) {
            Bundle b = new Bundle();
            // For example, after the Uri starter ID_DRAWABLE and ID_FOURMI read as 0 and
            // IMAGE_CENTER as false, because Bundle getters return these defaults for missing
            // keys.
            b.putInt(ID_DRAWABLE, getIntent().getExtras().getInt(ID_DRAWABLE));
            b.putInt(ID_FOURMI, getIntent().getExtras().getInt(ID_FOURMI));
            b.putParcelable(ID_URI, getIntent().getExtras().getParcelable(ID_URI));
            b.putBoolean(IMAGE_CENTER, getIntent().getExtras().getBoolean(IMAGE_CENTER));
            fragment.setArguments(b);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                rep = true;
                break;

            default:
                rep = super.onOptionsItemSelected(item);
                break;
        }

        return rep;
    }

    @Override
    public void onBackPressed() {
        // Replaces the inherited back handling, so the activity simply closes.
        finish();
    }
}
