package com.taldezo.iam.core.misc.persistency;

import lombok.EqualsAndHashCode;

/** Entry of an Sort Order list used to sort the results of operations. */
@EqualsAndHashCode
public class UserSortOrderEntry implements SortOrderCriterion {

    /** The direction in which the query results will be sorted */
    private final SortOrderEnum sortDirection;
    /**
     * Not checked for null in the constructor; stored as given.
     */
    private final UserAttribute userAttribute;

    public UserSortOrderEntry(UserAttribute userAttribute, SortOrderEnum sortDirection) {
        this.userAttribute = userAttribute;
        this.sortDirection = sortDirection;
    }

    @Override
    public SortOrderEnum getSortDirection() {
        return sortDirection;
    }

    public UserAttribute getUserAttribute() {
        return userAttribute;
    }

    /** User attributes that can be used for the sort. */
    public static enum UserAttribute {
        /**
         * Only these user attributes can be sorted on. Context data attributes use
         * ContextDataSortOrderCriterion instead.
         */
        USERNAME, LOCKED, LATEST_SUCCESSFUL_LOGIN, LATEST__LOGIN_ATTEMPT
    }
}
