/*
 * Four query priority levels, each holding an int from 0 for NONE to 3 for NOW.
 */
package fr.velnerel.androkit.network.manager.model;

public enum QueryPriority {
    NONE(0), LOW(1), HIGH(2), NOW(3);

    private int mPriority;

    private QueryPriority(int priority) {
        this.mPriority = priority;

    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public String toString() {
        // Renders, for example, HIGH [value=2].
        return name() + " [value=" + mPriority + "]";
    }

}
