package fr.velnerel.androkit.network.manager.concurrent;

import fr.velnerel.androkit.network.manager.processor.IProcessorQuery;

/**
 * Classe pour gérer une requête HTTP à effectuer (contient une requête et un délai de démarrage souhaité)
 */
public class RunnableQuery implements Runnable, Comparable<RunnableQuery> {

    private static final String TAG = RunnableQuery.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Instance de la requête HTTP à effectuer
     */
    private final IProcessorQuery mProcessorQuery;

    /**
     * Délai souhaité avant le démarrage de la requête en millisecondes
     */
    private final long mDelayMillis;

    /**
     * Fournis une requête HTTP et un délai avant de démarrer la requête
     *
     * @param processorQuery requête HTTP à effectuer
     * @param delayMillis    délai avant de démarrer la requête
     */
    public RunnableQuery(final IProcessorQuery processorQuery, final long delayMillis) {
        super();

        mProcessorQuery = processorQuery;
        mDelayMillis = delayMillis;

    }

    /**
     * @return requête HTTP qui a été fournie
     */
    public IProcessorQuery getProcessorQuery() {
        return mProcessorQuery;
    }

    /**
     * @return délai de démarrage souhaité en millisecondes
     */
    public long getDelayMillis() {
        return mDelayMillis;
    }

    @Override
    public void run() {

        try {
            // The calling thread sleeps for the whole delay, so a pool thread running this is held
            // idle until the request starts; a zero delay returns at once and a negative one makes
            // sleep throw IllegalArgumentException.
            Thread.sleep(mDelayMillis);
        } catch (InterruptedException ie) {
            // une interruption pendant l'attente n'empêche pas l'exécution de la requête
        }

        // A null request is allowed: the delay is still waited out and then nothing runs.
        if (mProcessorQuery != null) {
            mProcessorQuery.processQuery();
        }
    }

    /**
     * Larger delays sort first, so a priority queue built on this ordering hands out the
     * longest-delayed query before shorter ones; equal delays fall back to the request ordering.
     */
    @Override
    public int compareTo(RunnableQuery another) {

        int comparison;

        if (this == another) {
            comparison = 0;
        } else if (another == null) {
            // A null argument sorts after this instance instead of raising NullPointerException.
            comparison = -1;
        } else if (mDelayMillis > another.mDelayMillis) {
            comparison = -1;
        } else if (mDelayMillis < another.mDelayMillis) {
            comparison = 1;
        } else {
            // même nombres de délais --> on compare les requêtes http
            if (mProcessorQuery == null) {
                if (another.mProcessorQuery == null) {
                    comparison = 0;
                } else {
                    // null est supérieur à non null
                    comparison = 1;
                }
            } else if (another.mProcessorQuery == null) {
                // not null est inférieur à null
                comparison = -1;
            } else {
                // comparaison des deux requêtes
                comparison = mProcessorQuery.compareTo(another.mProcessorQuery);
            }
        }

        return comparison;
    }

    /**
     * Uses the same two fields as equals, so equal instances always share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high 32 bits of the delay into the low ones, the same mixing Long.hashCode
        // uses.
        result = prime * result + (int) (mDelayMillis ^ (mDelayMillis >>> 32));
        result = prime * result + ((mProcessorQuery == null) ? 0 : mProcessorQuery.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        boolean isEquals = true;

        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (!(obj instanceof RunnableQuery)) {
            isEquals = false;
        } else {
            // Equality needs both the delay and the request to match; compareTo can return 0 for
            // requests that the request's own equals treats as different.
            final RunnableQuery other = (RunnableQuery) obj;
            if (mDelayMillis != other.mDelayMillis) {
                isEquals = false;
            } else if (mProcessorQuery == null) {
                if (other.mProcessorQuery != null) {
                    isEquals = false;
                }
            } else if (!mProcessorQuery.equals(other.mProcessorQuery)) {
                isEquals = false;
            }
        }

        return isEquals;
    }
}
