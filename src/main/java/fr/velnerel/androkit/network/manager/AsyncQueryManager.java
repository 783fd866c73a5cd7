package fr.velnerel.androkit.network.manager;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fr.velnerel.androkit.network.manager.concurrent.RunnableQuery;
import fr.velnerel.androkit.network.manager.model.QueryIdentifier;
import fr.velnerel.androkit.network.manager.model.QueryPriority;
import fr.velnerel.androkit.network.manager.processor.IProcessorQuery;

/**
 * File d'attente des requêtes HTTP : les requêtes attendent triées par priorité puis par date
 * d'ajout, et au plus {@link Builder#setMaxNumberOfCurrentTask(int)} s'exécutent en même temps sur
 * des threads d'arrière-plan.
 */
public class AsyncQueryManager {

    /**
     * Une requête en attente avec son identifiant (date, hash, priorité).
     */
    private static class WaitingQuery {
        final QueryIdentifier identifier;
        final QueryPriority priority;
        /**
         * The priority is kept beside the identifier because isBefore compares it directly.
         */
        final RunnableQuery runnable;

        WaitingQuery(QueryIdentifier identifier, QueryPriority priority, RunnableQuery runnable) {
            this.identifier = identifier;
            this.priority = priority;
            this.runnable = runnable;
        }
    }

    private final boolean mEnableCache;

    private final int mMaxNumberOfCurrentTask;

    private final List<WaitingQuery> mWaitingQueries = new ArrayList<WaitingQuery>();

    /**
     * Guarded by this. Only dispatch increments it, after checking the maximum, so it never
     * exceeds mMaxNumberOfCurrentTask.
     */
    private int mNumberOfCurrentTask = 0;

    /**
     * The pool grows on demand. The counter, not the pool, bounds concurrency.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private AsyncQueryManager(Builder builder) {
        mEnableCache = builder.mEnableCache;
        mMaxNumberOfCurrentTask = builder.mMaxNumberOfCurrentTask;
    }

    /**
     * Construit la requête puis l'ajoute à la file d'attente.
     *
     * @param query       requête à exécuter
     * @param timestamp   date d'ajout, qui départage les requêtes de même priorité
     * @param priority    priorité de la requête
     * @param delayMillis délai avant le démarrage de la requête
     * @param uniqueTask  si vrai, la requête n'est pas ajoutée quand une requête de même hash attend
     *                    déjà
     * @return vrai si la requête a été ajoutée
     */
    public boolean enqueue(IProcessorQuery query, long timestamp, QueryPriority priority, long delayMillis,
                           boolean uniqueTask) throws UnsupportedEncodingException, URISyntaxException {
        // Runs outside the lock, so a slow preparation blocks no other caller. Its exceptions
        // propagate before anything is queued.
        query.prepareQuery();
        QueryIdentifier identifier = new QueryIdentifier(timestamp, query.getHashQuery(), priority);

        synchronized (this) {
            // Uniqueness follows QueryIdentifier.equals, not the hash alone.
            if (uniqueTask && isWaiting(identifier)) {
                return false;
            }
            // Insertion après toutes les requêtes de priorité supérieure ou égale ajoutées avant
            int index = 0;
            // The list stays sorted by higher priority first, then older timestamp. Ties go behind
            // existing entries. For example, with [p3, p2 t=3, p2 t=5], a new p2 t=4 lands at
            // index 2.
            while (index < mWaitingQueries.size() && !isBefore(identifier, priority, mWaitingQueries.get(index))) {
                index++;
            }
            mWaitingQueries.add(index, new WaitingQuery(identifier, priority, new RunnableQuery(query, delayMillis)));
            // The new query may start at once if a slot is free.
            dispatch();
        }
        return true;
    }

    /**
     * Retire de la file toutes les requêtes de ce hash ajoutées jusqu'à cette date. Un hash inconnu
     * ou nul ne fait rien.
     */
    public synchronized void cancel(String hashQuery, long timestamp) {
        // Only waiting queries are removed. Ones already running continue.
        if (hashQuery == null) {
            return;
        }
        Iterator<WaitingQuery> iterator = mWaitingQueries.iterator();
        while (iterator.hasNext()) {
            QueryIdentifier identifier = iterator.next().identifier;
            if (hashQuery.equals(identifier.getHashQuery()) && identifier.getTimestamp() <= timestamp) {
                iterator.remove();
            }
        }
    }

    private boolean isWaiting(QueryIdentifier identifier) {
        for (WaitingQuery waiting : mWaitingQueries) {
            if (waiting.identifier.equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBefore(QueryIdentifier identifier, QueryPriority priority, WaitingQuery other) {
        // Higher priority is decided by getPriority. The timestamp tie-break applies only to the
        // identical priority object.
        return priority.getPriority() > other.priority.getPriority()
                || (priority == other.priority && identifier.getTimestamp() < other.identifier.getTimestamp());
    }

    /**
     * Lance les premières requêtes de la file tant qu'il reste des places.
     */
    private synchronized void dispatch() {
        // With a maximum of 0 or less, queries wait forever.
        while (mNumberOfCurrentTask < mMaxNumberOfCurrentTask && !mWaitingQueries.isEmpty()) {
            // The head is the highest-priority, oldest query.
            final RunnableQuery runnable = mWaitingQueries.remove(0).runnable;
            mNumberOfCurrentTask++;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        synchronized (AsyncQueryManager.this) {
                            mNumberOfCurrentTask--;
                            dispatch();
                        }
                    }
                }
            });
        }
    }

    public static class Builder {

        private boolean mEnableCache = false;

        /**
         * For example, 4 processors give 8 concurrent queries.
         */
        private int mMaxNumberOfCurrentTask = Runtime.getRuntime().availableProcessors() * 2;

        public Builder(Context context) {
        }

        public Builder setEnableCache(boolean enableCache) {
            mEnableCache = enableCache;
            return this;
        }

        public Builder setMaxNumberOfCurrentTask(int maxNumberOfCurrentTask) {
            mMaxNumberOfCurrentTask = maxNumberOfCurrentTask;
            return this;
        }

        public AsyncQueryManager build() {
            return new AsyncQueryManager(this);
        }
    }
}
