/*
 * Offers the choice between taking and picking a photo through FragmentMenuPrendrePhoto, which
 * calls back into startCamera and getPicture through its interface. Both actions, and the result
 * that comes back, are handed to ActivityPhotoUtils with this activity as context, so the steps
 * after the camera or gallery returns are carried out there. The home button goes up to
 * MainActivity at position 1.
 */
package fr.velnerel.fourmis.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.utils.ActivityPhotoUtils;

public class ActivityPrendrePhoto extends AbstractActivityFourmisSinglePane implements FragmentMenuPrendrePhoto.FragmentMenuPrendrePhotoInterface {

    private static final String TAG = ActivityPrendrePhoto.class.getSimpleName();

    private static final boolean DEBUG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Fragment getFragment() {
        return new FragmentMenuPrendrePhoto();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            case android.R.id.home:

                Intent upIntent = new Intent(this, MainActivity.class);
                // Up carries position 1 to MainActivity.
                upIntent.putExtra("item selectionne", 1);
                NavUtils.navigateUpTo(this, upIntent);

                rep = true;
                break;

            default:
                rep = super.onOptionsItemSelected(item);
                break;
        }

        return rep;
    }

    @Override
    public void startCamera() {
        // Invoked by the fragment through FragmentMenuPrendrePhotoInterface.
        ActivityPhotoUtils.startCamera(this);
    }

    @Override
    @SuppressLint("InlinedApi")
    public void getPicture() {
        // Invoked by the fragment through the same interface; picking a picture is left to
        // ActivityPhotoUtils.
        ActivityPhotoUtils.getPicture(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to ActivityPhotoUtils together with this
        // activity.
        ActivityPhotoUtils.onActivityResult(this, requestCode, resultCode, data);
    }
}
