package com.taldezo.iam.core.misc.persistency;

/**
 * Criterion by which the query results may be sorted.
 *
 */
public interface SortOrderCriterion {

    /**
     * The only shared member; each implementing class defines what to sort on.
     */
    SortOrderEnum getSortDirection();
}
