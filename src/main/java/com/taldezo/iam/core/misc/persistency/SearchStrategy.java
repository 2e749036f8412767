package com.taldezo.iam.core.misc.persistency;

import org.apache.commons.lang3.Strings;

/**
 * Describes the search strategies that can be used by the bulk administration operations.
 *
 * @see UserIterator#getMatchingUserIds(String[], String)
 * @see SortableUserIterator#getMatchingUserIds(String[], String, java.util.Optional)
 */
public enum SearchStrategy implements SearchStrategyMatcher {

    CONTAINS {
        @Override
        public boolean matches(String termToSearch, Object valueToSearchIn) {
            // The value's toString is searched, ignoring case; for example "lic" matches "Alice".
            // A null value yields false for a non-null term.
            return Strings.CI.contains(valueToSearchIn == null ? null : valueToSearchIn.toString(), termToSearch);
        }
    },
    EXACT {
        @Override
        public boolean matches(String termToSearch, Object valueToSearchIn) {
            // Whole-value comparison ignoring case, so "alice" matches "Alice". A null value
            // yields false for a non-null term.
            return Strings.CI.equals(valueToSearchIn == null ? null : valueToSearchIn.toString(), termToSearch);
        }
    };
}
