/*
 * Sealed choice of four positions: a numeric index, before or after a plugin named by a string, or
 * the end.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification.connect;

public sealed interface InsertionPosition permits InsertionPosition.AtIndex, InsertionPosition.Before,
        InsertionPosition.After, InsertionPosition.AtEnd {
    record AtIndex(int index) implements InsertionPosition {
    }

    record Before(String plugin) implements InsertionPosition {
    }

    record After(String plugin) implements InsertionPosition {
    }

    /**
     * AtEnd carries no data, so all its instances are equal.
     */
    record AtEnd() implements InsertionPosition {
    }
}
