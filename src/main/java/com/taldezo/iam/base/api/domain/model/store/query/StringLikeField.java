package com.taldezo.iam.base.api.domain.model.store.query;

/**
 * String like fields.
 *
 * @param <S> The type of elements of the query result
 * @param <T> The type of elements of the field
 */
public interface StringLikeField<S, T> extends Field<S, T> {

    /**
     * Optional capability contains
     *
     * Returns a restriction for those objects, where the specific field CONTAINS the specified substring.
     *
     * @param substring The substring that should be contained
     * @return The restriction
     *
     * @throws NullPointerException if substring is null
     */
    Restriction contains(String substring);

    /**
     * Optional capability equalIgnoreCase
     *
     * Returns a restriction for this String field where the objects field equal the specified string
     * (String#equalsIgnoreCase).
     *
     * @param s The string the field should equal ignoring case
     * @return The restriction
     *
     * @throws NullPointerException if s is null
     */
    Restriction equalIgnoreCase(String s);

    /**
     * Optional capability containsIgnoreCase
     *
     * Returns a restriction for those objects, where the specific field contains the specified substring
     * (String#contains).
     *
     * @param substring The substring that should be contained
     * @return The restriction
     *
     * @throws NullPointerException if substring is null
     */
    Restriction containsIgnoreCase(String substring);
}
