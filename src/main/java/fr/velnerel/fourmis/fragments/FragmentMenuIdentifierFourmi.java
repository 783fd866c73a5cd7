package fr.velnerel.fourmis.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.activities.ActivityMainTablet;
import fr.velnerel.fourmis.activities.MainActivity;

/**
 * Fragment permettant de chosir comment l'on souhaite identifier la fourmi.
 */
public class FragmentMenuIdentifierFourmi extends Fragment implements View.OnClickListener {

    /**
     * These fields are not used in this class.
     */
    private static final String TAG = FragmentMenuIdentifierFourmi.class.getSimpleName();
    private static final boolean DEBUG = true;

    // Les vues
    private FourmisItem mFourmisItemOeilNu;
    private FourmisItem mFourmisItemPhoto;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_menu_identifier_fourmis, container, false);

        // On instancie les vues
        mFourmisItemOeilNu = (FourmisItem) v.findViewById(R.id.item_identifier__menu_identifier);
        mFourmisItemPhoto = (FourmisItem) v.findViewById(R.id.item_photo__menu_identifier);

        mFourmisItemOeilNu.setOnClickListener(this);
        mFourmisItemPhoto.setOnClickListener(this);

        return v;
    }

    /**
     * On tablets the activity swaps fragments; on phones a new activity is started.
     */
    @Override
    public void onClick(View v) {

        // On distingue quel item a été cliqué puis on appelle l'activité correspondante en fonction de si l'on est sur un téléphone ou une
        // tablette.
        if (v == mFourmisItemOeilNu) {
            // -1 asks the identification screen for an ant that is not yet saved.
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(13, null);
            } else {
                ((MainActivity) getActivity()).startActivityIdentification(-1);
            }
        } else if (v == mFourmisItemPhoto) {
            // selectItem is called here without a bundle, unlike the naked-eye branch.
            if (getResources().getBoolean(R.bool.isTablet)) {
                ((ActivityMainTablet) getActivity()).selectItem(5);
            } else {
                ((MainActivity) getActivity()).startActivityPrendrePhoto();
            }
        }
    }
}
