package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.List;

/**
 * Repeatable disjunction
 *
 * @param <T> The type of elements of the query result
 */
public interface Disjunction<T> extends Orderable<T> {

    /**
     * Adds further OR restriction
     *
     * @param restriction The restriction to be added
     * @return this
     */
    Disjunction<T> or(Restriction restriction);

    /**
     * Builds an AND restriction with the restrictions in between the surrounding OR restrictions.
     *
     * @param restrictions The restrictions to be combined together with an AND
     * @return A OR Disjunction
     *
     * @see  #or(Restriction)
     * @throws NullPointerException if restrictions is null
     */
    Disjunction<T> orAllOf(Restriction... restrictions);

    /**
     * As {@link #orAllOf(Restriction...)} but with list parameter
     *
     * @param restrictions The restrictions to be combined together with an AND
     * @return A OR Disjunction
     *
     * @see  #or(Restriction)
     * @throws NullPointerException if restrictions is null
     */
    Disjunction<T> orAllOf(List<Restriction> restrictions);
}
