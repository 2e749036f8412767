/*
 * Sort directions, each carrying the SQL keyword used when building database queries.
 */
package com.taldezo.iam.core.misc.persistency;

/**
 * Sort order to be used.
 *
 */
public enum SortOrderEnum {
    ASCENDING("ASC"), DESCENDING("DESC");

    private final String databaseRepresentation;

    SortOrderEnum(String databaseRepresentation) {
        this.databaseRepresentation = databaseRepresentation;
    }

    /**
     * Returns ASC or DESC, the form that follows a column in an ORDER BY clause.
     */
    public String getDatabaseRepresentation() {
        return databaseRepresentation;
    }
}
