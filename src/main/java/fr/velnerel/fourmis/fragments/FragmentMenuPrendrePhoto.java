package fr.velnerel.fourmis.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.velnerel.fourmis.FourmisItem;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.utils.StatsHelper;

/**
 * Fragment qui permet d'accéder à la biliothèque d'images ou de prendre une photo avec l'appareil de capture de l'appareil.
 */
public class FragmentMenuPrendrePhoto extends Fragment implements View.OnClickListener {


    /**
     * Both items are looked up in onCreateView and compared by reference in onClick.
     */
    private FourmisItem mFourmiItemBiblio;
    private FourmisItem mFourmiItemPrendrePhoto;

    /**
     * Interface permettant de prévenir l'activité de l'utilisation des boutons pour prendre une photo et
     * accéder à la bibliothque.
     */
    public interface FragmentMenuPrendrePhotoInterface {
        /**
         * Accéder à la biblothèque d'images du téléphone.
         */
        public void getPicture();
        public void startCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_menu_prendre_photo, container, false);

        mFourmiItemBiblio = (FourmisItem) v.findViewById(R.id.item_acces_bibliotheque);
        mFourmiItemPrendrePhoto = (FourmisItem) v.findViewById(R.id.item_prendre_photo);

        mFourmiItemBiblio.setOnClickListener(this);
        mFourmiItemPrendrePhoto.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The host activity must implement FragmentMenuPrendrePhotoInterface, or this cast throws
        // ClassCastException.
        if(v == mFourmiItemBiblio){
            StatsHelper.onPhotoAction(StatsHelper.VALUE_PHOTO_BIBLIOTHEQUE);
            ((FragmentMenuPrendrePhotoInterface) getActivity()).getPicture();
        } else if(v == mFourmiItemPrendrePhoto){
            StatsHelper.onPhotoAction(StatsHelper.VALUE_PHOTO_PRENDRE);
            ((FragmentMenuPrendrePhotoInterface) getActivity()).startCamera();
        }

    }
}
