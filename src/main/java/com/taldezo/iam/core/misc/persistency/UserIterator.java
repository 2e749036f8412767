package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

import java.util.List;

/**
 * Interface for iterating over user ids.
 * <p>
 * Its implementers may sort the results of particular user management operations using user or context data attributes.
 * However, if the Airlock back end does not support the enumeration of users in some specific order, it is only
 * supposed to log a warning to revert to the default element enumeration order.
 *
 */
public interface UserIterator {

    /**
     * Returns all user ids in the data source in the default element enumeration order.
     *
     * @return see above.
     */
    List<String> getAllUserIds() throws PersisterException;

    /**
     * Returns all user ids in the data source where any of the given context data entries match the value using {@link SearchStrategy#CONTAINS}.
     * <p>
     * Set <code>searchValue</code> to <code>null</code> to get all entries of the underlying iterator.
     *
     * @param contextDataColumns the entries of the context data to search in.
     * @param searchValue to search for.
     *
     * @return see above.
     *
     * @deprecated use {@link #getMatchingUserIds(String[], String, SearchStrategy, boolean)} instead.
     */
    @Deprecated
    default List<String> getMatchingUserIds(String[] contextDataColumns, String searchValue) throws PersisterException {
        // Old callers get CONTAINS with case ignored, so "lic" matches "Alice". Changing either
        // default here silently changes their results. A null searchValue returns all entries.
        return getMatchingUserIds(contextDataColumns, searchValue, SearchStrategy.CONTAINS, false);
    }

    /**
     * Returns 0+ user ids from the data source by applying the specified <code>searchStrategy</code> to any / all
     * of the given {@code contextDataColumns} using <code>searchValue</code> as the search term.
     * <p>
     * Set <code>searchValue</code> to <code>null</code> to get all entries.
     *
     * @param contextDataColumns the entries of the context data to search in.
     * @param searchValue to be searched with the chosen {@code searchStrategy}.
     * @param includeUserId if true, the user id is searched with the chosen search strategy as well,
     *      not only the context data columns.
     * @return see above.
     * @throws IllegalArgumentException in case a <code>null</code> <code>searchStrategy</code> was provided.
     */
    List<String> getMatchingUserIds(String[] contextDataColumns, String searchValue, SearchStrategy searchStrategy, boolean includeUserId) throws PersisterException;
}
