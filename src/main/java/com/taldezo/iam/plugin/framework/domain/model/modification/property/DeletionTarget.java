package com.taldezo.iam.plugin.framework.domain.model.modification.property;

/**
 * Element to be removed from property list, either by index or by its value.
 */
public sealed interface DeletionTarget permits DeletionTarget.ByIndex, DeletionTarget.ByValue {

    /**
     * Index is an unchecked int, so negative or out-of-range values can occur.
     */
    record ByIndex(int index) implements DeletionTarget {
    }

    record ByValue(String value) implements DeletionTarget {
    }
}
