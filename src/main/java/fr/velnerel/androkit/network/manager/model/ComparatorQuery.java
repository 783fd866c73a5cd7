/*
 * Orders query identifiers by the lexical order of their hash strings.
 */
package fr.velnerel.androkit.network.manager.model;

import android.text.TextUtils;

import java.util.Comparator;

public class ComparatorQuery implements Comparator<QueryIdentifier> {

    private static final String TAG = ComparatorQuery.class.getSimpleName();
    private static final boolean DEBUG = true;

    @Override
    public int compare(QueryIdentifier lhs, QueryIdentifier rhs) {

        int comparison = 0;

        // A null side or a null or empty hash makes the pair compare as equal (0). Otherwise "12"
        // versus "3" is negative, because strings compare character by character.
        if (lhs != null && rhs != null
                && !TextUtils.isEmpty(lhs.getHashQuery()) && !TextUtils.isEmpty(rhs.getHashQuery())) {
            comparison = lhs.getHashQuery().compareTo(rhs.getHashQuery());
        }

        return comparison;
    }

}
