package com.taldezo.iam.base.api.domain.model.store.query;

import java.util.Date;

/**
 * Fields of type date.
 *
 * @param <T> The type of elements of the query result
 */
public interface DateField<T> extends Field<T, Date> {

    /**
     * Returns a restriction on the field for the given date before that date.
     *
     * @param date The date to be used for the restriction
     * @return The restriction
     */
    Restriction before(Date date);

    /**
     * Returns a restriction on the field for the given date after that date.
     *
     * @param date The date to be used for the restriction
     * @return The restriction
     */
    Restriction after(Date date);

}
