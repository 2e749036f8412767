package com.taldezo.iam.core.infrastructure.store.user.persister.query;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.api.domain.model.store.exception.UnsupportedQueryException;
import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.ContextDataSortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrder;
import com.taldezo.iam.core.misc.persistency.SortOrderEnum;
import com.taldezo.iam.core.misc.persistency.SortOrderImpl;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Strings;

/**
 * Forwards querying to backing user iterator which is considered as the query
 * engine.
 * <p>Does not support:
 * <ol>
 *     <li>Conflicting search values or search strategies for context data</li>
 *     <li>Context data matching on both sides of AND</li>
 *     <li>More than one AND or more than one User ID term</li>
 * </ol>
 */
public class UserIteratorProxy {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserIteratorProxy.class);

	/**
	 * Used only to name the source in StoreFailureException.
	 */
	private final Object store;

	private final UserIterator iterator;

	private final SortOrder sortOrder = new SortOrderImpl(); // defaults to none at all
	/**
	 * A single value shared by all columns. Columns "a" and "b" with "x" both search for "x".
	 */
	private String contextValue; // value to search for
	private final Set<String> columns = Sets.newLinkedHashSet(); // collects columns
	private SearchStrategy contextSearchStrategy;
	private String userIdValue;
	private SearchStrategy userIdSearchStrategy;
	private boolean userIdIgnoreCase;

	// set once an AND follows already captured context or uid data
	private boolean andSeen;
	// whether context data was added before the AND
	private boolean contextDataBeforeAnd;

	public UserIteratorProxy(final Object store, final UserIterator iterator) {
		this.store = store;
		this.iterator = iterator;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Criteria collection API
	/////////////////////////////////////////////////////////////////////////////////////////

	public void addContextDataColumn(final String column, final String value) {
		addContextDataColumn(column, value, null);
	}

	public void addContextDataColumn(final String column, final String value, final SearchStrategy searchStrategy) {
		// Context data after an AND is allowed only if none came before it. contextDataBeforeAnd
		// is set only while no AND has been seen.
		if (andSeen && contextDataBeforeAnd) {
			throw new UnsupportedQueryException("cannot have context data matching on both sides of AND");
		}
		if (!andSeen) {
			contextDataBeforeAnd = true;
		}
		// The strategy is checked before the value, so a strategy conflict is reported first.
		setContextDataSearchStrategy(searchStrategy);
		setColumnValue(column, value);
	}

	public void addUserIdPattern(final String uid, final SearchStrategy searchStrategy, final boolean ignoreCase) {
		setUserIdValue(uid);
		this.userIdSearchStrategy = searchStrategy;
		this.userIdIgnoreCase = ignoreCase;
	}

	/**
	 * Set the and seen marker to true if there is already context or uid data captured in this proxy
	 */
	public void setAnd() {
		if (andSeen) {
			throw new UnsupportedQueryException("can only have at most one AND in the query");
		}
		// An AND with nothing captured yet is ignored, so a leading AND does not count toward the
		// one-AND limit.
		if (contextValue != null || userIdValue != null) {
			andSeen = true;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Sort Order collection API
	/////////////////////////////////////////////////////////////////////////////////////////

	public void addContextDataSortOrderCriterion(final String column, final SortOrderEnum order) {
		sortOrder.add(new ContextDataSortOrderCriterion(column, order));
	}

	public void addUserAttributeSortOrderCriterion(final UserSortOrderEntry.UserAttribute userAttribute,
			final SortOrderEnum order) {
		sortOrder.add(new UserSortOrderEntry(userAttribute, order));
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Supporting methods
	/////////////////////////////////////////////////////////////////////////////////////////

	private void setColumnValue(final String column, final String value) {
		// Repeating the same value is allowed. A repeated column collapses in the linked set and
		// keeps its first position.
		if (contextValue == null) {
			contextValue = value;
		}
		else if (!contextValue.equals(value)) {
			// cannot apply the search strategy to a list of different values
			LOG.debug(String.format("cannot use conflicting search string values ('%s', '%s') in query for column %s",
						contextValue, value, column));
			throw new UnsupportedQueryException("cannot use conflicting search string values in query for column " +
					column);
		}

		columns.add(column);
	}

	private void setUserIdValue(final String value) {
		if (this.userIdValue != null) {
			throw new UnsupportedQueryException("cannot have more than one term for matching the User ID");
		}

		this.userIdValue = value;
	}

	private void setContextDataSearchStrategy(final SearchStrategy searchStrategy) {
		// The first column fixes the strategy, which may be null. Later columns must use the
		// identical one, null included.
		if (contextSearchStrategy == null && columns.isEmpty()) {
			contextSearchStrategy = searchStrategy;
		}
		else if (searchStrategy != contextSearchStrategy) {
			final String msg = String.format("cannot use conflicting search strategies ('%s', '%s') in query",
					contextSearchStrategy, searchStrategy);
			throw new UnsupportedQueryException(msg);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Execution
	/////////////////////////////////////////////////////////////////////////////////////////

	public List<String> execute() {
		LOG.debug("executing query with UID filter \"" + userIdValue + "\" (" + userIdSearchStrategy +
			", ignoreCase=" + userIdIgnoreCase + ") and context data filter \"" + contextValue + "\" (" +
			contextSearchStrategy + ").");
		try {
			// The checks run in this order on purpose: the combinable case must be caught before
			// the general UID-plus-context path.
			if (isEmptySearch()) {
				return getAllUserIds();
			}

			// from here on at least one of the search values is not empty
			if (isContextOnlySearch()) {
				return executeContextDataSearch(false);
			}

			// When the ORed UID and context terms share a value and strategy, one persister call
			// that also matches the UID covers both.
			if (isCombinableSearch()) {
				return executeContextDataSearch(true);
			}

			if (isUserIdOnlySearch()) {
				return executeUserIdSearch();
			}

			return executeBothSearches();
		}
		catch (final PersisterException e) {
			// Persister failures surface as StoreFailureException naming this store.
			throw new StoreFailureException(store, e);
		}
	}

	/**
	 * @return all user IDs, sorted by the query's sort order if one is set
	 */
	private List<String> getAllUserIds() throws PersisterException {
		// With no sort order the plain iterator is used. Sorting requires the iterator to adapt to
		// SortableUserIterator.
		if (this.sortOrder.isEmpty()) {
			return iterator.getAllUserIds();
		}

		final SortableUserIterator sortableUserIterator =
			Adapter.adapt(iterator).to(SortableUserIterator.class);
		return sortableUserIterator.getAllUserIds(Optional.of(sortOrder));
	}

	/**
	 * @return the user IDs whose context data in the given columns contains the value, sorted by the query's sort
	 * order if one is set
	 */
	private List<String> getMatchingUserIds(final String[] columnArray, final String contextValue)
			throws PersisterException {
		if (this.sortOrder.isEmpty()) {
			// With no strategy this defaults to CONTAINS, case-sensitive, without matching the
			// UID.
			return iterator.getMatchingUserIds(columnArray, contextValue, SearchStrategy.CONTAINS, false);
		}

		final SortableUserIterator sortableUserIterator =
			Adapter.adapt(iterator).to(SortableUserIterator.class);
		return sortableUserIterator.getMatchingUserIds(columnArray, contextValue, Optional.of(sortOrder));
	}

	/**
	 * @return the user IDs matching the value with the given search strategy, sorted by the query's sort order if
	 * one is set
	 */
	private List<String> getMatchingUserIds(final String[] columnArray, final String contextValue,
			final SearchStrategy searchStrategy, final boolean includeUserId)
			throws PersisterException {
		if (this.sortOrder.isEmpty()) {
			return iterator.getMatchingUserIds(columnArray, contextValue, searchStrategy, includeUserId);
		}

		final SortableUserIterator sortableUserIterator =
			Adapter.adapt(iterator).to(SortableUserIterator.class);
		return sortableUserIterator.getMatchingUserIds(
			columnArray, contextValue, searchStrategy, includeUserId, Optional.of(sortOrder));
	}

	private boolean isEmptySearch() {
		return contextValue == null && userIdValue == null;
	}

	private boolean isContextOnlySearch() {
		return contextValue != null && userIdValue == null;
	}

	private boolean isUserIdOnlySearch() {
		return contextValue == null && userIdValue != null;
	}

	private boolean isCombinableSearch() {
		if (contextValue == null || userIdValue == null) {
			return false;
		}

		return !andSeen &&
				contextValue.equals(userIdValue) &&
				contextSearchStrategy == userIdSearchStrategy &&
				!userIdIgnoreCase;
	}

	private List<String> executeBothSearches() throws PersisterException {
		// With an AND the context search runs first and the UID filter narrows it in memory: an
		// intersection. Without one the two results are unioned.
		if (andSeen) {
			return applyUidFilter(executeContextDataSearch(false));
		}

		final List<String> matchingUserIds = executeUserIdSearch();
		final List<String> matchingContexts = executeContextDataSearch(false);
		final List<String> merged = mergeResults(matchingUserIds, matchingContexts);
		if (this.sortOrder.isEmpty()) {
			return merged;
		}

		// The union has no order, so the sorted list of all user IDs is narrowed to it.
		final Set<String> mergedSet = Sets.newHashSet(merged);
		final List<String> sortedUids = getAllUserIds();
		sortedUids.removeIf(uid -> !mergedSet.contains(uid));
		return sortedUids;
	}

	private List<String> mergeResults(final List<String> matchingUserIds, final List<String> matchingContexts) {
		// Hash sets drop duplicates and any sort order. For example ["b","a"] and ["a","c"] give
		// three IDs in unspecified order.
		final Set<String> uidSet = Sets.newHashSet(matchingUserIds);
		final Set<String> contextSet = Sets.newHashSet(matchingContexts);
		final Set<String> merged = Sets.union(uidSet, contextSet);
		return Lists.newArrayList(merged);
	}

	private List<String> executeUserIdSearch() throws PersisterException {
		// Ignoring case loads every user ID and filters in memory, so the cost grows with the
		// number of users.
		if (userIdIgnoreCase) {
			// query all and run a case-insensitive search
			return applyUidFilter(getAllUserIds());
		}

		// An empty column array with includeUserId set matches the UID alone.
		return getMatchingUserIds(new String[0], userIdValue, userIdSearchStrategy, true);
	}

	private List<String> applyUidFilter(final List<String> allUids) {
		// Any strategy other than CONTAINS is handled as EXACT. The filters remove entries from
		// the given list in place, so that list must be mutable.
		if (userIdSearchStrategy == SearchStrategy.CONTAINS && userIdIgnoreCase) {
			return applyContainsIgnoreCaseFilter(allUids);
		}
		else if (userIdSearchStrategy == SearchStrategy.CONTAINS && !userIdIgnoreCase) {
			return applyContainsFilter(allUids);
		}
		else if (userIdSearchStrategy == SearchStrategy.EXACT && userIdIgnoreCase) {
			return applyEqualsIgnoreCaseFilter(allUids);
		}
		else { // EXACT and !ignoreCase
			return applyEqualsFilter(allUids);
		}
	}

	private List<String> applyContainsIgnoreCaseFilter(final List<String> allUids) {
		allUids.removeIf(uid -> !Strings.CI.contains(uid, userIdValue));
		return allUids;
	}

	private List<String> applyContainsFilter(final List<String> allUids) {
		allUids.removeIf(uid -> !Strings.CS.contains(uid, userIdValue));
		return allUids;
	}

	private List<String> applyEqualsIgnoreCaseFilter(final List<String> allUids) {
		allUids.removeIf(uid -> !Strings.CI.equals(uid, userIdValue));
		return allUids;
	}

	private List<String> applyEqualsFilter(final List<String> allUids) {
		allUids.removeIf(uid -> !Strings.CS.equals(uid, userIdValue));
		return allUids;
	}

	private List<String> executeContextDataSearch(final boolean includeUserId) throws PersisterException {
		// no strategy set from parser and no UID to match against
		if (!includeUserId && contextSearchStrategy == null) {
			// Same as the strategy-based call below, but with the CONTAINS default for context
			// data.
			return getMatchingUserIds(columnArray(), contextValue);
		}
		// includeUserId flag signals the persister to take also the UID into account
		return getMatchingUserIds(columnArray(), contextValue, contextSearchStrategy, includeUserId);
	}

	private String[] columnArray() {
		// Columns keep their insertion order.
		return columns.toArray(String[]::new);
	}
}
