package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.List;

/**
 * Repeatable conjunction
 *
 * @param <T> The type of elements of the query result
 */
public interface Conjunction<T> extends Orderable<T> {

    /**
     * Adds further AND restriction
     *
     * @param restriction The restriction to be added
     * @return this
     */
    Conjunction<T> and(Restriction restriction);

    /**
     * Builds an OR Disjunction with the restrictions in between the surrounding AND restrictions.
     *
     * @param restrictions The restrictions to be combined together with an OR
     * @return An AND Conjunction
     *
     * @see #and(Restriction)
     * @throws NullPointerException if restrictions is null
     */
    Conjunction<T> andAnyOf(Restriction... restrictions);

    /**
     * As {@link #andAnyOf(Restriction...)} but with list parameter
     *
     * @param restrictions The restrictions to be combined together with an OR
     * @return An AND Conjunction
     *
     * @see #and(Restriction)
     * @throws NullPointerException if restrictions is null
     */
    Conjunction<T> andAnyOf(List<Restriction> restrictions);
}
