/*
 * Tracks the fragment's lifecycle in two flags so that code holding it through IAlive can ask
 * whether it may still be used. mIsAttached is set in onAttach and cleared in onDetach, while
 * mIsDestroyed is set in onDestroy and never cleared. isFragmentAccessible is true only for an
 * attached fragment not yet destroyed.
 */
package fr.velnerel.fourmis.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import fr.velnerel.fourmis.receiver.IAlive;

public class AbstractFragmentFourmi extends Fragment implements IAlive {

    private static final String TAG = AbstractFragmentFourmi.class.getSimpleName();
    private static final boolean DEBUG = true;

    /** Permet de savoir si le fragment est détruit ou non. */
    private boolean mIsDestroyed = false;

    /** Permet de savoir si le fragment est rattaché ou non. */
    private boolean mIsAttached = false;

    @Override
    public void onAttach(Activity activity) {
        // The flag is set before the superclass call, so it already reads true in any code run
        // during attach.
        mIsAttached = true;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mIsAttached = false;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isFragmentAttached() {
        return mIsAttached;
    }

    @Override
    public boolean isFragmentAlive() {
        return !mIsDestroyed;
    }

    @Override
    public boolean isFragmentAccessible() {
        // Requires both flags, so a fragment that is detached but alive, or destroyed but still
        // attached, reports false.
        return isFragmentAlive() && isFragmentAttached();
    }

}
