/*
 * Runs a landscape screen with one content area, R.id.content_frame, where an int position chooses
 * the fragment shown, and each change is pushed on the fragment back stack under that position's
 * name. selectItem is the hub. Positions 1 to 6 clear the back stack when they change screen type
 * and report a statistics category, while the higher POS_ constants stack detail screens on top.
 * The current position and its argument bundle are kept in mCurrentPosMenu and mBundleFragment,
 * saved across recreation and replayed by onStart. onBackPressed pops the stack and calls
 * setCurrentPos to map the fragment now shown back to its position, and two one-shot flags change
 * how the next back press or selection behaves.
 */
package fr.velnerel.fourmis.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.fragments.FragmentAjouterNote;
import fr.velnerel.fourmis.fragments.FragmentConsulterReponses;
import fr.velnerel.fourmis.fragments.FragmentDetailFiche;
import fr.velnerel.fourmis.fragments.FragmentDetailFourmiMaCollection;
import fr.velnerel.fourmis.fragments.FragmentDetailQuestion;
import fr.velnerel.fourmis.fragments.FragmentEnregistrerUser;
import fr.velnerel.fourmis.fragments.FragmentIdentification;
import fr.velnerel.fourmis.fragments.FragmentListeFiches;
import fr.velnerel.fourmis.fragments.FragmentListeFichesGuide;
import fr.velnerel.fourmis.fragments.FragmentMapFourmis;
import fr.velnerel.fourmis.fragments.FragmentMenuIdentifierFourmi;
import fr.velnerel.fourmis.fragments.FragmentMenuPrendrePhoto;
import fr.velnerel.fourmis.fragments.FragmentMenuQuestionsExperts;
import fr.velnerel.fourmis.fragments.FragmentMesQuestions;
import fr.velnerel.fourmis.fragments.FragmentOptions;
import fr.velnerel.fourmis.fragments.FragmentPagePrincipale;
import fr.velnerel.fourmis.fragments.FragmentPoserQuestion;
import fr.velnerel.fourmis.fragments.FragmentTabsMaCollection;
import fr.velnerel.fourmis.fragments.FragmentValidationPhoto;
import fr.velnerel.fourmis.utils.StatsHelper;

public class ActivityMainTablet extends AbstractActivityMain {

    /**
     * Key under which onSaveInstanceState stores mBundleFragment; onCreate reads it back.
     */
    public static final String BUNDLE_FRAGMENT = "bundle fragment";
    /**
     * Intent extra carrying the arguments for the photo validation screen; selectItem takes it
     * once and removes it.
     */
    public static final String BUNDLE_PICTURE = "bundle picture";

    /**
     * Arguments of the screen last chosen by selectItem, or of the fragment exposed by a back
     * press; onStart passes them back into selectItem after recreation.
     */
    private Bundle mBundleFragment;
    /**
     * Set by setResetOnBack; the next back press away from the home fragment reads it and clears
     * it.
     */
    private boolean mIsMustResetOnBack = false;
    /**
     * Set by setPhotoSelected; while true and a FragmentValidationPhoto is in the container, the
     * next selectItem pops it before doing anything else.
     */
    private boolean mIsPhotoSelected = false;

    /**
     * Positions for detail screens, above the menu range 0 to 6 handled by selectItem; each also
     * names its back-stack entry through String.valueOf (for example "14" for POS_LISTE_FICHES).
     */
    public static final int POS_AJOUTER_NOTE = 7;
    public static final int POS_CONSULTER_REPONSES = 8;
    public static final int POS_DETAIL_COLLECTION = 10;
    public static final int POS_DETAIL_FICHE = 9;
    public static final int POS_DETAIL_QUESTION = 11;
    public static final int POS_ENREGISTRER_USER = 12;
    public static final int POS_IDENTIFICATION = 13;
    public static final int POS_LISTE_FICHES = 14;
    public static final int POS_MAP = 15;
    public static final int POS_MES_QUESTIONS = 16;
    public static final int POS_POSER_QUESTIONS = 17;
    public static final int POS_VALIDATION_PHOTO = 18;

    /**
     * Locks the screen to landscape and restores only the saved argument bundle; the fragment
     * itself is rebuilt or replayed in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // blocage de l'orientation en paysage
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // On a first launch savedInstanceState is null and mBundleFragment stays null.
        if (savedInstanceState != null) {
            mBundleFragment = savedInstanceState.getBundle(BUNDLE_FRAGMENT);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a launch intent asking for POS_VALIDATION_PHOTO (18) overrides the current
        // position, so the replay below targets the validation screen; any other value, including
        // the default 0, leaves mCurrentPosMenu as it was.
        if (getIntent() != null && getIntent().getIntExtra("item selectionne", 0) == POS_VALIDATION_PHOTO) {
            mCurrentPosMenu = getIntent().getIntExtra("item selectionne", 0);
        }
        // Empty on a first launch; after a rotation the fragment manager has already restored the
        // previous fragment here.
        mFragment = mFragmentManager.findFragmentById(R.id.content_frame);

        // permet d'éviter de recréer le fragment lors d'une rotation par
        // exemple
        if (mFragment == null) {
            mFragment = new FragmentPagePrincipale();

            // The home fragment is added without a back-stack entry, so popping the stack never
            // removes it and it stays as the bottom screen.
            mFragmentManager.beginTransaction().add(R.id.content_frame, mFragment).commit();
        } else {
            // Replays the saved position and arguments so mFragment, the statistics category and
            // the drawer check match the restored screen.
            selectItem(mCurrentPosMenu, mBundleFragment);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisted so onCreate can restore the arguments and onStart can hand them back to
        // selectItem.
        outState.putBundle(BUNDLE_FRAGMENT, mBundleFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the screen for position with b as its arguments. For 1 to 6, POS_CONSULTER_REPONSES
     * and POS_MAP, a current fragment of the same type is kept. Every other case builds a new
     * instance. The replace transaction runs only when the class name changes. For example, while
     * FragmentOptions is shown, selecting 6 keeps mFragment, commits nothing and adds no
     * back-stack entry, yet mCurrentPosMenu, mBundleFragment and the drawer check are still
     * updated.
     */
    public void selectItem(int position, Bundle b) {

        // Captured before any change so the final comparison is made against the fragment that was
        // in the container.
        Fragment fragToRemove = mFragmentManager.findFragmentById(R.id.content_frame);
        // A validation screen still on top after a picture was chosen is popped first. The pending
        // "item selectionne" request is dropped so onStart and onActivityResult do not open it
        // again.
        if (fragToRemove instanceof FragmentValidationPhoto && mIsPhotoSelected) {
            mFragmentManager.popBackStackImmediate();
            mIsPhotoSelected = false;
            getIntent().removeExtra("item selectionne");
        }

        // Any fragment in R.id.map_fourmis is removed on every selection, whatever the target
        // position.
        Fragment frag = mFragmentManager.findFragmentById(R.id.map_fourmis);
        if (frag != null) {
            mFragmentManager.beginTransaction().remove(frag).commit();
        }

        // Stays null for positions 7 and above and when a menu entry is selected again;
        // StatsHelper.onCategorySelected then receives null.
        String categorySelected = null;

        switch (position) {
        case 1:
            // When the menu entry changes type, the whole back stack is cleared, so the new menu
            // screen becomes the root of the next navigation.
            if (!(mFragment instanceof FragmentMenuIdentifierFourmi)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_IDENTIFICATION;
                mFragment = new FragmentMenuIdentifierFourmi();
                resetStackFragmentManager();
            }
            break;
        case 2:
            if (!(mFragment instanceof FragmentListeFichesGuide)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_GUIDE;
                mFragment = new FragmentListeFichesGuide();
                resetStackFragmentManager();
            }
            break;
        case 3:
            if (!(mFragment instanceof FragmentMenuQuestionsExperts)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_QUESTIONS;
                mFragment = new FragmentMenuQuestionsExperts();
                resetStackFragmentManager();
            }
            break;
        case 4:
            if (!(mFragment instanceof FragmentTabsMaCollection)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_COLLECTION;
                mFragment = new FragmentTabsMaCollection();
                resetStackFragmentManager();
            }
            break;
        case 5:
            if (!(mFragment instanceof FragmentMenuPrendrePhoto)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_PHOTO;
                mFragment = new FragmentMenuPrendrePhoto();
                resetStackFragmentManager();
            }
            break;
        case 6:
            if (!(mFragment instanceof FragmentOptions)) {
                categorySelected = StatsHelper.VALUE_CATEGORY_OPTIONS;
                mFragment = new FragmentOptions();
                resetStackFragmentManager();
            }
            break;
        // Detail positions always stack a new instance over the current screen without clearing
        // the back stack.
        case POS_AJOUTER_NOTE:

            mFragment = new FragmentAjouterNote();
            break;
        case POS_CONSULTER_REPONSES:
            if (!(mFragment instanceof FragmentConsulterReponses)) {
                mFragment = new FragmentConsulterReponses();
            }
            break;
        case POS_DETAIL_FICHE:
            mFragment = new FragmentDetailFiche();
            break;
        case POS_DETAIL_COLLECTION:
            mFragment = new FragmentDetailFourmiMaCollection();
            break;
        case POS_DETAIL_QUESTION:
            mFragment = new FragmentDetailQuestion();
            break;
        case POS_ENREGISTRER_USER:

            mFragment = new FragmentEnregistrerUser();
            break;
        case POS_IDENTIFICATION:

            mFragment = new FragmentIdentification();
            break;
        case POS_LISTE_FICHES:

            mFragment = new FragmentListeFiches();
            break;
        case POS_MAP:
            if (!(mFragment instanceof FragmentMapFourmis)) {
                mFragment = new FragmentMapFourmis();
            }
            break;
        case POS_MES_QUESTIONS:

            mFragment = new FragmentMesQuestions();
            break;
        case POS_POSER_QUESTIONS:

            mFragment = new FragmentPoserQuestion();
            break;
        case POS_VALIDATION_PHOTO:

            // The argument b is replaced by the picture bundle from the intent, so any bundle
            // passed by the caller is ignored here. The picture is handed over once: the extras
            // are removed, so a later start does not reopen this screen.
            if (getIntent().hasExtra(BUNDLE_PICTURE)) {
                b = getIntent().getBundleExtra(BUNDLE_PICTURE);
                getIntent().removeExtra(BUNDLE_PICTURE);
                getIntent().removeExtra("item selectionne");
            }
            // A new instance is created every time, with b set from the intent's picture bundle
            // when one was pending, or left as the caller passed it.
            mFragment = new FragmentValidationPhoto();
            break;

        // Position 0 and any value not listed above fall back to a new home fragment and report
        // the home category.
        default:
            categorySelected = StatsHelper.VALUE_CATEGORY_HOME;
            mFragment = new FragmentPagePrincipale();
            break;
        }

        // A fragment kept from the checks above holds on to its own arguments; b is applied only
        // to a fragment that has none.
        if (b != null && mFragment.getArguments() == null) {
            mFragment.setArguments(b);
        }

        StatsHelper.onCategorySelected(categorySelected);

        // Compares class simple names, so returning to the same type of screen does not push a
        // duplicate back-stack entry.
        if (!fragToRemove.getClass().getSimpleName().equals(mFragment.getClass().getSimpleName())) {
            // Insert the fragment by replacing any existing fragment
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // The entry is named after the position; resetStackFragmentManager pops all these
            // entries.
            ft.addToBackStack(String.valueOf(position));
            ft.replace(R.id.content_frame, mFragment).commit();
        }

        // update current pos
        mCurrentPosMenu = position;
        // Stored even when no transaction ran, so the saved state always follows the last request;
        // for POS_VALIDATION_PHOTO it is the bundle taken from the intent.
        mBundleFragment = b;
        // update selected item, then close the drawer
        mDrawerList.setItemChecked(position, true);
        // The drawer is closed only when a drawer layout exists; the list check is updated in
        // either case.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public void selectItem(int position) {
        // A menu selection carries no arguments.
        this.selectItem(position, null);
    }

    @Override
    public void onBackPressed() {
        // The home fragment is the bottom screen, so back from it finishes the activity instead of
        // popping.
        if (mFragment instanceof FragmentPagePrincipale) {
            // si le fragment est le fragment principal, on quitte l'application
            // à l'appui du bouton dur
            finish();
        } else {

            // After setResetOnBack, back from a FragmentDetailFiche clears the whole stack and
            // shows home. From any other fragment it pops one entry, like a normal back press. The
            // flag is cleared either way.
            if (mIsMustResetOnBack) {
                mIsMustResetOnBack = false;
                if (mFragment instanceof FragmentDetailFiche) {
                    resetStackFragmentManager();
                    // Position 0 takes selectItem's default branch, building a new
                    // FragmentPagePrincipale.
                    selectItem(0);
                } else {
                    mFragmentManager.popBackStackImmediate();
                    // The pop is immediate, so the container already holds the previous fragment,
                    // and its arguments and position become the current state a later recreation
                    // replays.
                    mFragment = mFragmentManager.findFragmentById(R.id.content_frame);
                    mBundleFragment = mFragment.getArguments();
                    setCurrentPos();
                }
            } else {
                mFragmentManager.popBackStackImmediate();
                mFragment = mFragmentManager.findFragmentById(R.id.content_frame);
                mBundleFragment = mFragment.getArguments();
                setCurrentPos();
            }
        }
    }

    /**
     * Pops every entry, inclusive of the first, leaving only the home fragment added in onStart.
     * The pop is queued rather than immediate, so it runs ahead of the replace transaction
     * selectItem commits afterwards.
     */
    public void resetStackFragmentManager() {
        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Inverse of selectItem's switch: detail screens map to their POS_ constant, menu screens to 1
     * to 6 and home to 0. A fragment of any other type leaves mCurrentPosMenu unchanged.
     */
    private void setCurrentPos() {
        if (mFragment instanceof FragmentMesQuestions) {
            mCurrentPosMenu = POS_MES_QUESTIONS;
        } else if (mFragment instanceof FragmentConsulterReponses) {
            mCurrentPosMenu = POS_CONSULTER_REPONSES;
        } else if (mFragment instanceof FragmentMapFourmis) {
            mCurrentPosMenu = POS_MAP;
        } else if (mFragment instanceof FragmentIdentification) {
            mCurrentPosMenu = POS_IDENTIFICATION;
        } else if (mFragment instanceof FragmentValidationPhoto) {
            mCurrentPosMenu = POS_VALIDATION_PHOTO;
        } else if (mFragment instanceof FragmentDetailQuestion) {
            mCurrentPosMenu = POS_DETAIL_QUESTION;
        } else if (mFragment instanceof FragmentListeFiches) {
            mCurrentPosMenu = POS_LISTE_FICHES;
        } else if (mFragment instanceof FragmentEnregistrerUser) {
            mCurrentPosMenu = POS_ENREGISTRER_USER;
        } else if (mFragment instanceof FragmentAjouterNote) {
            mCurrentPosMenu = POS_AJOUTER_NOTE;
        } else if (mFragment instanceof FragmentDetailFiche) {
            mCurrentPosMenu = POS_DETAIL_FICHE;
        } else if (mFragment instanceof FragmentDetailFourmiMaCollection) {
            mCurrentPosMenu = POS_DETAIL_COLLECTION;
        } else if (mFragment instanceof FragmentPoserQuestion) {
            mCurrentPosMenu = POS_POSER_QUESTIONS;
        } else if (mFragment instanceof FragmentListeFichesGuide) {
            mCurrentPosMenu = 2;
        } else if (mFragment instanceof FragmentMenuPrendrePhoto) {
            mCurrentPosMenu = 5;
        } else if (mFragment instanceof FragmentMenuIdentifierFourmi) {
            mCurrentPosMenu = 1;
        } else if (mFragment instanceof FragmentMenuQuestionsExperts) {
            mCurrentPosMenu = 3;
        } else if (mFragment instanceof FragmentTabsMaCollection) {
            mCurrentPosMenu = 4;
        } else if (mFragment instanceof FragmentOptions) {
            mCurrentPosMenu = 6;
        } else if (mFragment instanceof FragmentPagePrincipale) {
            mCurrentPosMenu = 0;
        }
    }

    /**
     * Arms the one-shot flag that onBackPressed reads on the next back press.
     */
    public void setResetOnBack() {
        mIsMustResetOnBack = true;
    }

    /**
     * A picture's result arrives after onStart, so the validation screen it asks for is shown
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only while the intent still asks for POS_VALIDATION_PHOTO. Passing null lets
        // selectItem take the BUNDLE_PICTURE bundle and clear both extras, so a second result does
        // not open the screen again.
        if (getIntent().getIntExtra("item selectionne", 0) == POS_VALIDATION_PHOTO) {
            selectItem(POS_VALIDATION_PHOTO, null);
        }
    }

    /**
     * Arms the flag that makes the next selectItem pop a validation screen still on top.
     */
    public void setPhotoSelected() {
        mIsPhotoSelected = true;
    }
}
