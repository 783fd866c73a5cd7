package fr.velnerel.fourmis.activities;

import android.content.Intent;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.fragments.FragmentListeFichesGuide;
import fr.velnerel.fourmis.fragments.FragmentMenuIdentifierFourmi;
import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.fragments.FragmentMenuQuestionsExperts;
import fr.velnerel.fourmis.fragments.FragmentOptions;
import fr.velnerel.fourmis.fragments.FragmentPagePrincipale;
import fr.velnerel.fourmis.fragments.FragmentTabsMaCollection;
import fr.velnerel.fourmis.utils.StatsHelper;

import java.util.ArrayList;

/**
 * Classe principale de l'application gérant l'ensemble de ses activités
 *
 */
public class MainActivity extends AbstractActivityMain {
    /**
     * Methode appelée au démarrage de l'activité
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The extra holds the drawer index to open; 0 or none means home or the screen already
        // shown, and leads to the else branch, where the fragment already in the frame is reused
        // so a restart does not stack a second page.
        if (getIntent() != null && getIntent().getIntExtra("item selectionne", 0) != 0) {
            selectItem(getIntent().getIntExtra("item selectionne", 0));
            // Removing the extra makes later onStart calls keep the current screen instead of
            // jumping back to the requested item.
            getIntent().removeExtra("item selectionne");
        } else {
            // After a recreation the manager may already hold the fragment, so a new one is only
            // added when the frame is empty.
            mFragment = mFragmentManager.findFragmentById(R.id.content_frame);
            if (mFragment == null) {
                mFragment = new FragmentPagePrincipale();
                mFragmentManager.beginTransaction().add(R.id.content_frame, mFragment).commit();
            }
        }
    }

    /**
     * Methode appelee lors de la selection d'un item dans le drawer
     *
     * @param position : l'index de l'item dans le menu
     */
    @Override
    public void selectItem(int position) {
        //Envoi de la catégorie du Tracker en fonction de la position du menu
        String categorySelected;
        // Positions follow the drawer order: 1 identification, 2 guide, 3 questions, 4 collection,
        // 5 photo, 6 options; any other value, 0 included, gives the home page.
        switch (position) {
            case 1:
                categorySelected = StatsHelper.VALUE_CATEGORY_IDENTIFICATION;
                mFragment = new FragmentMenuIdentifierFourmi();
                break;
            case 2:
                categorySelected = StatsHelper.VALUE_CATEGORY_GUIDE;
                mFragment = new FragmentListeFichesGuide();
                break;
            case 3:
                categorySelected = StatsHelper.VALUE_CATEGORY_QUESTIONS;
                mFragment = new FragmentMenuQuestionsExperts();
                break;
            case 4:
                categorySelected = StatsHelper.VALUE_CATEGORY_COLLECTION;
                mFragment = new FragmentTabsMaCollection();
                break;
            case 5:
                categorySelected = StatsHelper.VALUE_CATEGORY_PHOTO;
                mFragment = new FragmentMenuPrendrePhoto();
                break;
            case 6:
                categorySelected = StatsHelper.VALUE_CATEGORY_OPTIONS;
                mFragment = new FragmentOptions();
                break;
            default:
                categorySelected = StatsHelper.VALUE_CATEGORY_HOME;
                mFragment = new FragmentPagePrincipale();
                break;
        }
        StatsHelper.onCategorySelected(categorySelected);
        // Replace, not add, so only one fragment stays in the frame; nothing goes on the back
        // stack, and onBackPressed handles going back itself.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, mFragment).commit();

        // MAJ Mode Actuel
        mCurrentPosMenu = position;

        // Mise à jour du Drawer
        mDrawerList.setItemChecked(position, true);
        // The drawer layout can be null (layout without a drawer), so it is only closed when
        // present.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home page first, finishes only when already home and the drawer is
        // open, and otherwise opens the drawer.
        if (mCurrentPosMenu != 0) {
            selectItem(0);
        } else if (mDrawerOpen) {
            finish();
        } else if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mDrawerList);
        }
    }

    /**
     * Demarre l'activite display pour afficher le detail d'une fiche guide
     *
     * @param idFiche : l'identifiant de la fiche à afficher
     */
    public void startActivityDetailFiche(int idFiche) {
        Intent intent = new Intent(getApplicationContext(), ActivityDetailFiche.class);
        intent.putExtra("identifiant de la fiche", idFiche);
        intent.putExtra("type de la fiche", "guide");
        startActivity(intent);
    }

    /**
     * Demarre l'activité ActivityDetailFourmiCollection pour afficher le détail d'une fiche collection
     *
     * @param idFourmi :    Identifiant de la fourmi ciblée
     * @param identifiants Liste des identifiants contenus dans la table collection, permettant d'utiliser le viewPager
     */
    public void startActivityDetailFourmi(int idFourmi, ArrayList<Integer> identifiants) {
        Intent intent = new Intent(getApplicationContext(), ActivityDetailFourmiCollection.class);
        intent.putExtra("Identifiant de la fourmi", idFourmi);
        intent.putIntegerArrayListExtra("Identifiants des fourmis", identifiants);
        startActivity(intent);
    }

    /**
     * Demarre l'activité Identification pour la fourmi donnée
     *
     * @param idfourmi : l'identifiant de la fourmi ciblée
     */
    public void startActivityIdentification(int idfourmi) {
        Intent intent = new Intent(getApplicationContext(), ActivityIdentification.class);
        intent.putExtra("Identifiant de la fourmi", idfourmi);
        // The flag is set only when the collection screen is showing, so the identification screen
        // can tell where it was launched from.
        if (mFragment instanceof FragmentTabsMaCollection) {
            intent.putExtra(ActivityIdentification.FROM_COLLECTION, true);
        }
        startActivity(intent);
    }

    public void startActivityPoserQuestion() {
        Intent intent = new Intent(this, ActivityPoserQuestion.class);
        startActivity(intent);
    }

    public void startActivityEnregisterUser() {
        Intent intent = new Intent(this, ActivityEnregistrerUser.class);
        startActivity(intent);
    }

    public void startActivityMesQuestions() {
        Intent intent = new Intent(this, ActivityMesQuestions.class);
        startActivity(intent);
    }

    public void startActivityConsulterReponses() {
        Intent intent = new Intent(this, ActivityConsulterReponses.class);
        startActivity(intent);
    }

    /**
     * Demarre l'activité EnregistrerUser
     */
    public void startActivityEnregistrerUser() {
        Intent intent = new Intent(this, ActivityEnregistrerUser.class);
        startActivity(intent);
    }

    /**
     * Demarre l'activité Caméra
     */
    public void startActivityPrendrePhoto() {
        Intent i = new Intent(this, ActivityPrendrePhoto.class);
        startActivity(i);
    }
}
