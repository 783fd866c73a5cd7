/*
 * A serializable key for a query that carries a timestamp, a hash string and a priority. Equality
 * and hashCode depend only on the hash. Natural ordering depends only on the priority. So two
 * equal identifiers can still sort apart, and identifiers with the same priority compare as 0 even
 * when their hashes differ.
 */
package fr.velnerel.androkit.network.manager.model;

import java.io.Serializable;

public class QueryIdentifier implements Serializable, Comparable<QueryIdentifier> {

    private static final long serialVersionUID = 1210799801605607043L;
    private static final String TAG = QueryIdentifier.class.getSimpleName();
    private static final boolean DEBUG = true;

    private final long mTimestamp;

    private final String mHashQuery;

    private final QueryPriority mPriority;

    public QueryIdentifier(long timestamp, String hashQuery, QueryPriority priority) {
        super();

        mTimestamp = timestamp;
        mHashQuery = hashQuery;
        mPriority = priority;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getHashQuery() {
        return mHashQuery;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the hash feeds the result, which keeps it consistent with equals. Timestamp and
        // priority are ignored, as they are in equals.
        result = prime * result + ((mHashQuery == null) ? 0 : mHashQuery.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        boolean isEquals = true;

        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (getClass() != obj.getClass()) {
            isEquals = false;
        } else {
            // l'égalité de deux QueryIdentifier se base sur leur hashQuery
            QueryIdentifier other = (QueryIdentifier) obj;
            if (mHashQuery == null) {
                if (other.mHashQuery != null) {
                    isEquals = false;
                }
            } else if (!mHashQuery.equals(other.mHashQuery)) {
                isEquals = false;
            }
        }

        return isEquals;
    }

    @Override
    public String toString() {
        return "QueryIdentifier [mTimestamp=" + mTimestamp + ", mHashQuery=" + mHashQuery + ", " +
                "mPriority=" + mPriority.toString() + "]";
    }

    @Override
    public int compareTo(QueryIdentifier another) {
        // Higher priority sorts first. For this NOW and another LOW the result is 1 - 3 = -2, so
        // NOW comes before LOW in an ascending sort.
        return another.mPriority.getPriority() - this.mPriority.getPriority();
    }

}
