/*
 * Immutable sort criterion pairing a context data attribute name with a direction; Lombok
 * generates its getters, equals/hashCode and all-args constructor.
 */
package com.taldezo.iam.core.misc.persistency;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class ContextDataSortOrderCriterion implements SortOrderCriterion {

    private final String attributeName;
    private final SortOrderEnum sortDirection;
}
