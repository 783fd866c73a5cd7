/*
 * Tracks one download for a url, shared by every view waiting for it. The view set is guarded by
 * the object's lock and is handed out only as copies. The cancel flag, the launch flag and the
 * future are volatile, so other threads see their changes without locking. Both flags only ever go
 * from false to true.
 */
package fr.velnerel.androkit.imagedownloader;

import android.view.View;

import java.util.LinkedHashSet;
import java.util.concurrent.Future;

/**
 * Un téléchargement pour une adresse, partagé par toutes les vues qui l'attendent
 */
public class TaskIdentifier {

    private final String mUrl;
    private final int mCachePriority;
    /**
     * The set keeps insertion order and holds no duplicates, so adding a view twice keeps a single
     * entry at its first position.
     */
    private final LinkedHashSet<View> mViews = new LinkedHashSet<View>();
    private volatile Future<?> mFuture;
    private volatile boolean mCancelled = false;
    private volatile boolean mLaunched = false;

    public TaskIdentifier(View view, String url, Future<?> future, int cachePriority) {
        // A null view is not stored, so a task can start with no views.
        if (view != null) {
            mViews.add(view);
        }
        mUrl = url;
        mFuture = future;
        mCachePriority = cachePriority;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getCachePriority() {
        return mCachePriority;
    }

    /**
     * @return a copy of the views, in the order they were added
     */
    public synchronized LinkedHashSet<View> getViewList() {
        return new LinkedHashSet<View>(mViews);
    }

    public synchronized int getViewCount() {
        return mViews.size();
    }

    public synchronized void addView(View view) {
        mViews.add(view);
    }

    public synchronized void removeView(View view) {
        mViews.remove(view);
    }

    public synchronized boolean isInList(View view) {
        return mViews.contains(view);
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void launch() {
        mLaunched = true;
    }

    public boolean isLaunched() {
        return mLaunched;
    }

    public Future<?> getFuture() {
        return mFuture;
    }

    public void setFuture(Future<?> future) {
        mFuture = future;
    }

    @Override
    public String toString() {
        // The count comes from getViewCount, which takes the lock; the two flags are read without
        // it.
        return "TaskIdentifier [url=" + mUrl + ", views=" + getViewCount() + ", cancelled=" + mCancelled
                + ", launched=" + mLaunched + "]";
    }
}
