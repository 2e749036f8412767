/*
 * List of sort criteria; implementations also report whether it is empty and accept appended
 * criteria.
 */
package com.taldezo.iam.core.misc.persistency;

import java.util.List;

public interface SortOrder {
    List<SortOrderCriterion> getSortOrderCriteria();

    /** Convenience method */
    boolean isEmpty();

    /** Convenience method */
    void add(SortOrderCriterion criterion);
}
