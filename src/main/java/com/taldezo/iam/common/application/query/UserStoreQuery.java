package com.taldezo.iam.common.application.query;

import ch.ergon.restal.jsonapi.parameter.FilterParameter;
import ch.ergon.restal.jsonapi.parameter.PageParameter;
import ch.ergon.restal.jsonapi.parameter.SortParameter;

import com.taldezo.iam.base.api.domain.model.store.query.Orderable;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.query.restriction.RestrictionProviders;
import com.taldezo.iam.common.application.query.restriction.StringRestrictionProvider;

import lombok.Builder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Queries the store to get users from it that match provided parameters.
 * <p>
 * The result can be retrieved as a user stream (getUsers) or as an id list (getUserIds).
 */

@Builder
public final class UserStoreQuery {

	private final UserStore store;
	private final Optional<UserStore> userListDetailLoader;
	private final QueryPager queryPager;
	private final QueryFilter queryFilter;
	/**
	 * The with methods change these helpers in place and return this, so settings add up on one
	 * instance.
	 */
	private final QuerySorter querySorter;

	/**
	 * Store the page parameter information.
	 *
	 * @param page the page parameters
	 * @return this object by itself
	 */
	public UserStoreQuery withPager(PageParameter page) {
		queryPager.setPageParameter(page);
		return this;
	}

	/**
	 * Indicate which sort strategy will be applied to the query.
	 *
	 * @param sort the sort strategy descriptor
	 * @return this object by itself
	 */
	public UserStoreQuery withSorter(SortParameter sort) {
		querySorter.setSortParameter(sort);
		return this;
	}

	/**
	 * @param filter                 the filter parameters
	 * @param caseInsensitiveUsername whether the user name search will be case insensitive or not
	 * @param caseInsensitiveContextData     whether the context value search will be case insensitive or not
	 * @return this object by itself
	 */
	public UserStoreQuery withFilter(FilterParameter filter, boolean caseInsensitiveUsername, boolean caseInsensitiveContextData) {
		queryFilter.setCaseInsensitiveUsername(caseInsensitiveUsername);
		queryFilter.setCaseInsensitiveContextData(caseInsensitiveContextData);
		queryFilter.setFilterParameter(filter);
		return this;
	}

	/**
	 * No case-insensitive flag is provided here. Reserved parameter names are skipped.
	 *
	 * @see StringRestrictionProvider
	 * @param contextDataColumns the column corresponding to context data
	 * @return the same query instance
	 */
	public UserStoreQuery withContextDataFiltering(List<String> contextDataColumns) {
		// Columns whose name is a reserved query parameter are skipped; every other column gets
		// its own disjunction provider.
		Set<String> reserved = QueryParameters.getReservedParameters();
		for (String column : contextDataColumns) {
			if (!reserved.contains(column)) {
				queryFilter.addDisjunctionProvider(new StringRestrictionProvider(column));
			}
		}
		return this;
	}

	public UserStoreQuery withAdditionalFilterRestrictionProviders(RestrictionProviders restrictionProviders) {
		// Each given provider joins the filter as a conjunction, alongside any disjunction
		// providers.
		restrictionProviders.getProviders().forEach(queryFilter::addConjunctionProvider);
		return this;
	}

	public UserStoreQuery withStaticConjunctions(List<Restriction> staticConjunctions) {
		queryFilter.addStaticConjunctions(staticConjunctions);
		return this;
	}

	/**
	 * Creates an object that returns the id list according to an expected page range and a query filter on the store.
	 *
	 * @param store the store holding the data
	 * @param userListDetailLoader an optional loader that could be used to return full users
	 * @return a query result descriptor
	 */
	public static UserStoreQuery on(UserStore store, Optional<UserStore> userListDetailLoader) {
		// Pager, filter and sorter all share the store's schema.
		UserSchema schema = store.schema();
		return UserStoreQuery.builder()
			.store(store)
			.userListDetailLoader(userListDetailLoader)
			.queryPager(new QueryPager(schema))
			.queryFilter(new QueryFilter(schema))
			.querySorter(new QuerySorter(schema))
			.build();
	}

	/**
	 * Gets the list of corresponding user ids contained in the page range.
	 *
	 * @return the user ids list.
	 */
	public List<String> getUserIds() {
		// Filter, then sort, then page, so the page range is taken from the ordered result.
		Orderable<PersistentUser> query = queryFilter.filter(store.find());
		query = querySorter.sort(query);
		return queryPager.selectUserIdsInRange(query).list();
	}

	/**
	 * Returns a stream of users contained in the page range. If a detail loader is present, the users are loaded
	 * through it by their ids.
	 *
	 * @return a stream of persistent users.
	 */
	public Stream<PersistentUser> getUsers() {
		Stream<String> userIds;
		// With a loader, only ids come from the store; each id is then looked up through the
		// loader as the stream is consumed.
		if (userListDetailLoader.isPresent()) {
			Orderable<PersistentUser> query = queryFilter.filter(store.find());
			query = querySorter.sort(query);
			userIds = queryPager.selectUserIdsInRange(query).stream();
			return userIds.map(userListDetailLoader.get()::getByIdentity);
		}
		// Without a loader, whole users are read from the store for the page range.
		Orderable<PersistentUser> query = queryFilter.filter(store.find());
		query = querySorter.sort(query);
		return queryPager.selectUsersInRange(query).stream();
	}

	public int getTotalCount() {
		// Filter only, with no sorting or paging, so the count covers all matches, not just one
		// page.
		Orderable<PersistentUser> query = queryFilter.filter(store.find());
		return query.aggregate(store.schema().count());
	}
}
