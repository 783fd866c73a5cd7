package fr.velnerel.fourmis.receiver;

/**
 * Lifecycle checks a result callback uses to decide whether its host fragment can still take a
 * query result.
 */
public interface IAlive {

    /**
     * Returns true if this fragment is added to an activity and not in a backstack.
     */
    public boolean isFragmentAlive();
    
    /**
     * Returns true if this fragment is attached to a parent activity.
     */
    public boolean isFragmentAttached();
    
    /**
     * Returns whether this fragment is still accessible, i.e. not hidden by another
     * activity being launched.
     */
    public boolean isFragmentAccessible();
}
