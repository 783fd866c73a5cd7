/*
 * Hosts a single FragmentMapFourmis, giving it the ant id and the list of ant ids from the launch
 * intent. When an ant is chosen, it opens that ant's collection detail and forwards the same id
 * list. The home button behaves like the back key.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import fr.velnerel.fourmis.fragments.FragmentMapFourmis;

public class ActivityMapFourmis extends AbstractActivityFourmisSinglePane {

    @Override
    public Fragment getFragment() {
        FragmentMapFourmis fragment = new FragmentMapFourmis();
        // When the extras are absent, the id reads as -1 and the list as null, and both are still
        // put in the arguments.
        if (getIntent() != null) {
            Bundle b = new Bundle();
            b.putInt("Identifiant de la fourmi", getIntent().getIntExtra("Identifiant de la fourmi", -1));
            b.putIntegerArrayList("Identifiants des fourmis", getIntent().getIntegerArrayListExtra("Identifiants des fourmis"));
            fragment.setArguments(b);
        }
        return fragment;
    }

    public void startActivityDetailFourmiCollection(int id) {
        Intent intent = new Intent(this, ActivityDetailFourmiCollection.class);
        intent.putExtra("Identifiant de la fourmi", id);
        // The list comes from this activity's intent, so the detail screen receives the same ids
        // the map was opened with, whatever id was chosen.
        intent.putExtra("Identifiants des fourmis", getIntent().getIntegerArrayListExtra("Identifiants des fourmis"));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rep;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up is treated as back, returning to whichever screen opened the map.
                onBackPressed();
                rep = true;
                break;

            default:
                rep = super.onOptionsItemSelected(item);
                break;
        }

        return rep;
    }

}
