package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;

import java.util.List;
import java.util.Optional;

/**
 * This interface describes the bulk access methods needed for the bulk admin tools.
 * <p>
 * Its implementers can sort the results of particular user management operations using specified {@link SortOrder} criteria.
 * <p>
 * If any backend does not support the enumeration of users in some specific order, a {@link PersisterException} is supposed
 * to be thrown.
 *
 */
public interface SortableUserIterator extends UserIterator {

    /**
     * Returns all user ids in the data source.
     *
     * @param sortOrder  Determines the sorting criteria of the found entries. Use an empty {@link Optional} to leave
     *      the order unspecified
     * @return See above.
     */
    List<String> getAllUserIds(Optional<SortOrder> sortOrder) throws PersisterException;

    /**
     * Returns all user ids in the data source where any of the given context data entries match the value.
     *
     * @param contextDataColumns
     *                           the entries of the context data to search in.
     * @param searchValue
     *                           the value to search for.
     * @param sortOrder  Determines the sorting criteria of the found entries. Use an empty {@link Optional} to leave
     *      the order unspecified
     * @return see above.
     */
    List<String> getMatchingUserIds(final String[] contextDataColumns, final String searchValue,
                                    Optional<SortOrder> sortOrder) throws PersisterException;

    /**
     * Returns 0+ user ids from the data source by applying a specific <code>searchStrategy</code> to any / all of the
     * given {@code contextDataColumns} using <code>searchValue</code>.
     * <p>
     * Set <code>searchValue</code> to <code>null</code> to get all entries.
     *
     * @param contextDataColumns the entries of the context data to search in.
     * @param searchValue to be matched with the content of the context data columns providing the chosen
     *         {@code searchStrategy}.
     * @param sortOrder Determines the sorting criteria of the found entries. Use an empty {@link Optional} to leave
     *      the order unspecified
     * @param includeUserId if <code>true</code>, the user id is searched with the chosen {@code searchStrategy}
     *         as well, not only the {@code contextDataColumns}.
     *
     * @return see above.
     *
     * @throws IllegalArgumentException <code>searchStrategy</code> is <code>null</code>
     */
    List<String> getMatchingUserIds(final String[] contextDataColumns, final String searchValue,
                                    SearchStrategy searchStrategy, boolean includeUserId,
                                    Optional<SortOrder> sortOrder) throws PersisterException;
}
