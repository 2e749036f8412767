package com.taldezo.iam.core.misc.persistency;

import com.google.common.collect.ImmutableList;

import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List of {@link SortOrderCriterion} to specify how the given user management operation results shall be sorted.
 */
@EqualsAndHashCode
public class SortOrderImpl implements SortOrder {

    /**
     * Equality from Lombok compares this list, so the same criteria in another order are not
     * equal.
     */
    private final List<SortOrderCriterion> sortOrderCriterions;

    public SortOrderImpl() {
        this.sortOrderCriterions = new ArrayList<>();
    }

    /**
     * The given list is kept, not copied. Later add calls write into the caller's list, and
     * changes the caller makes show up here.
     */
    public SortOrderImpl(final List<SortOrderCriterion> sortOrderCriterions) {
        this.sortOrderCriterions = sortOrderCriterions;
    }

    public SortOrderImpl(final SortOrderCriterion sortOrderCriterion) {
        this(new ArrayList<>(Arrays.asList(sortOrderCriterion)));
    }

    // Attention: Returns a copy! Modifications will not effect the persistent sort order.
    @Override
    public List<SortOrderCriterion> getSortOrderCriteria() {
        // Guava's copyOf throws NullPointerException for a null element, so a null criterion added
        // earlier fails here, not at add.
        return ImmutableList.copyOf(sortOrderCriterions);
    }

    @Override
    public boolean isEmpty() {
        return sortOrderCriterions.isEmpty();
    }

    @Override
    public void add(final SortOrderCriterion entry) {
        // Appends after the existing criteria; no duplicate check.
        sortOrderCriterions.add(entry);
    }
}
