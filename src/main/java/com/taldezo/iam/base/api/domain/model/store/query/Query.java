package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.List;

/**
 * Query
 *
 * @param <T> The type of elements of the query result
 */
public interface Query<T> extends Orderable<T> {

    /**
     * @param restriction The restriction fulfilled by the elements to be added to the query
     * @return this
     */
    CompositeRestriction<T> where(Restriction restriction);

    /**
     * Builds an OR disjunction with the given restrictions.
     *
     * @param restrictions The restrictions to be combined together with an OR
     * @return A binary disjunction
     *
     * @throws NullPointerException if restrictions is null
     */
    Disjunction<T> whereAnyOf(Restriction... restrictions);

    /**
     * As {@link #whereAnyOf(Restriction...)} but with list parameter
     *
     * @param restrictions The restrictions to be combined together with an OR
     * @return A binary disjunction
     *
     * @throws NullPointerException if restrictions is null
     */
    Disjunction<T> whereAnyOf(List<Restriction> restrictions);

    /**
     * Builds an AND conjunction with the given restrictions
     *
     * @param restrictions The restrictions to be combined together with an AND
     * @return A binary conjunction
     *
     * @throws NullPointerException if restrictions is null
     */
    Conjunction<T> whereAllOf(Restriction... restrictions);

    /**
     * As {@link #whereAllOf(Restriction...)} but with list parameter
     *
     * @param restrictions The restrictions to be combined together with an AND
     * @return A binary conjunction
     *
     * @throws NullPointerException if restrictions is null
     */
    Conjunction<T> whereAllOf(List<Restriction> restrictions);
}
